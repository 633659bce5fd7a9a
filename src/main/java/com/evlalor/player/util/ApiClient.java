/*
 * Sends a GET, or a form POST when params are given, and returns the response body read as UTF-8
 * text. fetch and post both go through request, which turns any status other than 200 and any
 * exception into null.
 */
package com.evlalor.player.util;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Plain HTTP calls. Each returns the response body, or null when the call fails.
 */
public class ApiClient {

	public static String fetch(String url) {
		return request(url, null);
	}

	public static String post(String url, List<NameValuePair> params) {
		return request(url, params);
	}

	private static String request(String url, List<NameValuePair> params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read each give up after 15 seconds; the resulting exception is caught
			// below and becomes null.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Any non-null list, even an empty one, makes this a POST with a form-encoded body,
			// because setDoOutput switches the connection to POST; null keeps it a GET.
			if (params != null) {
				UrlEncodedFormEntity form = new UrlEncodedFormEntity(params, "UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				form.writeTo(out);
				out.close();
			}
			// Only 200 counts as success, so a 204 or 404 also returns null without reading the
			// body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			// The finally block runs on every return path, including the early null returns, so
			// the connection is always released.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
