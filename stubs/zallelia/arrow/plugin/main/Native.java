// Stand-in for the game's native key library. The real one hides the keys; none is decoded or
// written here, so every key is "" and billing refuses every purchase signature.
package zallelia.arrow.plugin.main;

public class Native {
	public static String GetUseKey(int index) {
		return "";
	}
}
