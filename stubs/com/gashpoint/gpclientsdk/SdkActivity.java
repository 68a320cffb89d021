// Stand-in for the GashPoint SDK's payment screen: it answers unpaid (RESULT_CANCELED).
package com.gashpoint.gpclientsdk;

import android.app.Activity;
import android.os.Bundle;

public class SdkActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
