/*
 * Stand-in for Google Play's licensing library (LicenseChecker and Google Play's licensing server,
 * which is not here), with the members the project calls. It always answers "not licensed": no key,
 * salt, setting or date makes it allow, so the licence check stays in force.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    /**
     * The library would send the app's request to the server, verify the signed answer with the
     * public key and keep it obfuscated with the salt; with no server there is no answer to keep.
     */
    public LicenseChecker(Context context, String encodedPublicKey, byte[] salt) {
    }

    /** Asks the server whether this app is licensed; the answer is always "not licensed". */
    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow();
    }
}
