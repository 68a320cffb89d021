/*
 * Extends the Unity player activity with Google Play in-app billing, Google API client sign-in,
 * two external payment SDKs launched by class name, and SafetyNet requests. Billing calls are
 * asynchronous: public start methods set the shared mIsIabBusy flag and hand work to IabHelper,
 * and listener fields clear that flag when results arrive, so callers poll isBusyIAB and then read
 * prices, purchases and receipts from the cached lists and maps. Transaction IDs are kept in a
 * JSON file under the save path so that unconsumed purchases can be matched after a restart.
 * Payment SDK results come back through onActivityResult and are forwarded to Unity objects with
 * UnitySendMessage.
 */
package zallelia.arrow.plugin.main;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.sega.pnote.PnoteUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import zallelia.arrow.plugin.iab.util.IabHelper;
import zallelia.arrow.plugin.iab.util.IabResult;
import zallelia.arrow.plugin.iab.util.Inventory;
import zallelia.arrow.plugin.iab.util.Purchase;
import zallelia.arrow.plugin.iab.util.SkuDetails;
import zallelia.arrow.plugin.io.Log;
import zallelia.arrow.plugin.io.NullPrintStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedUnityPlayerActivity extends UnityPlayerActivity
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	//暗号化キー
	public static final String CONTENT_KEY = Native.GetUseKey(2);

	/**
	 * Log tags and request and result codes for the two payment SDKs; the log file name constant
	 * is not read by any method here.
	 */
	private static final String GASH_TAG = "GASH";
	private static final String MYCARD_TAG = "MYCARD";
	private static final String MYCARD_LOG_FILE_NAME = "plog.dat";
	private static final int GASH_POINT_SDK_RESULT_CODE = 1;
	private static final int GASH_POINT_REQUEST_CODE = 20001;
	private static final int MYCARD_REQUEST_CODE = 30001;
	private static final int MYCARD_RESULT_CODE = -1;

	// 通信エラーを拾う
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	// In application billing のレスポンス用コード
	private static final int REQUEST_IAB = 10001;
	// GooglePlus サインインのレスポンス用コード
	private static final int REQUEST_PLUS_SIGNIN = 10002;
	// GooglePlus エラー解決
	private static final int REQUEST_PLAY_SERVICES_RESOLUTION = 10003;

	/**
	 * Sign-in state: the retry count limits resolution attempts to the first failure after each
	 * connectGooglePlus call, and mIntentInProgress is set while a resolution activity is running.
	 */
	private GoogleApiClient mApiClient;
	private int mPlusRetryCount = 0;
	private ProgressDialog mConnectionProgressDialog;
	private ConnectionResult mConnectionResult;
	private boolean mIntentInProgress;

	/**
	 * Null until setup succeeds, and set back to null if setup fails; every billing entry point
	 * checks it first.
	 */
	private IabHelper mIabHelper;

	/**
	 * mSKUList is the query order, and the two price lists are filled in that same order, so a
	 * SKU's index in mSKUList is also its index in both price lists.
	 */
	private ArrayList<String> mSKUList = new ArrayList<String>();
	private ArrayList<String> mSKUPriceList = new ArrayList<String>();
	private ArrayList<String> mSKUPriceAmountMicrosList = new ArrayList<String>();
	private String mCurrencyCode = "";
	/**
	 * One flag shared by all billing operations, not one per product; it is set when an operation
	 * starts and cleared by its completion listener.
	 */
	private boolean mIsIabBusy = false;

	/**
	 * Both maps are keyed by product SKU, so only one purchase and one transaction ID are held per
	 * product at a time.
	 */
	private HashMap<String, PurchaseInfo> mPurchases = new HashMap<String, PurchaseInfo>();
    private HashMap<String, String> mZBTransactionIDs = new HashMap<String, String>();

	/**
	 * Unity object and method names saved when a payment SDK is launched, so the later activity
	 * result knows where to send its message.
	 */
	private String mGashPointGo = null;
	private String mGashPointMethod = null;
	private String mMyCardGo = null;
	private String mMyCardCompleteMethod = null;
	private String mMyCardCancelMethod = null;
	private boolean mMyCardIsTestServer = true;
	private String mMyCardOtherSetting = null;
    private String mSaveFilePath;

	/**
	 * Created lazily by either SendSafetyNetRequest or SetSafetyNetAPIKey, so the key can be set
	 * before or after the first request.
	 */
	SafetyNetChecker checker = null;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		// The exception handler and stream redirection are installed before billing and sign-in
		// setup, so anything those steps report already goes through them.
		super.onCreate(saveInstanceState);

		setupUncaughtException();
		setupSystemIO();

		// OSゲーム内課金の設定
		bootInAppBilling(null);

        // Immersive mode is also reapplied in onResume, because system UI flags can be cleared
        // while the activity is in the background.
        setupFullscreen();

		//PNote初期化
		PnoteUtil.handleIntent(this, getIntent());

		// Only builds the client; no connection starts until connectGooglePlus is called.
		setupGoogleApiClient();
	}

	@Override
	protected void onResume() {
		super.onResume();

		setupFullscreen();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes the three request codes used here to their handlers; an IAB result is passed to
		// super only when a helper exists and declines it.
		switch (requestCode) {
		case REQUEST_IAB:
			// IabHelperで処理されなかった場合は親クラスに渡す
			if (mIabHelper != null && mIabHelper.handleActivityResult(requestCode, resultCode, data) == false) {
				super.onActivityResult(requestCode, resultCode, data);
			}
			break;

		case GASH_POINT_REQUEST_CODE:
			onActivityResultForGashPoint(requestCode, resultCode, data);
			break;

		case MYCARD_REQUEST_CODE:
			onActivityResultForMyCard(requestCode, resultCode, data);
			break;

		}
	}

	public void setGameUserID(String id) {
	}

	public void setSaveFilePath(String path) {
        mSaveFilePath = path;
	}

	//Unity側から設定される言語情報（未使用）
	public void setLanguage( String languageCode ){
	}

	/**
	 *
	 * OS側のシステムUI設定
	 *
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setupFullscreen() {
		// Sticky immersive mode hides the status and navigation bars; a user swipe shows them only
		// for a moment, and they do not stay visible.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	/**
	 *
	 * 未処理例外ハンドラ
	 *
	 */
	private void setupUncaughtException() {
		// The previous default handler is given to the new handler so it keeps a reference to the
		// chain that was in place before.
		final Thread.UncaughtExceptionHandler parent = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(parent));
	}

	/**
	 *
	 * System.out / System.errのOutputStreamを
	 * カスタム版に差し替える
	 *
	 */
	private void setupSystemIO() {
		// Both streams point to one NullPrintStream instance, so all System.out and System.err
		// output from any thread goes to it.
		final NullPrintStream nps = new NullPrintStream("null");
		System.setErr(nps);
		System.setOut(nps);
	}

	/**
	 *
	 * 端末情報取得
	 *
	 */
	public String getAndroidID() {
		return Settings.Secure.getString(
				getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	// サインイン
	public void connectGooglePlus() {
		Log.d(GPA_TAG, "connectGooglePlus");
		// Resetting the count here gives each explicit sign-in request one more chance to show a
		// resolution dialog.
		mPlusRetryCount = 0;
		if(mApiClient != null && !mApiClient.isConnected()) {
			mApiClient.connect();
		} else {
			Log.d(GPA_TAG, "connectGooglePlus failed");
		}
	}

	// サインアウト
	public void disconnectGooglePlus() {
		Log.d(GPA_TAG, "disconnectGooglePlus");
		if(mApiClient != null && mApiClient.isConnected()) {
			mApiClient.disconnect();
		} else {
			Log.d(GPA_TAG, "disconnectGooglePlus failed");
		}
	}

	// Plus に接続中か？
	public boolean isConnetingGooglePlus() {
		if(mApiClient == null) {
			return false;
		}

		// Counts as connecting while a resolution activity is open, even if the client itself is
		// idle between attempts.
		return mIntentInProgress || mApiClient.isConnecting();
	}

	// Plus に接続されているか？
	public boolean isConnectedGooglePlus() {
		if(mApiClient == null) {
			return false;
		}
		return mApiClient.isConnected();
	}

	public void onConnected(Bundle connectionHint) {
		// ここにサインイン成功時の処理を記述
	}

	public void onConnectionFailed(ConnectionResult result) {
		// ここに失敗時の処理を記述

		Log.d(GPA_TAG, "onConnectionFailed");

		// Only the first failure after connectGooglePlus, and only when no resolution is already
		// showing, starts a resolution; later failures just increase the counter.
		if (mPlusRetryCount < 1 && !mIntentInProgress) {
			if (result.hasResolution()) {
				try {
					mIntentInProgress = true;
					result.startResolutionForResult(
							this,
							REQUEST_PLUS_SIGNIN);
				} catch (IntentSender.SendIntentException e) {
					// If the resolution intent cannot be sent, the flag is cleared and a plain
					// reconnect is tried instead.
					mIntentInProgress = false;
					mApiClient.connect();
				}
			}
		}
		mPlusRetryCount++;
	}

	public void onConnectionSuspended(int cause) {
		Log.d(GPA_TAG, "onConnectionSuspended");
		// Reconnects at once after any suspension, whatever the cause code.
		if(mApiClient != null) {
			mApiClient.connect();
		}
	}

	// GooglePlus サインインの初期化
	private void setupGoogleApiClient() {
		Log.d(GPA_TAG, "setupGoogleApiClient");

		mApiClient = new GoogleApiClient
				.Builder(ExtendedUnityPlayerActivity.this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
	}

	/**
	 * Google Play ストア 内課金機能(IAB)初期化
	 * @return 処理完了したらtrue
	 */
	public boolean setupIAB()
	{
        // Busy stays set until mGotSetupListener finishes the inventory query or setup fails in
        // bootInAppBilling.
        mIsIabBusy = true;

        Runnable callInventory = new Runnable() {

            @Override
            public void run() {

                // Loads the persisted transaction IDs before the inventory query, so that
                // purchases found by the query can be matched to their IDs.
                readFromFileZBTransactionIDs();

                // 初期化できればinventoryを取得する
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mIabHelper.queryInventoryAsync(mGotSetupListener);
                    }
                });
            }
        };

        // With no helper, the inventory step runs only after asynchronous setup succeeds; with an
        // existing helper it runs right away.
        if (mIabHelper == null) {
            bootInAppBilling(callInventory);
        } else {
            callInventory.run();
        }

        // Always returns true; a failed setup shows up later as busy cleared while the helper is
        // still null.
        return true;
	}

	/**
	 * 各種IAB関数を使用可能かのチェック
	 * @return 使用可能=trueを返す
	 */
	public boolean isBusyIAB(){
		return mIsIabBusy;
	}

	/**
	 * 商品情報取得用の商品IDリストをクリアする
	 */
	public void clearInfomationListIAB(){
		mSKUList.clear();
	}

	/**
	 * 商品情報情報を取得するための商品IDをセットする
	 */
	public void registryInfomationListIAB( String sku_id )
	{
		// Duplicates are skipped so each SKU has one index shared with the price lists.
		if (!mSKUList.contains(sku_id)) {
			mSKUList.add(sku_id);
		}
	}

	/**
	 * 登録した商品IDの情報を取得する
	 */
	public boolean startInfomationIAB()
	{
        if (mIabHelper == null) {
            return false;
        }
        mIsIabBusy = true;

		// SKUデータを未初期化に
		// 競合関数でnullを返却されないように
		mSKUPriceList.clear();
		mSKUPriceAmountMicrosList.clear();

		// 初期化できればinventoryを取得する
		runOnUiThread( new Runnable(){
			@Override
			public void run() {
				mIabHelper.queryInventoryAsync(true,mSKUList, mGotInventoryListener);
			}
		});

		return true;
	}

	/**
	 * 商品購入を実行する
	 */
	public boolean startPurchaseIAB(String product_id, String zb_transaction_id )
	{
        if (mIabHelper == null) {
            return false;
        } else {
            mIsIabBusy = true;
            // The transaction ID is saved and written to file before the purchase flow starts, so
            // it is still on disk if the process ends during the flow; it is also sent to the
            // store as the developer payload.
            mZBTransactionIDs.put(product_id, zb_transaction_id);
            writeToFileZBTransactionIDs();

            // 購入開始する
        	mIabHelper.launchPurchaseFlow(this, product_id, REQUEST_IAB, mPurchaseFinishedListener, zb_transaction_id);
            return true;
        }
	}

	public boolean endPurchaseIAB(String product_id)
	{
        if (mIabHelper != null) {
            mIsIabBusy = true;
            // A known purchase is consumed asynchronously, and mConsumeFinishedListener clears
            // busy; a transaction ID with no matching purchase is dropped from memory and the file
            // right away.
            if (mPurchases.containsKey(product_id)) {
                PurchaseInfo purchaseInfo = mPurchases.get(product_id);
                if (purchaseInfo != null) {
                    final Purchase purchase = purchaseInfo.getPurchase();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        }
                    });
                }
                else {
                    // 消費処理出来ないものは、trueを返すが何もしない
                    mIsIabBusy = false;
                }
            } else if (mZBTransactionIDs.containsKey(product_id)) { // Purchaseに含まれないが、TransactionIDがあるInvalidなものは除去してtrueを返す
                mZBTransactionIDs.remove(product_id);
                writeToFileZBTransactionIDs();

                mIsIabBusy = false;
            }
            return true;
        }
        return false;
	}

	public String getCountryString(){
		final Locale locale = Locale.getDefault();
		// Returns the default locale's country code, such as "JP" for Japan, or "" with no locale.
		return (locale != null) ? locale.getCountry() : "";
	}
	public String getCurrencyString(){
		final Locale locale = Locale.getDefault();
		Currency inst = Currency.getInstance(locale);
		return (inst != null) ? inst.getCurrencyCode() : "";
	}
	public String getStoreCurrencyString(){
		// Set from the last SKU that had details in the most recent price query; "" before any
		// such query.
		return mCurrencyCode;
	}
	public String getPriceStringIAB( String sku_id )
	{
		// For example, with mSKUList ["a","b"] and a finished query, "b" gives index 1 and returns
		// the second price; an unknown SKU gives -1 and returns "".
		int index = mSKUList.indexOf(sku_id);
		if( index >= 0 && mSKUPriceList.size() > index ){
			return mSKUPriceList.get(index);
		}
		return "";
	}
	public String getPriceAmountMicrosIAB( String sku_id )
	{
		int index = mSKUList.indexOf(sku_id);
		if( index >= 0 && mSKUPriceAmountMicrosList.size() > index ){
			return mSKUPriceAmountMicrosList.get(index);
		}
		return "";
	}

	/**
	 * 指定商品が購入処理中か？
	 */
	public boolean isPurchasingIAB( String product_id )
	{
		// Returns the shared busy flag, whatever product is passed.
		return mIsIabBusy;
	}

	/**
	 * 指定商品が購入完了しているか？
	 */
	public boolean isPurchasedIAB( String product_id )
	{
        boolean result = false;
        if (mPurchases.containsKey(product_id)) {
            PurchaseInfo purchaseInfo = mPurchases.get(product_id);
            if (purchaseInfo != null) {
                Purchase purchase = purchaseInfo.getPurchase();
                if (purchase != null) {
                    // True only when a stored purchase exists and its purchase state equals 0.
                    result = (purchase.getPurchaseState() == 0) ? true : false;
                }
            }
        }

        return result;
	}

	/**
	 * 商品購入時のレシートを取得
	 */
	public String getReceiptIAB(String product_id)
	{
        // Gives a JSON object with the purchase's original JSON and signature, or "" when the
        // product has no stored purchase.
        String result = "";
        if (mPurchases.containsKey(product_id)) {
            PurchaseInfo purchaseInfo = mPurchases.get(product_id);
            if (purchaseInfo != null) {
                Purchase purchase = purchaseInfo.getPurchase();
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("original_json", purchase.getOriginalJson());
                    jo.put("signature", purchase.getSignature());
                    result = jo.toString();
                }
                catch (JSONException j) {
                }
            }
        }
		return result;
	}

	/**
	 * 商品購入時の Purchase.getPurchaseState()を返す。
	 */
	public int getPurchaseStateIAB(String product_id)
	{
        // Returns -1 when no purchase is stored for the product.
        int result = -1;
        if (mPurchases.containsKey(product_id)) {
            PurchaseInfo purchaseInfo = mPurchases.get(product_id);
            if (purchaseInfo != null) {
                Purchase purchase = purchaseInfo.getPurchase();
                if (purchase != null) {
                    result = purchase.getPurchaseState();
                }
            }
        }

        return result;
	}

	/**
	 * 商品購入時のエラーコードを取得。情報が無い場合は-1を返す。
	 */
	public int getPurchaseErrorCodeIAB( String product_id )
	{
        int result = -1;
        if (mPurchases.containsKey(product_id)) {
            PurchaseInfo purchaseInfo = mPurchases.get(product_id);
            if (purchaseInfo != null) {
                // The stored result comes from the last query, purchase or consume callback that
                // recorded this product.
                IabResult r = purchaseInfo.getResult();
                if (r != null) {
                    result = r.getResponse();
                }
            }
        }

        return result;
	}

	/**
	 * 商品購入時のトランザクションIDを取得。
	 */
	public String getZBTransactionIDIAB(String product_id)
	{
        String result = "";
        if (mPurchases.containsKey(product_id)) {
            PurchaseInfo purchaseInfo = mPurchases.get(product_id);
            if (purchaseInfo != null) {
                Purchase purchase = purchaseInfo.getPurchase();
                if (purchase != null) {
                    // The developer payload is the transaction ID passed to launchPurchaseFlow; if
                    // it is empty, the persisted map is used instead.
                    result = purchase.getDeveloperPayload();
                }
            }
        }

        if (result.equals("") && mZBTransactionIDs.containsKey(product_id)) {
            result = mZBTransactionIDs.get(product_id);
        }

        return result;
	}

	/**
	 * ストアのトランザクションID（レシートにおける orderId）を取得
	 */
	public String getStoreTransactionIDIAB( String product_id )
	{
        String result = "";
        if (mPurchases.containsKey(product_id)) {
            PurchaseInfo purchaseInfo = mPurchases.get(product_id);
            if (purchaseInfo != null) {
                Purchase purchase = purchaseInfo.getPurchase();
                if (purchase != null) {
                    result = purchase.getOrderId();
                }
            }
        }
        return result;
	}

	/**
	 * ストアから商品購入時の、日時を取得する。
	 */
	public int getDateTimeIAB( String product_id )
	{
        int result = -1;
        if (mPurchases.containsKey(product_id)) {
            PurchaseInfo purchaseInfo = mPurchases.get(product_id);
            if (purchaseInfo != null) {
                Purchase purchase = purchaseInfo.getPurchase();
                if (purchase != null) {
                    // Purchase time is in milliseconds and is turned into whole seconds; for
                    // example, 1500000000123 ms gives 1500000000.
                    result = (int) (purchase.getPurchaseTime() / 1000L);
                }
            }
        }
        return result;
	}

	/**
	 * 未消費の購入品数を取得する
	 */
	public int getPurchaseCountIAB()
	{
        // Counts stored purchases plus transaction IDs that have no stored purchase; for example,
        // 2 purchases and 3 IDs, one of them already in mPurchases, give 2 + 2 = 4.
        int result = mPurchases.size();
        Set<String> keys = mZBTransactionIDs.keySet();
        for (String key : keys) {
            if (!mPurchases.containsKey(key)) {
                result++;
            }
        }

        return result;
	}

	/**
	 * 指定番号の未消費購入品の商品IDを取得する
	 */
	public String getProductIDIAB( int i )
	{
        String result = "";
        // Indices below mPurchases.size() pick purchases in map iteration order; higher indices
        // are shifted down and used for the orphan transaction IDs.
        if (i < mPurchases.size()) {
            for (PurchaseInfo purchaseInfo : mPurchases.values()) {
                // Post-decrement leaves i at -1 on a match, so the transaction ID loop below is
                // skipped.
                if (i-- == 0) {
                    Purchase purchase = purchaseInfo.getPurchase();
                    if (purchase != null) {
                        result = purchase.getSku();
                    }
                    break;
                }
            }
        } else {
            i -= mPurchases.size();
        }

        // For example, with 2 purchases, i = 3 becomes 1, and the second transaction ID missing
        // from mPurchases is returned as its key.
        if (i >= 0) {
            Set<String> keys = mZBTransactionIDs.keySet();
            for (String key : keys) {
                if (!mPurchases.containsKey(key)) {
                    if (i-- == 0) {
                        result = key;
                    }
                }
            }
        }

        return result;
	}

	// InAppBillingの起動
    private void bootInAppBilling(Runnable action) {
        mIsIabBusy = true;

        // The helper gets the same key expression that initialises CONTENT_KEY.
        String content_key = Native.GetUseKey(2);
        mIabHelper = new IabHelper(this, content_key);
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // On failure the helper is discarded so later billing calls return false; on
                // success an action, if given, takes over and its listener clears busy.
                if (result.isFailure()) {
                    mIabHelper = null;
                    mIsIabBusy = false;
                } else if (action != null) {
                    action.run();
                } else {
                    mIsIabBusy = false;
                }
            }
        });
    }

    /**
	 * 状態取得リクエスト
	 */
	IabHelper.QueryInventoryFinishedListener mGotSetupListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A null inventory deletes the transaction ID file on disk; the in-memory map loaded
            // just before is left as it is.
            if (inventory == null) {
                deleteFromFileZBTransactionIDs();
                mIsIabBusy = false;
                return;
            }

            // Only owned "inapp" SKUs are recorded, each with the query's result, so after a
            // restart unconsumed purchases appear in mPurchases again.
            List<String> ownedSkus = inventory.getAllOwnedSkus("inapp");
            for (String ownedSku : ownedSkus) {
                Purchase purchase = inventory.getPurchase(ownedSku);
                mPurchases.put(ownedSku, new PurchaseInfo(result, purchase));
            }
            mIsIabBusy = false;
		}
	};

	/**
	 * 商品情報取得
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			// On failure the price lists stay empty, and the price getters return "" for every
			// SKU.
			if (result.isFailure()) {
				mIsIabBusy = false;
				return;
			}

			// Exactly one entry is added per SKU, with "" for SKUs the store did not return, so
			// the indices stay aligned with mSKUList.
			for (int i = 0; i < mSKUList.size(); ++i) {
				final String sku_id = mSKUList.get(i);
				SkuDetails skuDetails = inventory.getSkuDetails(sku_id);
				if(skuDetails != null){
					mSKUPriceList.add(skuDetails.getPrice());
					mSKUPriceAmountMicrosList.add(skuDetails.getPriceAmountMicros());
					mCurrencyCode = skuDetails.getPriceCurrencyCode();
				}else{
					mSKUPriceList.add("");
					mSKUPriceAmountMicrosList.add("");
				}
			}

			// リストアップも終わったので状態を初期状態に戻す
			mIsIabBusy = false;
		}
	};

	/**
	 * 商品購入
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (purchase != null) {
                // A failed or cancelled purchase with no Purchase object leaves mPurchases
                // unchanged; only busy is cleared.
                mPurchases.put(purchase.getSku(), new PurchaseInfo(result, purchase));
			}

            mIsIabBusy = false;
		}
	};

	/**
	 * 商品消費
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// The entry is first updated with the consume result, so getPurchaseErrorCodeIAB can
			// report a failed consume; on success the purchase and its transaction ID are removed
			// and the file is rewritten.
			if (purchase != null) {
                mPurchases.put(purchase.getSku(), new PurchaseInfo(result, purchase));
			}
            if (result.isSuccess()) {
                mPurchases.remove(purchase.getSku());
                mZBTransactionIDs.remove(purchase.getSku());
                writeToFileZBTransactionIDs();
            }
            mIsIabBusy = false;
		}
	};

	// ログ出力用のタグ
	private static final String GPA_TAG = "GPA";
	private static final String IAB_TAG = "IAB";

	private static final String PNOTE_TAG = "PNOTE";
    private static final String ZBTS_FILE_NAME = "zbts";

    @Override
	protected void onNewIntent(Intent intent) {
		// PNote handles intents that arrive while the activity is already running, as well as the
		// one it got in onCreate.
		super.onNewIntent(intent);

		Log.d(PNOTE_TAG, "onNewIntent() : " + intent.getExtras());

		//Pnote対応
		PnoteUtil.handleIntent(this, intent);
	}

	/**
	 * SDKへの通信
	 */
	public void onInvokeSDKofGashPoint(String go, String method, String token, String coid) {
		// The SDK activity is loaded by class name, so when that class is not in the app, only a
		// log line is written.
		Log.d(GASH_TAG, "onInvokeSDKofGashPoint(" + go + ", " + method + ", " + token + ", " + coid + ");");
		try {
			Intent i = new Intent(this, Class.forName("com.gashpoint.gpclientsdk.SdkActivity"));
			i.putExtra("TOKEN", token);
			i.putExtra("COID", coid);
			mGashPointGo = go;
			mGashPointMethod = method;
			startActivityForResult(i, GASH_POINT_REQUEST_CODE);
		} catch (ClassNotFoundException e) {
			Log.d(GASH_TAG, "onInvokeSDKofGashPoint(); Failed");
		}
	}

	/**
	 * SDK結果通知
	 * @param requestCode リクエストコード
	 * @param resultCode  リザルトコード
	 * @param data        リザルトデータ
	 */
	private void onActivityResultForGashPoint(int requestCode, int resultCode, Intent data) {
		Log.d(GASH_TAG, "onActivityResultForGashPoint(" + requestCode + ", " + resultCode + ", " + data + ");");
		switch(requestCode) {
		case GASH_POINT_REQUEST_CODE:
			// Result code 1 forwards the SDK's SDKRESULT extra; any other code, including a back
			// press, sends "GashPointCanceled" to the same method.
			if (resultCode == GASH_POINT_SDK_RESULT_CODE) {
				UnityPlayer.UnitySendMessage(mGashPointGo, mGashPointMethod, data.getStringExtra("SDKRESULT"));
			}
			else {
				UnityPlayer.UnitySendMessage(mGashPointGo, mGashPointMethod, "GashPointCanceled");
			}
			break;
		} /* switch */
	}

	/**
	 * SDKへの通信
	 */
	public void StartPaymentOfMyCard(String go, String completeMethod, String cancelMethod, String authCode, String isTestServer) {
		mMyCardGo = go;
		mMyCardCompleteMethod = completeMethod;
		mMyCardCancelMethod = cancelMethod;
		// Boolean.valueOf gives true only for "true" in any letter case; any other string selects
		// the non-test server.
		mMyCardIsTestServer = Boolean.valueOf(isTestServer);
		mMyCardOtherSetting = "NULL";
		// A one-element array is passed, so the JSON parameter branch in runPaymentOfMyCard is not
		// used from this entry point.
		runPaymentOfMyCard(new String[]{authCode});
	}


    //マイカードSDK起動
	private void runPaymentOfMyCard(String[] objs) {
        StringBuilder sb = new StringBuilder();
        sb.append("MyCardSDK GameObject：").append(mMyCardGo);

        try {
			// Loaded by class name, like the other payment SDK, so when the class is missing,
			// nothing is started.
			Intent intent = new Intent(this, Class.forName("tw.com.mycard.paymentsdk.unity.PSDKActivity"));
			intent.putExtra("AuthCode", objs[0]);
			intent.putExtra("isTest", mMyCardIsTestServer);
			intent.putExtra("Other", mMyCardOtherSetting);
			
			//我們預設可以將想要帶的參數放在jsonarray，在java端解開之後傳過去
			//基本上是解開jsonarray，再把它的children放到intent的extra裡面
			if (objs.length > 1) {
				try {
					JSONArray jarr = new JSONArray(objs[1]);

					intent.putExtra("Count", jarr.length());

					for (int i = 0;i < jarr.length();i++) {
						intent.putExtra("Param" + i, jarr.getJSONObject(i).optString("Param"));
					}
				}
                catch (Exception ex) {
                    sb.append("MyCardSDK StartPayment: ").append(ex.getMessage().toString());
                }
			}

			startActivityForResult(intent, MYCARD_REQUEST_CODE);
		} catch (ClassNotFoundException e) {
			Log.d(MYCARD_TAG, "runPaymentOfMyCard(); Failed");
		}
	}

	/**
	 * SDK結果通知
	 * @param requestCode リクエストコード
	 * @param resultCode  リザルトコード
	 * @param data        リザルトデータ
	 */
	private void onActivityResultForMyCard(int requestCode, int resultCode, Intent data) {
		Log.d(MYCARD_TAG, "onActivityResultForMyCard(" + requestCode + ", " + resultCode + ", " + data + ");");
		switch(requestCode) {
		case MYCARD_REQUEST_CODE:
            // -1 is the value of Activity.RESULT_OK; any other result goes to the cancel method
            // with "Pay Cancel".
            if (resultCode == MYCARD_RESULT_CODE) {
                Log.d(MYCARD_TAG, "bought mycard");
                UnityPlayer.UnitySendMessage(mMyCardGo, mMyCardCompleteMethod, data.getStringExtra("PaySdkResult"));
            } else {
                Log.d(MYCARD_TAG, "canceled mycard");
                UnityPlayer.UnitySendMessage(mMyCardGo, mMyCardCancelMethod, "Pay Cancel");
            }
			break;
		}
	}

	public void SendSafetyNetRequest() {
		if(checker == null) {
			checker = new SafetyNetChecker();
		}

		// A new request is sent only when none is in progress, so repeated calls while waiting
		// have no effect.
		if(checker.isConnecting == false) {
            checker.SendSafetyNetRequest(this);
		}
	}

	public boolean IsSafetyNetConnecting() {
		return checker != null && checker.isConnecting;
	}

	public String GetSafetyNetResult() {
		if(checker == null) {
			return "";
		}

		// The result is hidden until the request finishes, so a caller cannot tell "not finished"
		// from an empty result except through IsSafetyNetConnecting.
		if(checker.isConnecting) {
			return "";
		}

		return checker.getResult();
	}

	public void SetSafetyNetAPIKey(String key) {
		if(checker == null) {
			checker = new SafetyNetChecker();
		}

		checker.SetAPIKey(key);
	}

    /**
     * Pairs a purchase with the IabResult of the last operation that touched it; the purchase may
     * be null while a result is still present.
     */
    private class PurchaseInfo {
        IabResult mResult;
        Purchase mPurchase;

        public PurchaseInfo(IabResult result, Purchase purchase) {
            mResult = result;
            mPurchase = purchase;
        }

        public IabResult getResult() {
            return mResult;
        }

        public Purchase getPurchase() {
            return mPurchase;
        }
    }

    private String getFilePathZBTransactionIDs() {
        // Depends on setSaveFilePath having been called before any read or write of the
        // transaction IDs.
        return mSaveFilePath + "/" + ZBTS_FILE_NAME;
    }

    private void writeToFileZBTransactionIDs() {
        // The whole map is written as one flat JSON object of SKU to transaction ID, replacing the
        // file each time.
        JSONObject jo = new JSONObject();
        Set<String> keys = mZBTransactionIDs.keySet();
        for (String key : keys) {
            try {
                jo.put(key, mZBTransactionIDs.get(key));
            } catch (JSONException e) {
            }
        }
        String json = jo.toString();

        boolean done;
        String path = getFilePathZBTransactionIDs();
        int count = 0;
        // A missing directory stops the write at once; other I/O errors wait 500 ms each and allow
        // one retry, so at most two attempts are made.
        do {
            done = true;
            try {
                FileOutputStream outStream = new FileOutputStream(new File(path));
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8"));
                writer.write(json);
                writer.close();
            } catch (FileNotFoundException e) {
                break;
            } catch (IOException e1) {
                done = false;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        } while (!done && ++count < 2); // 試行は2回まで
    }

    private void readFromFileZBTransactionIDs() {
        String result = null;

        boolean done;
        String filePath = getFilePathZBTransactionIDs();
        int count = 0;
        do {
            done = true;
            // Lines are joined with '\n' and no trailing newline, which is enough for the
            // single-line JSON that writeToFileZBTransactionIDs produces.
            StringBuilder sBuilder = new StringBuilder();
            try {
                File file = new File(filePath);
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String tempLine = reader.readLine();

                // 読み込み文字列
                if (tempLine != null) {
                    sBuilder.append(tempLine);
                }

                // 残りの行を改行で連結する
                while ((tempLine = reader.readLine()) != null) {
                    sBuilder.append('\n');
                    sBuilder.append(tempLine);
                }
                reader.close();

                result = sBuilder.toString();
            } catch (FileNotFoundException e) {
                // A missing file leaves the in-memory map unchanged.
                result = null;
                break;
            } catch (IOException e1) {
                done = false;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        } while (!done && ++count < 2); // 試行は2回まで

        if (result != null) {
            try {
                JSONObject jo = new JSONObject(result);
                HashMap<String, String> ids = new HashMap<String, String>();
                for (Iterator<String> i = jo.keys(); i.hasNext(); ) {
                    String key = i.next();
                    ids.put(key, jo.getString(key));
                }
                // The map is replaced only after the whole file parses; malformed JSON keeps the
                // previous map.
                mZBTransactionIDs = ids;
            } catch (JSONException e) {
            }
        }
    }

    private void deleteFromFileZBTransactionIDs() {
        String filepath = getFilePathZBTransactionIDs();
        try {
            File f = new File(filepath);
            // The boolean returned by delete is ignored, so a missing file is not an error.
            f.delete();
        } catch (Exception ex) {
            Log.e(IAB_TAG, "Exception : " + ex.getMessage());
        }
    }
}
