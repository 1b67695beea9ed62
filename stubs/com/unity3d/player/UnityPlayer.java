// Stand-in for the Unity engine's UnityPlayer: the engine is not part of this project.
// UnitySendMessage prints what the app sends to the game's scripts.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
