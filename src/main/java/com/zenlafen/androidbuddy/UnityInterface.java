package com.zenlafen.androidbuddy;

import com.unity3d.player.UnityPlayer;

/**
 * Sends messages to the game object that receives the plug-ins' callbacks.
 */
public class UnityInterface {
    public static final String GAME_OBJECT = "AndroidBuddy";

    public static void sendUnityMessage(String method, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
    }
}
