/*
 * Tests that the two payment screens receive the values Unity passes as intent extras, and that
 * their outcomes come back as object.method(argument) messages read from the Unity log tag. peek
 * leaves the started intent queued. After UnityHost.settle, the last message reports a cancel; a
 * result delivered afterwards with data still reaches Unity as a new message.
 */
package zallelia.arrow.plugin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	private ExtendedUnityPlayerActivity activity;

	@Before
	public void startActivity() throws Exception {
		activity = UnityHost.start(new PlayStore(RuntimeEnvironment.getApplication()));
	}

	// What Unity's C# got last, as the UnityPlayer stand-in logs it.
	private static String lastUnityMessage() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		// Only the newest message counts, so each assertion sees what the last step sent.
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void gashPointScreenGetsTokenAndItsResultReachesUnity() throws Exception {
		activity.onInvokeSDKofGashPoint("Shop", "OnGash", "token-1", "coid-1");
		ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
		assertEquals("token-1", started.intent.getStringExtra("TOKEN"));
		assertEquals("coid-1", started.intent.getStringExtra("COID"));

		UnityHost.settle(activity);
		assertEquals("Shop.OnGash(GashPointCanceled)", lastUnityMessage());

		// Result code 1, not RESULT_OK, is what this screen's result is delivered with, and its
		// SDKRESULT extra is passed through unchanged.
		shadowOf(activity).callOnActivityResult(started.requestCode, 1, new Intent().putExtra("SDKRESULT", "paid-1"));
		assertEquals("Shop.OnGash(paid-1)", lastUnityMessage());
	}

	@Test
	public void myCardScreenGetsAuthCodeAndItsResultReachesUnity() throws Exception {
		activity.StartPaymentOfMyCard("Shop", "OnDone", "OnCancel", "auth-1", "TRUE");
		ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
		assertEquals("auth-1", started.intent.getStringExtra("AuthCode"));
		// The string TRUE from Unity becomes a boolean extra, and an absent extra value is sent as
		// the text NULL.
		assertTrue(started.intent.getBooleanExtra("isTest", false));
		assertEquals("NULL", started.intent.getStringExtra("Other"));

		UnityHost.settle(activity);
		assertEquals("Shop.OnCancel(Pay Cancel)", lastUnityMessage());

		shadowOf(activity).callOnActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().putExtra("PaySdkResult", "paid-2"));
		assertEquals("Shop.OnDone(paid-2)", lastUnityMessage());
	}
}
