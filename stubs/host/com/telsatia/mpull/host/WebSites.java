/*
 * Stand-in for the web sites that the app reads, for the host only: the song search, download,
 * lyric and album pages and the charts of the music site, the audioscrobbler answers, a ranking
 * in JSON and the cover images. One JDK HttpServer on 127.0.0.1, reached through the JVM's
 * http.proxyHost and http.proxyPort, builds every page from catalogue.txt in the markup the app
 * parses.
 */
package com.telsatia.mpull.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class WebSites {

	public static final int PAGE_SIZE = 10;
	private static final Charset GBK = Charset.forName("GBK");
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** One catalogue line. */
	public static class Song {
		public int id;
		public String name, artist, album, lyric;
		public List<String> charts = new ArrayList<String>();

		/**
		 * Song length is a fixed value of 60 plus the id in seconds, so id 7 gives 67 seconds,
		 * instead of a real recording's length. The size column derives from it at 4000 bytes a
		 * second: 67 × 4000 / 1048576 gives 0.26M.
		 */
		public int seconds() {
			return 60 + id;
		}

		public String url() {
			return "http://mp3.sogou.com/down.so?id=" + id;
		}
	}

	public final List<Song> songs = new ArrayList<Song>();
	private final HttpServer mServer;

	public WebSites(File catalogue) throws Exception {
		for (String line : Files.readAllLines(catalogue.toPath(), UTF8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] f = (line + "\t\t").split("\t", -1);
			Song s = new Song();
			s.id = Integer.parseInt(f[0]);
			s.name = f[1];
			s.artist = f[2];
			s.album = f[3];
			for (String chart : f[4].split(",")) {
				if (!chart.isEmpty()) {
					s.charts.add(chart);
				}
			}
			s.lyric = f[5];
			songs.add(s);
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			try {
				serve(exchange);
			} catch (Exception e) {
				answer(exchange, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
			}
		});
		mServer.start();
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	/** A single-colour image's colour for a name, as the cover pages draw it. */
	public static int coverColor(String name) {
		// Covers here are flat colours: the low 24 bits of the name's hashCode with full alpha.
		// The same name always gives the same colour, unlike real cover art.
		return 0xFF000000 | (name.hashCode() & 0xFFFFFF);
	}

	private void serve(HttpExchange exchange) throws Exception {
		URI uri = exchange.getRequestURI();
		String page = uri.getHost() + uri.getPath();
		Map<String, String> q = query(uri.getRawQuery(), page.startsWith("mp3.sogou.com/music.so") ? GBK : UTF8);
		String body = null;
		String type = "text/html; charset=GBK";
		Charset charset = GBK;
		if (page.equals("mp3.sogou.com/music.so")) {
			body = searchPage(q.get("query"), q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1);
		} else if (page.equals("mp3.sogou.com/down.so") && song(q.get("id")) != null) {
			Song s = song(q.get("id"));
			File file = File.createTempFile("song", ".mp3");
			// The download body is whatever Mp3.write puts in a temp file from the song's fixed
			// length, name, artist and album, not a real recording.
			Mp3.write(file, s.seconds(), s.name, s.artist, s.album);
			answer(exchange, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
			file.delete();
			return;
		} else if (page.equals("mp3.sogou.com/lyric.so") && song(q.get("id")) != null) {
			body = "<html><body><div class=\"lyrbox\" id=\"lyric\">"
					+ song(q.get("id")).lyric.replace(" / ", "<br>") + "</div></body></html>";
		} else if (page.equals("mp3.sogou.com/album.so")) {
			body = albumPage(q.get("name"));
		} else if (page.startsWith("music.sogou.com/song/") && page.endsWith(".html")) {
			body = "<html><body>" + songTable(onChart(page), 0) + "</body></html>";
		} else if (page.startsWith("music.sogou.com/song/") && page.endsWith(".json")) {
			body = ranking(onChart(page));
			type = "application/json; charset=UTF-8";
			charset = UTF8;
		} else if (page.equals("ws.audioscrobbler.com/2.0/")) {
			body = scrobbler(q);
			type = "text/xml; charset=UTF-8";
			charset = UTF8;
		} else if (uri.getPath().equals("/cover.png")) {
			BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = img.getGraphics();
			g.setColor(new Color(coverColor(q.get("name"))));
			g.fillRect(0, 0, 100, 100);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			answer(exchange, 200, "image/png", png.toByteArray());
			return;
		}
		if (body == null) {
			answer(exchange, 404, "text/plain", "not found".getBytes(UTF8));
		} else {
			answer(exchange, 200, type, body.getBytes(charset));
		}
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> query(String raw, Charset charset) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), charset.name()));
				}
			}
		}
		return q;
	}

	private Song song(String id) {
		for (Song s : songs) {
			if (String.valueOf(s.id).equals(id)) {
				return s;
			}
		}
		return null;
	}

	private List<Song> onChart(String page) {
		String chart = page.substring(page.lastIndexOf('/') + 1, page.lastIndexOf('.'));
		List<Song> list = new ArrayList<Song>();
		for (Song s : songs) {
			if (s.charts.contains(chart)) {
				list.add(s);
			}
		}
		return list;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String enc(String s, Charset charset) throws Exception {
		return URLEncoder.encode(s, charset.name());
	}

	/** The songs whose name, artist or album holds the keyword, a page at a time, with the pager. */
	private String searchPage(String keyword, int page) throws Exception {
		String k = keyword.toLowerCase(Locale.ROOT);
		List<Song> found = new ArrayList<Song>();
		for (Song s : songs) {
			if ((s.name + "\n" + s.artist + "\n" + s.album).toLowerCase(Locale.ROOT).contains(k)) {
				found.add(s);
			}
		}
		int from = (page - 1) * PAGE_SIZE;
		List<Song> shown = found.subList(Math.min(from, found.size()), Math.min(from + PAGE_SIZE, found.size()));
		StringBuilder html = new StringBuilder("<html><body>").append(songTable(shown, from)).append("\n<div class=\"p\">");
		String link = "?query=" + enc(keyword, GBK) + "&page=";
		if (page > 1) {
			html.append("<a href=").append(link).append(page - 1).append(" class=\"pp\">上一页</a> ");
		}
		html.append("<span>").append(page).append("</span> ");
		if (from + PAGE_SIZE < found.size()) {
			html.append("<a href=").append(link).append(page + 1).append(" id=\"music_page_down\">下一页</a>");
		}
		return html.append("</div></body></html>").toString();
	}

	/** The songlist table of search and chart pages. */
	private static String songTable(List<Song> list, int first) throws Exception {
		StringBuilder html = new StringBuilder("\n<table id=\"songlist\" class=\"list\"><tbody>\n"
				+ "<tr><th>No.</th><th>Song</th><th>Artist</th><th>Album</th><th></th><th></th><th></th>"
				+ "<th>Lyric</th><th>Size</th><th>Format</th></tr>\n");
		for (Song s : list) {
			html.append("<tr>\n<td>").append(++first).append("</td>\n")
				.append("<td><a href=\"#\" title=\"").append(esc(s.name)).append("\" onClick=\"o2('id=").append(s.id)
				.append("');\">").append(esc(s.name)).append("</a></td>\n")
				.append("<td><a href=\"#\" title=\"").append(esc(s.artist)).append("\">").append(esc(s.artist)).append("</a></td>\n")
				.append("<td><a href=\"http://mp3.sogou.com/album.so?name=").append(enc(s.album, UTF8))
				.append("\" title=\"").append(esc(s.album)).append("\">").append(esc(s.album)).append("</a></td>\n")
				.append("<td><a href=\"#\">play</a></td>\n<td><a href=\"#\">fav</a></td>\n")
				.append("<td><a href=\"#\" onClick=\"window.open('/down.so?id=").append(s.id).append("','_blank');\">down</a></td>\n")
				.append(s.lyric.isEmpty() ? "<td>-</td>\n"
						: "<td><a href=\"/lyric.so?id=" + s.id + "\" target=\"_blank\">lyric</a></td>\n")
				.append(String.format(Locale.ROOT, "<td nowrap>%.2fM<!--size--></td>\n", s.seconds() * 4000 / 1048576.0))
				.append("<td>mp3</td>\n</tr>\n");
		}
		return html.append("</tbody></table>\n").toString();
	}

	private String albumPage(String album) throws Exception {
		StringBuilder html = new StringBuilder("<html><body><div class=\"photobox\"><a href=\"#\"><img src=\"")
			.append("http://mp3.sogou.com/cover.png?name=").append(enc(album, UTF8))
			.append("\" alt=\"\" /></a></div>\n<table class=\"songlist\">\n<tr><th>No.</th><th>Song</th></tr>\n");
		int n = 0;
		for (Song s : songs) {
			if (s.album.equals(album)) {
				html.append("<tr><td>").append(++n).append("</td><td><input type=\"hidden\" s=\"")
					.append(esc(s.name)).append("\" /></td></tr>\n");
			}
		}
		return n == 0 ? null : html.append("</table></body></html>").toString();
	}

	private static String ranking(List<Song> list) {
		StringBuilder json = new StringBuilder("[");
		for (Song s : list) {
			json.append(json.length() > 1 ? "," : "").append("{\"song\":\"").append(s.name).append('"');
			// a song without a known artist has no artist field
			if (!s.artist.isEmpty()) {
				json.append(",\"artist\":\"").append(s.artist).append('"');
			}
			json.append('}');
		}
		return json.append("]").toString();
	}

	/** album.getinfo and artist.getimages, for albums and artists in the catalogue. */
	private String scrobbler(Map<String, String> q) throws Exception {
		String artist = q.get("artist");
		String album = q.get("album");
		for (Song s : songs) {
			if ("album.getinfo".equals(q.get("method")) && s.artist.equals(artist) && s.album.equals(album)) {
				return "<?xml version=\"1.0\" encoding=\"utf-8\"?><lfm status=\"ok\"><album><name>" + esc(album)
						+ "</name><image size=\"small\">" + cover(album) + "</image><image size=\"extralarge\">"
						+ cover(album) + "</image></album></lfm>";
			}
			if ("artist.getimages".equals(q.get("method")) && s.artist.equals(artist)) {
				return "<?xml version=\"1.0\" encoding=\"utf-8\"?><lfm status=\"ok\"><images artist=\"" + esc(artist)
						+ "\"><image><sizes><size name=\"original\" width=\"100\" height=\"100\">" + cover(artist)
						+ "</size><size name=\"extralarge\" width=\"100\" height=\"100\">" + cover(artist)
						+ "</size></sizes></image></images></lfm>";
			}
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><lfm status=\"failed\"><error code=\"6\">Not found</error></lfm>";
	}

	private static String cover(String name) throws Exception {
		return "http://ws.audioscrobbler.com/cover.png?name=" + enc(name, UTF8);
	}
}
