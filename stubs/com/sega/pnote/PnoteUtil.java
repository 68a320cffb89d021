// Stand-in for the PNote push-notification SDK: logs the intent that it is handed, sends nothing.
package com.sega.pnote;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PnoteUtil {
	public static void handleIntent(Context context, Intent intent) {
		Log.d("PNOTE", "handleIntent: " + intent);
	}
}
