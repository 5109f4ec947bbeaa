/*
 * Order requests: each method puts a mode, the user token and order fields into a JSONObject,
 * posts it with PHttpClient.SendHttpPost to NetUtils.Url, and hands a non-null reply to a matching
 * JSONParser method. Results are typed as Object because they can be whatever the parser returns
 * or a Constants string; SERVER_ERROR marks a null reply, only createOrder and getOrderInfo return
 * CONNECTION_EXCEPTION on a connect timeout, and any other caught exception yields null.
 */
package com.cytavex.android.worklib.net;

import com.cytavex.android.worklib.Constants;
import com.cytavex.android.worklib.utils.JSONParser;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class NetUtilsOrders {

	/**
	 * Values for the request's mode field; getListOrders sends a literal "ordersList" instead.
	 */
	public static final String MODE_ORDER_INFO = "getOrderInfo";
	public static final String MODE_GET_ORDER_STATUS = "getOrderStatus";
	public static final String MODE_CREATE_ORDER = "createOrder";
	public static final String MODE_PAY_FOR_ORDER = "payForOrder";

	public static Object getListOrders(String token) {
		Object object = null;
		JSONObject send;
		try {
			send = new JSONObject();
			send.put("mode", "ordersList");
			send.put("token", token);

			JSONObject recive = PHttpClient
					.SendHttpPost(NetUtils.Url, send);
			object = (recive != null) ? JSONParser.getOrders(recive) : Constants.SERVER_ERROR;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Unlike createOrder, lang is always put; JSONObject.put with a null value removes the key, so
	 * a null lang is dropped here too.
	 */
	public static Object getOrderStatus(String token, String id, String lang) {
		Object object = null;
		JSONObject send;
		try {
			send = new JSONObject();
			send.put("mode", MODE_GET_ORDER_STATUS);
			send.put("token", token);
			send.put("orderId", id);
			send.put("lang", lang);

			JSONObject recive = PHttpClient
					.SendHttpPost(NetUtils.Url, send);
			object = (recive != null) ? JSONParser.getOrderStatus(recive)
					: Constants.SERVER_ERROR;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * A null lang leaves the key out of the request.
	 */
	public static Object createOrder(String token, String id, String lang) {
		Object object = null;
		JSONObject send;
		try {
			send = new JSONObject();
			send.put("mode", MODE_CREATE_ORDER);
			send.put("token", token);
			send.put("orderId", id);
			if (lang != null)
				send.put("lang", lang);

			JSONObject recive = PHttpClient
					.SendHttpPost(NetUtils.Url, send);
			object = (recive != null) ? JSONParser.createOrder(recive) : Constants.SERVER_ERROR;
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			return Constants.CONNECTION_EXCEPTION;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * payId is sent as paymentTermId; a connect timeout ends in null through the generic catch
	 * rather than CONNECTION_EXCEPTION.
	 */
	public static Object payForOrder(String token, String id, String payId) {
		Object object = null;
		JSONObject send;
		try {
			send = new JSONObject();
			send.put("mode", MODE_PAY_FOR_ORDER);
			send.put("token", token);
			send.put("orderId", id);
			send.put("paymentTermId", payId);

			JSONObject recive = PHttpClient
					.SendHttpPost(NetUtils.Url, send);
			object = (recive != null) ? JSONParser.payForOrder(recive) : Constants.SERVER_ERROR;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * isAPp picks the parser: false goes to getOrderInfo, which receives the flag and so always
	 * gets false, while true goes to getOrderInfoForApp.
	 */
	public final static Object getOrderInfo(String currentUserToken,
			String lang, String orderId, boolean isAPp) {
		JSONObject send;
		Object res = null;
		try {
			send = new JSONObject();
			send.put("mode", MODE_ORDER_INFO);
			send.put("token", currentUserToken);
			send.put("lang", lang);
			send.put("orderId", orderId);
			JSONObject recive = PHttpClient
					.SendHttpPost(NetUtils.Url, send);
			if (recive != null) {
				if (!isAPp)
					res = JSONParser.getOrderInfo(recive,isAPp);
				else
					res = JSONParser.getOrderInfoForApp(recive);
			} else {
				res = Constants.SERVER_ERROR;
			}

		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			return Constants.CONNECTION_EXCEPTION;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
}
