/*
 * Binds to the Play Store's billing service and wraps its version 3 calls. startSetup binds and
 * asks whether billing is supported. After that, queryInventoryAsync, launchPurchaseFlow and
 * consumeAsync all reach the store through service(), which throws a RemoteException (reported as
 * IABHELPER_REMOTE_EXCEPTION) while no connection is held. Inventory queries and consumption each
 * run on a new thread and post their listener back through mMainHandler. A purchase takes two
 * steps: launchPurchaseFlow stores mRequestCode and mPurchaseListener, and handleActivityResult
 * takes them back exactly once.
 */
package zallelia.arrow.plugin.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import zallelia.arrow.plugin.io.Log;

/**
 * In-app billing, version 3, through the Play Store's billing service. The store is called off
 * the main thread by the ...Async calls; every listener is called on the main thread. Each
 * purchase's signature is verified against the public key given to the constructor, and a
 * purchase that fails is kept nowhere: with no key, every purchase fails.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Negative codes come from the helper itself, not from the store; IabResult counts every code
	 * except 0 as a failure.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * Every store call here passes this item type, so only one-time in-app products are ever
	 * queried, bought or consumed.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";

	private static final int API_VERSION = 3;
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String VENDING_PACKAGE = "com.android.vending";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	// The store takes at most this many ids in one product details call.
	private static final int SKU_DETAILS_BATCH = 20;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because onServiceConnected writes it on the main thread while the worker threads of
	 * queryInventoryAsync and consumeAsync read it through service().
	 */
	private volatile IInAppBillingService mService;
	private int mRequestCode;
	/**
	 * Non-null only while a purchase screen is pending; handleActivityResult clears it before
	 * calling it, so each purchase result is delivered once.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * The listener gets the store's isBillingSupported answer once the service connects. If
	 * bindService refuses outright, it instead gets BILLING_UNAVAILABLE, posted so that it still
	 * arrives on the main thread after startSetup returns.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, every later call fails in service() with a RemoteException
				// until the service connects again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					int response = service().isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, "Billing v3 support");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Setup: " + e.getMessage());
				}
				listener.onIabSetupFinished(result);
			}
		};
		// bindService needs an explicit intent on newer Android versions; naming the package also
		// limits the bind to the Play Store's own service.
		Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
		if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable");
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onIabSetupFinished(result);
				}
			});
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Reads the owned purchases and, when querySkuDetails, the details of the owned and the
	 * given products. The listener gets a null inventory after a failure.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// The id list is copied before the thread starts, so the caller changing moreSkus
		// afterwards cannot reach the worker.
		final List<String> skus = (moreSkus == null) ? new ArrayList<String>() : new ArrayList<String>(moreSkus);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Inventory inv = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(inv);
					// Details are only fetched after the purchase query answered OK, so a failed
					// purchase query's code becomes the result unchanged.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inv, skus);
					}
					result = new IabResult(response, "Inventory query");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Inventory query: " + e.getMessage());
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Inventory query: " + e.getMessage());
				}
				final IabResult r = result;
				// A partly filled inventory from a failed run is dropped; listeners see either a
				// full inventory or null.
				final Inventory i = result.isSuccess() ? inv : null;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(r, i);
					}
				});
			}
		}).start();
	}

	/**
	 * Asks the store for the buy intent and starts its screen; the result comes back through
	 * handleActivityResult with requestCode. extraData is the purchase's developer payload.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			// This is a synchronous call to the store on the caller's thread; extraData travels
			// with the purchase as its developer payload.
			Bundle buy = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buy);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buy.getParcelable(RESPONSE_BUY_INTENT);
				// Both are stored before the screen starts, so that handleActivityResult can match
				// the result even if it arrives quickly.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy " + sku);
		} catch (IntentSender.SendIntentException e) {
			// The listener was already stored when starting the screen failed, so it is cleared;
			// otherwise a later activity result with the same code would be taken as this
			// purchase's.
			mPurchaseListener = null;
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Purchase: " + e.getMessage());
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Purchase: " + e.getMessage());
		}
		final IabResult r = result;
		// Failures are posted rather than called directly, so the listener runs on the main thread
		// after this method returns, with a null purchase.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(r, null);
			}
		});
	}

	/**
	 * Handles the result of the purchase screen started with requestCode; returns false for any
	 * other request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A foreign request code, or a result after the pending listener was used or cleared,
		// returns false so the caller can handle it itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// Checks run from the activity result down to the data. For example, RESULT_OK with
		// RESPONSE_CODE 0 and JSON present, but a signature the key rejects, ends in
		// IABHELPER_VERIFICATION_FAILED with a null purchase.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Purchase result " + resultCode);
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data");
		} else {
			// A missing RESPONSE_CODE extra counts as OK (see getResponseCode), so then only the
			// data and signature decide.
			int response = getResponseCode(data.getExtras());
			String json = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Purchase failed");
			} else if (json == null || signature == null) {
				result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Purchase data or signature missing");
			} else if (!verifyPurchase(json, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
			} else {
				try {
					purchase = new Purchase(ITEM_TYPE_INAPP, json, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data: " + e.getMessage());
				}
			}
		}
		// Unlike the other listeners, this one is called directly, on the thread that passed the
		// activity result in.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// The store consumes by purchase token, not by product id; the listener gets
					// the same Purchase back with the store's code.
					int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consume " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Consume: " + e.getMessage());
				}
				final IabResult r = result;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, r);
					}
				});
			}
		}).start();
	}

	private IInAppBillingService service() throws RemoteException {
		// The volatile field is read once, so the null check and the returned value cannot differ
		// if a disconnect happens in between.
		IInAppBillingService service = mService;
		if (service == null) {
			throw new RemoteException("billing service not connected");
		}
		return service;
	}

	private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		String continuationToken = null;
		// The store may page its answer. Each page's continuation token is passed to the next
		// call, and the loop ends when a page has no token; two pages mean two calls, the second
		// with the first page's token.
		do {
			Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			if (data == null || signatures == null) {
				return IABHELPER_BAD_RESPONSE;
			}
			// Data and signatures are paired by index. A purchase failing verification is skipped
			// without changing the result, so the query can still answer OK.
			for (int i = 0; i < data.size(); ++i) {
				if (verifyPurchase(data.get(i), signatures.get(i))) {
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
				}
			}
			continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continuationToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		// Owned products come first and the extra ids follow, each only once; for example, owned
		// gem_a plus extras gem_a, gem_b gives the list gem_a, gem_b.
		ArrayList<String> skus = new ArrayList<String>(inv.getAllOwnedSkus(ITEM_TYPE_INAPP));
		for (String sku : moreSkus) {
			if (!skus.contains(sku)) {
				skus.add(sku);
			}
		}
		// Ids go in slices of SKU_DETAILS_BATCH: 45 ids make three calls covering 0–19, 20–39 and
		// 40–44. An empty list makes no call and returns OK.
		for (int from = 0; from < skus.size(); from += SKU_DETAILS_BATCH) {
			Bundle query = new Bundle();
			query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
					new ArrayList<String>(skus.subList(from, Math.min(from + SKU_DETAILS_BATCH, skus.size()))));
			Bundle details = service().getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
			int response = getResponseCode(details);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
			if (list == null) {
				return IABHELPER_BAD_RESPONSE;
			}
			for (String json : list) {
				inv.addSkuDetails(new SkuDetails(json));
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	// The store gives the code as an int, or as a long in some intents; no code means OK.
	private static int getResponseCode(Bundle b) {
		Object o = (b == null) ? null : b.get(RESPONSE_CODE);
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		// Any non-numeric value, such as a string, is treated as a malformed answer.
		return (o instanceof Number) ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
	}

	// SHA1withRSA over the purchase JSON, checked with the X.509 public key given in Base64.
	private boolean verifyPurchase(String signedData, String signature) {
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase not verified: no key or no signature");
			return false;
		}
		try {
			// The key is decoded and rebuilt on every check, so a bad key fails each purchase here
			// rather than in the constructor.
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return true;
			}
			Log.e(TAG, "Purchase signature verification failed");
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.e(TAG, "Purchase not verified: " + e);
		}
		return false;
	}
}
