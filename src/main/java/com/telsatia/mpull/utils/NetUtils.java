/*
 * Fetches a URL into memory with HttpURLConnection and decodes the bytes either as a bitmap or as
 * text in a chosen charset. The text variants differ only in the user agent, an optional
 * Accept-Language header and the charset: UTF-8, or GBK for the zh-CN desktop variant.
 */
package com.telsatia.mpull.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Plain HTTP GETs; each returns null on any failure. */
public class NetUtils {

	private static final String PC_AGENT =
		"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

	public static String loadString(String url) {
		return load(url, null, null, "UTF-8");
	}

	public static String loadStringAsPC(String url) {
		return load(url, PC_AGENT, null, "UTF-8");
	}

	public static String loadStringAsPCZH(String url) {
		return load(url, PC_AGENT, "zh-CN", "GBK");
	}

	public static Bitmap loadBitmap(String url) {
		byte[] data = loadBytes(url, null, null);
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private static String load(String url, String agent, String language, String charset) {
		byte[] data = loadBytes(url, agent, language);
		try {
			// An unsupported charset name also ends in null.
			return data == null ? null : new String(data, charset);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] loadBytes(String url, String agent, String language) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting may take 15 seconds and each read 30 seconds before the call fails with
			// null.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (agent != null) {
				conn.setRequestProperty("User-Agent", agent);
			}
			if (language != null) {
				conn.setRequestProperty("Accept-Language", language);
			}
			// Any status other than 200 gives null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
			// The whole body is held in memory as one array.
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
