// Stand-in for Unity's UnityPlayer: a message to the game's C# is logged under the tag "Unity"
// as "gameObject.method(message)", so runs and tests can read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
