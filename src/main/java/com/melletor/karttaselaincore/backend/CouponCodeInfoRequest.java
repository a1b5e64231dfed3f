/*
 * Fetches details for one coupon code with a GET to a path built from the code. An OK response
 * body is parsed as JSON into a response object, which callers read through getCouponInfo after
 * perform returns. Non-200 statuses are mapped by the inherited getErrorResponse, parse errors
 * give Failed, and I/O errors give NetworkError.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import com.melletor.karttaselaincore.backend.json.KarttaselainGetCouponCodeInfoResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class CouponCodeInfoRequest extends BackendRequest {

	private String couponCode;
	
	/**
	 * Stays null until perform gets status 200 and the body parses.
	 */
	KarttaselainGetCouponCodeInfoResponse couponInfo;
	
	public CouponCodeInfoRequest(String couponCode) {
		this.couponCode = couponCode;
	}

	@Override
	public BackendResult perform(Context context) {
		BackendResult result = BackendResult.Success;
		try {
			HttpURLConnection connection = getHttpUrlConnection(context, "/m/cc/" + couponCode, true, null);
			connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			connection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			connection.setDoInput(true);
			connection.setRequestMethod("GET");

			connection.connect();

			// Only status 200 counts as success; other 2xx codes also take the error path.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				result = getErrorResponse(connection);
			} else {
				String response = getResponseBody(connection);
				try {
					Gson gson = new Gson();
					// A parse exception is caught here, so a bad body yields Failed rather than
					// NetworkError.
					couponInfo = gson.fromJson(response, KarttaselainGetCouponCodeInfoResponse.class);
				} catch (Exception ex) {
					result = BackendResult.Failed;
					ex.printStackTrace();
				}
				connection.disconnect();
			}

		}
		catch (SocketTimeoutException e) {
			result = BackendResult.NetworkError;
		} catch (IOException e) {
			result = BackendResult.NetworkError;
		}
		
		return result;
	}
	
	public KarttaselainGetCouponCodeInfoResponse getCouponInfo() {
		return couponInfo;
	}

}
