/*
 * Keeps the purchase JSON and signature as received and parses the JSON once in the constructor,
 * so malformed data fails there with a JSONException. Getters read fields with opt calls, so a
 * missing field gives an empty string or 0 instead of throwing. getOriginalJson and getSignature
 * return the same strings IabHelper checked.
 */
package zallelia.arrow.plugin.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its JSON and the store's signature of that JSON.
 */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final JSONObject mJson;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mJson = new JSONObject(jsonPurchaseInfo);
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return mJson.optString("orderId");
	}

	public String getSku() {
		return mJson.optString("productId");
	}

	public long getPurchaseTime() {
		return mJson.optLong("purchaseTime");
	}

	public int getPurchaseState() {
		return mJson.optInt("purchaseState");
	}

	public String getDeveloperPayload() {
		return mJson.optString("developerPayload");
	}

	public String getToken() {
		return mJson.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
