package com.telsatia.mpull.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SiteHelper {

	private static final String SEARCH_URL = "http://mp3.sogou.com/music.so?query=";

	/** The search page for a keyword; the site takes the keyword in GBK. */
	public static String getSearchLink(String keyword) {
		try {
			// URLEncoder writes each GBK byte as %XX and a space as '+'.
			return SEARCH_URL + URLEncoder.encode(keyword, "GBK");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static String getSearchLinkPage2(String keyword) {
		return getSearchLink(keyword) + "&page=2";
	}
}
