/*
 * Part of the host's stand-ins: makes small MP3 files as the web stand-in serves and the start's
 * SD card holds them: silent MPEG-1 Layer III frames (32 kbit/s, 44.1 kHz, mono) under an ID3v2.4
 * tag that jaudiotagger writes.
 */
package com.telsatia.mpull.host;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;

import java.io.File;
import java.nio.file.Files;

public class Mp3 {

	private static final int FRAME_BYTES = 104;

	public static void write(File file, int seconds, String title, String artist, String album) throws Exception {
		file.getParentFile().mkdirs();
		int frames = seconds * 44100 / 1152 + 1;
		byte[] data = new byte[frames * FRAME_BYTES];
		for (int i = 0; i < data.length; i += FRAME_BYTES) {
			data[i] = (byte) 0xFF;
			data[i + 1] = (byte) 0xFB;
			data[i + 2] = (byte) 0x10;
			data[i + 3] = (byte) 0xC0;
		}
		Files.write(file.toPath(), data);
		AudioFile audio = AudioFileIO.read(file);
		Tag tag = new ID3v24Tag();
		tag.setField(FieldKey.TITLE, title);
		tag.setField(FieldKey.ARTIST, artist.isEmpty() ? "-" : artist);
		tag.setField(FieldKey.ALBUM, album);
		tag.setField(FieldKey.GENRE, "City Pop");
		audio.setTag(tag);
		audio.commit();
	}
}
