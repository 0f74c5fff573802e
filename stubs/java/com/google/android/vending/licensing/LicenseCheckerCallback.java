/*
 * Stand-in for Google Play licensing's LicenseCheckerCallback, with the one answer the stand-in
 * LicenseChecker gives: "not licensed".
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    /** The server says the app is not licensed. */
    void dontAllow();
}
