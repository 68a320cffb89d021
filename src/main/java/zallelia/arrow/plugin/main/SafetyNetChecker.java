/*
 * SendSafetyNetRequest marks a request as running, fills a 32-byte nonce from SecureRandom and
 * asks SafetyNet to attest it with the stored API key. The task's listeners then store the JWS, or
 * an empty string on failure, and clear isConnecting. Callers poll isConnecting until it is false,
 * then read getResult.
 */
package zallelia.arrow.plugin.main;

import android.app.Activity;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.security.SecureRandom;

import zallelia.arrow.plugin.io.Log;

/**
 * Sends a SafetyNet attestation with a fresh random nonce and keeps its JWS.
 */
public class SafetyNetChecker {

	private static final String TAG = "SafetyNet";
	private static final int NONCE_LENGTH = 32;

	// Read from Unity's thread while the answer arrives on the main thread.
	public volatile boolean isConnecting = false;
	private String mAPIKey = "";
	private volatile String mResult = "";

	public void SetAPIKey(String key) {
		mAPIKey = key;
	}

	public void SendSafetyNetRequest(Activity activity) {
		isConnecting = true;
		// A new nonce for each request means every answer is tied to its own request.
		byte[] nonce = new byte[NONCE_LENGTH];
		new SecureRandom().nextBytes(nonce);

		SafetyNet.getClient(activity).attest(nonce, mAPIKey)
				.addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
					@Override
					public void onSuccess(SafetyNetApi.AttestationResponse response) {
						mResult = response.getJwsResult();
						// The result is written before the flag is cleared, so a poller that sees
						// false through the volatile flag also sees the new result.
						isConnecting = false;
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Log.e(TAG, "attest failed: " + e);
						// Cleared on failure, so a JWS from an earlier request is not read as this
						// request's answer.
						mResult = "";
						isConnecting = false;
					}
				});
	}

	public String getResult() {
		return mResult;
	}
}
