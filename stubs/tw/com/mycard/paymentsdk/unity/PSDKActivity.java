// Stand-in for the MyCard payment SDK's screen: it answers unpaid (RESULT_CANCELED).
package tw.com.mycard.paymentsdk.unity;

import android.app.Activity;
import android.os.Bundle;

public class PSDKActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
