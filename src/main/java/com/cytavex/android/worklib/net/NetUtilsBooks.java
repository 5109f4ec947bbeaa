/*
 * Basket and book-purchase requests: each method puts a mode, the user token and product or basket
 * fields into a JSONObject, posts it with PHttpClient.SendHttpPost to NetUtils.Url and maps the
 * reply. Adding and removing both use mode updateBasket, with removal sending qty 0. Errors come
 * back as return values: SERVER_ERROR for a null reply in most methods, CONNECTION_EXCEPTION for a
 * connect timeout everywhere except addToBasket, and "0" or null for other exceptions.
 */
package com.cytavex.android.worklib.net;

import com.cytavex.android.worklib.Constants;
import com.cytavex.android.worklib.utils.JSONParser;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetUtilsBooks {

	/**
	 * Returns the reply's status string; if building or parsing the JSON fails, the initial "0" is
	 * returned.
	 */
	public static String deleteFromBasket(String basketLineId, String prodId,
			String nodeId, String token, String by) {
		JSONObject send;
		String status = "0";
		try {
			send = new JSONObject();
			send.put("mode", "updateBasket");
			send.put("token", token);
			send.put("basketLineId", basketLineId);
			send.put("productId", prodId);
			send.put("nodeId", nodeId);
			send.put("qty", 0);

			JSONObject recive = PHttpClient
					.SendHttpPost(NetUtils.Url, send);
			if (recive != null) {
				status = recive.getString("status");
			} else {
				status = Constants.SERVER_ERROR;
			}

		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			return Constants.CONNECTION_EXCEPTION;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Same request as deleteFromBasket minus basketLineId and with the caller's qty; a connect
	 * timeout is caught by the generic handler, so it also yields "0".
	 */
	public static String addToBasket(String productId, String nodeId,
			String token, int qty) {
		JSONObject send;
		String status = "0";
		try {
			send = new JSONObject();
			send.put("mode", "updateBasket");
			send.put("token", token);
			send.put("productId", productId);
			send.put("nodeId", nodeId);
			send.put("qty", qty);

			JSONObject recive = PHttpClient
					.SendHttpPost(NetUtils.Url, send);
			if (recive != null) {
				status = recive.getString("status");
			} else {
				status = Constants.SERVER_ERROR;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Callers get the JSONParser.getBaskets result or a Constants string, so they must check the
	 * type; null after a caught exception other than a timeout.
	 */
	public static Object getBasket(String curentUserToken) {
		Object res = null;
		JSONObject send;
		try {
			send = new JSONObject();
			send.put("mode", "getBaskets");
			send.put("token", curentUserToken);

			JSONObject recive = PHttpClient
					.SendHttpPost(NetUtils.Url, send);
			if (recive != null) {
				res = JSONParser.getBaskets(recive);
			} else {
				res = Constants.SERVER_ERROR;
			}

		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			return Constants.CONNECTION_EXCEPTION;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
		return res;
	}

	public static Object buyBook(String token, String productId, String nodeId) {
		JSONObject send;
		try {
			send = new JSONObject();
			send.put("mode", "buyBook");
			send.put("token", token);
			send.put("productId", productId);
			send.put("nodeId", nodeId);
			// lang is the device's default locale language, e.g. "en", whereas buyBakset takes it
			// from the caller.
			send.put("lang", Locale.getDefault().getLanguage());

			JSONObject recive = PHttpClient
					.SendHttpPost(NetUtils.Url, send);
			if (recive != null) {
				// Status OK yields createOrder's result, "-4" goes to getAllreadyHaveOrder, and
				// any other status is returned as the string itself.
				if (recive.getString("status").equals(NetUtils.STATUS_OK)) {
					return JSONParser.createOrder(recive);
				} else if (recive.getString("status").equals("-4")) {
					return JSONParser.getAllreadyHaveOrder(recive);
				} else
					return recive.getString("status");
			} else
				return Constants.SERVER_ERROR;

		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			return Constants.CONNECTION_EXCEPTION;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
		return null;
	}

	public static Object buyBakset(String currentToken, String codeLang,
			String[] idList) {
		Object object = null;
		// A null idList makes Arrays.asList throw here, outside the try block.
		Collection<String> col = Arrays.asList(idList);
		JSONObject send;
		try {
			send = new JSONObject();
			send.put("mode", "buyBasket");
			send.put("token", currentToken);
			send.put("lang", codeLang);

			JSONArray ar = new JSONArray(col);
			send.put("basketLineIds", ar);

			JSONObject recive = PHttpClient
					.SendHttpPost(NetUtils.Url, send);
			// A null reply leaves the result null, and the status is not checked before
			// createOrder parses the reply.
			if (recive != null) {
				object = JSONParser.createOrder(recive);
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			object = Constants.CONNECTION_EXCEPTION;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}
}
