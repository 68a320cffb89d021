/*
 * Tests SafetyNet attestation and Google sign-in through the activity. attest sends a request,
 * checks the polling state before and after settling, and decodes the JWS payload into JSON. The
 * tests then check the package name, a fresh nonce per request and an empty result when no API key
 * was set. The sign-in tests idle the main looper so a connection can finish, and check that a
 * failure with a resolution starts it under request code 10002 only once.
 */
package zallelia.arrow.plugin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.google.android.gms.common.ConnectionResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SafetyNetSignInTest {
	private ExtendedUnityPlayerActivity activity;

	@Before
	public void startActivity() throws Exception {
		activity = UnityHost.start(new PlayStore(RuntimeEnvironment.getApplication()));
	}

	private JSONObject attest() throws Exception {
		activity.SendSafetyNetRequest();
		assertTrue(activity.IsSafetyNetConnecting());
		assertEquals("", activity.GetSafetyNetResult());
		UnityHost.settle(activity);
		assertFalse(activity.IsSafetyNetConnecting());
		// A JWS is header.payload.signature in base64url. The dot is escaped because split takes a
		// regex, and index 1 is the payload.
		String payload = activity.GetSafetyNetResult().split("\\.")[1];
		return new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
	}

	@Test
	public void safetyNetRequestGivesAJwsWithAFreshNonce() throws Exception {
		activity.SetSafetyNetAPIKey("key-1");
		JSONObject first = attest();
		assertEquals(activity.getPackageName(), first.getString("apkPackageName"));
		assertFalse(first.getBoolean("ctsProfileMatch"));
		// Each request draws its own random nonce, so two attestations never carry the same one.
		assertNotEquals(first.getString("nonce"), attest().getString("nonce"));
	}

	@Test
	public void safetyNetRequestWithNoKeyEndsEmpty() throws Exception {
		activity.SendSafetyNetRequest();
		UnityHost.settle(activity);
		assertFalse(activity.IsSafetyNetConnecting());
		assertEquals("", activity.GetSafetyNetResult());
	}

	@Test
	public void googlePlusConnectsAndDisconnects() throws Exception {
		activity.connectGooglePlus();
		assertTrue(activity.isConnetingGooglePlus());
		assertFalse(activity.isConnectedGooglePlus());
		// Connecting only finishes once the queued main-thread work has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isConnetingGooglePlus());
		assertTrue(activity.isConnectedGooglePlus());

		activity.disconnectGooglePlus();
		assertFalse(activity.isConnectedGooglePlus());
	}

	@Test
	public void connectionFailureStartsItsResolutionOnce() throws Exception {
		// Newer Android versions require a mutability flag on a PendingIntent.
		PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent(activity, Activity.class), PendingIntent.FLAG_IMMUTABLE);
		ConnectionResult failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution);
		activity.connectGooglePlus();
		activity.onConnectionFailed(failure);
		assertEquals(10002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		assertTrue(activity.isConnetingGooglePlus());

		activity.onConnectionFailed(failure);
		// While the first resolution is still in progress, the same failure starts nothing new.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
