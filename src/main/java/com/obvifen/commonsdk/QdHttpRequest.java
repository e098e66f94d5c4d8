/*
 * Sends a blocking HTTP POST with a UTF-8 body and returns the response body decoded as UTF-8. Any
 * failure is logged and returns null.
 */
package com.obvifen.commonsdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class QdHttpRequest {
	private static final String TAG = QdHttpRequest.class.getName();

	/** http post, 失败时记录并返回 null */
	public static String sendPost(String url, String body, int timeoutMillis) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read timeouts are set separately, and the read timeout applies to each
			// read, so a whole call can last longer than timeoutMillis.
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("utf-8"));
			out.close();

			// HttpURLConnection throws here for error statuses such as 404 or 500, so those
			// responses also end in the catch and return null.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				response.write(buffer, 0, n);
			}
			in.close();
			return response.toString("utf-8");
		} catch (Exception e) {
			QdLogger.e(TAG, "sendPost to " + url + " fail: " + e);
			return null;
		} finally {
			if (connection != null) {
				// Runs on both success and failure, releasing the connection whenever it was
				// opened.
				connection.disconnect();
			}
		}
	}
}
