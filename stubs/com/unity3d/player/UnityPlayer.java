// Stand-in for Unity's player, the host that loads the plug-in: it prints each message that it is sent.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + ": " + message);
    }
}
