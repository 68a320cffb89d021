/*
 * Parses one product-details JSON entry. The getters use optString, so a missing field reads as an
 * empty string, and even the micros amount comes back as text.
 */
package zallelia.arrow.plugin.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them.
 */
public class SkuDetails {
	private final JSONObject mJson;

	public SkuDetails(String json) throws JSONException {
		mJson = new JSONObject(json);
	}

	public String getSku() {
		return mJson.optString("productId");
	}

	public String getPrice() {
		return mJson.optString("price");
	}

	public String getPriceAmountMicros() {
		return mJson.optString("price_amount_micros");
	}

	public String getPriceCurrencyCode() {
		return mJson.optString("price_currency_code");
	}
}
