/*
 * Checks that Util.convertGBK turns GBK bytes misread as Latin-1 back into Chinese, while leaving
 * real Chinese, ASCII, accented Latin text and null unchanged.
 */
package com.telsatia.mpull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telsatia.mpull.utils.Util;

import org.junit.Test;

import java.nio.charset.Charset;

public class UtilTest {

	@Test
	public void convertGBKRestoresGbkReadAsLatin1AndKeepsOtherText() {
		String chinese = "月亮代表我的心";
		// Encodes as GBK and decodes as Latin-1, as a wrong charset would.
		String misread = new String(chinese.getBytes(Charset.forName("GBK")), Charset.forName("ISO-8859-1"));
		assertEquals(chinese, Util.convertGBK(misread));
		assertEquals(chinese, Util.convertGBK(chinese));
		assertEquals("Open Sky", Util.convertGBK("Open Sky"));
		assertEquals("Naïve Señor", Util.convertGBK("Naïve Señor"));
		assertNull(Util.convertGBK(null));
	}
}
