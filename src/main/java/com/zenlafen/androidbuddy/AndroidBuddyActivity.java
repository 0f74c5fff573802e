package com.zenlafen.androidbuddy;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The app's main activity: Unity's player activity, kept where the plug-ins can reach it.
 */
public class AndroidBuddyActivity extends UnityPlayerActivity {
    public static AndroidBuddyActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }
}
