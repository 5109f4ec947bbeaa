package com.cytavex.android.worklib.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one JSON object to the shop server and reads one JSON object back.
 */
public class PHttpClient {

	/**
	 * Returns the answer's JSON object, or null when the server answers with no JSON object (an
	 * error status, an empty or non-JSON body). A connect time-out is thrown as
	 * ConnectTimeoutException; other I/O errors as they come.
	 */
	public static JSONObject SendHttpPost(String url, JSONObject body) throws ConnectTimeoutException, IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(NetUtils.HTTP_REQUEST_TIMEOUT_MS);
		connection.setReadTimeout(NetUtils.HTTP_REQUEST_TIMEOUT_MS);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		try {
			OutputStream out;
			try {
				out = connection.getOutputStream();
			} catch (SocketTimeoutException e) {
				throw new ConnectTimeoutException(url + ": " + e.getMessage());
			}
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				answer.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(answer.toString("UTF-8"));
		} catch (JSONException e) {
			return null;
		} finally {
			connection.disconnect();
		}
	}
}
