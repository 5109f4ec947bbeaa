/*
 * Requests the purchase of an application product: builds a buyApplication JSON request with
 * token, product id and version, posts it through PHttpClient.SendHttpPost to NetUtils.Url, and
 * returns a parsed order, a status string or an error marker.
 */
package com.cytavex.android.worklib.net;

import android.util.Log;

import com.cytavex.android.worklib.Constants;
import com.cytavex.android.worklib.utils.JSONParser;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class NetUtilsApp {

	public static Object buyApp(String token, String productID, String version) {
		Log.e("sending params = ", "productID = " + productID + " /  version = " + version);

		JSONObject send;
		try {
			send = new JSONObject();
			send.put("mode", "buyApplication");
			send.put("token", token);
			send.put("productId", productID);
			send.put("version", version);

			JSONObject reciveObj = PHttpClient.SendHttpPost(NetUtils.Url, send);
			if (reciveObj == null) return Constants.SERVER_ERROR;
			if (reciveObj != null) {
				String status = reciveObj.getString("status");

				// Any status other than OK or "-4" is returned as the raw string; OK and "-4" are
				// both handed to JSONParser.getOrderForApp.
				if (!status.equals(NetUtils.STATUS_OK) && !status.equals("-4")) return status;
				return JSONParser.getOrderForApp(reciveObj);
			}

		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			return Constants.CONNECTION_EXCEPTION;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
