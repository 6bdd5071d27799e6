package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player, which hosts the game and is not part of this project.
 * UnitySendMessage only logs what the engine would receive, under the tag "Unity".
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
