/*
 * Verifies a store purchase by POSTing the product id, the purchase token and an optional coupon
 * code to /purchase/android/billing/verify. accountToken is passed to the base class connection
 * setup, and the stored auth token is added only when one exists. A 200 reply is parsed with
 * org.json for a "settings" array, kept as text for getSettings, and a "subscription_token" string
 * for getSubscriptionToken. A non-200 status goes through getErrorResponse, parse problems give
 * Failed, and connection failures give NetworkError.
 */
package com.melletor.karttaselaincore.backend;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.SettingsStore;

public class PurchaseVerifyTask extends BackendRequest {
    private String accountToken;
    private String productId;
    private String purchaseToken;
    private String couponCode;
    private String settingsJson;
    private String subscriptionToken;

    public PurchaseVerifyTask(String accountToken, String productId,  String purchaseToken, String couponCode) {
        this.productId = productId;
        this.accountToken = accountToken;
        this.purchaseToken = purchaseToken;
        this.couponCode = couponCode;
    }

    /**
     * Parses the stored string again on each call; a JSONException is logged and null is returned.
     */
    public JSONArray getSettings() {
        JSONArray settings = null;
        try {
            settings = new JSONArray(settingsJson);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return settings;
    }

    public String getSubscriptionToken() { return subscriptionToken; }

    public String getPurchaseToken() {
        return purchaseToken;
    }


    @Override
    public BackendResult perform(Context context) {
        BackendResult returnCode = BackendResult.Success;
        try {
            HttpURLConnection urlConnection;

            urlConnection = this.getHttpUrlConnection(context, "/purchase/android/billing/verify", true, accountToken);

            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setDoOutput(true);
            // Without a stored auth token, no Authorization header is sent at all.
            if (SettingsStore.getAuthToken(context) != null) {
                urlConnection.setRequestProperty("Authorization", "Token " + SettingsStore.getAuthToken(context));
            }

            urlConnection.connect();

            ContentValues content = new ContentValues();
            content.put("product_id", productId);
            content.put("purchase_token", purchaseToken);
            // TextUtils.isEmpty treats both null and "" as empty, so a blank coupon is never sent
            // as an empty field.
            if (!TextUtils.isEmpty(couponCode)) {
                content.put("coupon_code", couponCode);
            }
            writeToConnection(context, urlConnection, content, null);

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The connection is still closed below on an error response
                returnCode = getErrorResponse(urlConnection);
            } else {
                try {
                    // The body is read inside this try, so an IOException while reading it is
                    // caught below and reported as Failed, not as NetworkError.
                    String body = getResponseBody(urlConnection);
                    JSONObject obj = new JSONObject(body);
                    settingsJson = obj.getJSONArray("settings").toString();
                    // getString throws a JSONException if the key is missing; settingsJson has
                    // then already been stored, so getSettings can return data while the result is
                    // Failed.
                    subscriptionToken = obj.getString("subscription_token");
                } catch (Exception exception) {
                    returnCode = BackendResult.Failed;
                    exception.printStackTrace();
                }
            }

            urlConnection.disconnect();

            return returnCode;
        } catch (SocketTimeoutException e) {
            return BackendResult.NetworkError;
        } catch (IOException e) {
            return BackendResult.NetworkError;
        }
    }
}
