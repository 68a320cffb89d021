// Stand-in for Google Play services' SafetyNet client (no Google server is here). attest answers
// on the main thread: with no API key it fails; else it gives an unsigned JWS whose payload holds
// the nonce, the package name, the time, and ctsProfileMatch and basicIntegrity false.
package com.google.android.gms.safetynet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SafetyNetClient {
	private final Context mContext;

	SafetyNetClient(Context context) {
		mContext = context;
	}

	public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
		TaskCompletionSource<SafetyNetApi.AttestationResponse> source = new TaskCompletionSource<>();
		new Handler(Looper.getMainLooper()).post(() -> {
			if (apiKey == null || apiKey.isEmpty()) {
				source.setException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "no API key")));
				return;
			}
			try {
				// The payload has no apkCertificateDigestSha256 field, which Play services'
				// attestations carry.
				String payload = new JSONObject()
						.put("nonce", Base64.getEncoder().encodeToString(nonce))
						.put("timestampMs", System.currentTimeMillis())
						.put("apkPackageName", mContext.getPackageName())
						.put("ctsProfileMatch", false)
						.put("basicIntegrity", false).toString();
				source.setResult(new SafetyNetApi.AttestationResponse(part("{\"alg\":\"none\"}") + "." + part(payload) + "."));
			} catch (JSONException e) {
				source.setException(e);
			}
		});
		return source.getTask();
	}

	private static String part(String json) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
	}
}
