// Stand-in for Google Play services' GoogleApiClient (the Google+ API that it connected to is
// gone): connect reports onConnected on the main thread; disconnect drops the connection.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		// Nothing fails here, so the listener is never called.
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		/**
		 * Builds with no API added; Play services' builder refuses to build until addApi has added
		 * one.
		 */
		public GoogleApiClient build() {
			return new GoogleApiClient(mCallbacks);
		}
	}

	private final List<ConnectionCallbacks> mCallbacks;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mConnecting;
	private volatile boolean mConnected;

	private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
		mCallbacks = callbacks;
	}

	public void connect() {
		if (mConnecting || mConnected) {
			return;
		}
		mConnecting = true;
		mMainHandler.post(() -> {
			if (mConnecting) {
				mConnecting = false;
				mConnected = true;
				for (ConnectionCallbacks c : mCallbacks) {
					c.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		mConnecting = false;
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean isConnecting() {
		return mConnecting;
	}
}
