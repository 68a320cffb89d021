// Stand-in for Google Play services' SafetyNet API types: the attestation's answer.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {
	class AttestationResponse {
		private final String mJws;

		AttestationResponse(String jws) {
			mJws = jws;
		}

		public String getJwsResult() {
			return mJws;
		}
	}
}
