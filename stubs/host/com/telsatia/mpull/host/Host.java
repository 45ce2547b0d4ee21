/*
 * Sets up the host's stand-ins inside a Robolectric run, for the tests and the start: a mounted
 * SD card, the media store stand-in under authority "media" with its media scanner, the web
 * stand-in behind the JVM's proxy setting, and media info for Robolectric's ShadowMediaPlayer
 * (the device's player) for each song it can play.
 */
package com.telsatia.mpull.host;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Host {

	public static WebSites web;

	public static void setUp() throws Exception {
		Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
		IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scan.addDataScheme("file");
		RuntimeEnvironment.getApplication().registerReceiver(new MediaStoreProvider.Scanner(), scan);
		if (web == null) {
			web = new WebSites(new File("stubs/host/catalogue.txt"));
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(web.port()));
		for (WebSites.Song s : web.songs) {
			playable(s.url(), s.seconds());
		}
	}

	public static void playable(String source, int seconds) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
				new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
	}

	/** Writes a tagged MP3 to the SD card's Music folder and adds its media store row; returns the row id. */
	public static long addSong(Context ctx, String title, String artist, String album, int seconds) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "Music/" + album + "/" + title + ".mp3");
		Mp3.write(file, seconds, title, artist, album);
		return MediaStoreProvider.scan(ctx, file);
	}

	/** Adds a list (a genre or a playlist) holding the given songs. */
	public static long addList(Context ctx, Uri lists, String name, long... songs) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		String id = ctx.getContentResolver().insert(lists, v).getLastPathSegment();
		for (long song : songs) {
			v = new ContentValues();
			v.put("audio_id", song);
			ctx.getContentResolver().insert(Uri.withAppendedPath(lists, id + "/members"), v);
		}
		return Long.parseLong(id);
	}

	/**
	 * A few songs longer than a minute, one whose GBK title the media store holds read as Latin-1,
	 * one short clip, and a genre and a playlist.
	 */
	public static void seed(Context ctx) throws Exception {
		String gbkTitle = new String("月亮代表我的心".getBytes(Charset.forName("GBK")), Charset.forName("ISO-8859-1"));
		long a = addSong(ctx, "Morning Light", "Anna Reed", "Open Sky", 185);
		long b = addSong(ctx, "Open Sky", "Anna Reed", "Open Sky", 201);
		long c = addSong(ctx, "Night Drive", "Kenji Mori", "Tokyo Lines", 215);
		long d = addSong(ctx, "Moon", "Teresa", "Light Exquisite Feeling", 240);
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.TITLE, gbkTitle);
		ctx.getContentResolver().update(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + d), v, null, null);
		addSong(ctx, "Clip", "Anna Reed", "Open Sky", 30);
		addList(ctx, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, "Pop", a, b, d);
		addList(ctx, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "Drive", c, a);
	}
}
