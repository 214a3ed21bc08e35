/*
 * Calls GameCanvas methods directly on the canvas of a running MIDlet. It checks five things:
 * saving progress overwrites record 1 and reads back; rectsOverlap treats rectangles that only
 * touch as separate; recolorPng and recolorPngPixels rewrite palette entries and keep the PLTE
 * chunk's CRC valid; a PNG without a palette is left unchanged; and music calls on a missing
 * resource throw nothing. The static helpers build a small indexed PNG in memory for the palette
 * tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** J19: the public calls of GameCanvas, on the canvas the running MIDlet shows. */
public class PublicCallsTest {

	static GameCanvas c;

	@BeforeClass
	public static void boot() {
		c = Phone.start();
	}

	@Test
	public void progressRoundTripsThroughRecordOne() throws Exception {
		// Phone starts the host with an in-memory record store, so no record from an earlier run
		// is there.
		assertEquals("no record yet", 0, c.loadProgress());
		c.chapterIndex = 5;
		c.stage = 5;
		c.saveProgress();
		c.chapterIndex = 6;
		c.saveProgress();
		RecordStore rs = RecordStore.openRecordStore("kwing_promise", false);
		assertEquals("record 1 is overwritten, not added to", 1, rs.getNumRecords());
		rs.closeRecordStore();
		c.chapterIndex = 0;
		c.stage = 0;
		// loadProgress returns 1 once the record is found and sets chapter 6 and stage 5 from the
		// second save, not the first.
		assertEquals(1, c.loadProgress());
		assertEquals(6, c.chapterIndex);
		assertEquals(5, c.stage);
	}

	@Test
	public void rectanglesAreHalfOpen() {
		// Arguments are x, y, width and height of two rectangles; 0..10 and a rectangle starting
		// at 10 share only an edge, while 9..11 crosses into 0..10.
		assertFalse(GameCanvas.rectsOverlap(0, 0, 10, 10, 10, 0, 10, 10));
		assertFalse(GameCanvas.rectsOverlap(0, 0, 10, 10, 0, 10, 10, 10));
		assertFalse(GameCanvas.rectsOverlap(10, 0, 10, 10, 0, 0, 10, 10));
		assertTrue(GameCanvas.rectsOverlap(0, 0, 10, 10, 9, 9, 2, 2));
	}

	@Test
	public void recolorRewritesPaletteAndItsCrc() {
		byte[] png = palettePng(0x203040, 0xA0B0C0);
		c.recolorPng(png, 0x203040, 0x123456);
		// indexOf gives the offset of the chunk type, so the palette data starts 4 bytes later,
		// and the CRC follows 10 bytes after the type: 4 for the type and 6 for two RGB entries.
		int plte = indexOf(png, "PLTE");
		assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, (byte) 0xA0, (byte) 0xB0, (byte) 0xC0 },
				Arrays.copyOfRange(png, plte + 4, plte + 10));
		CRC32 crc = new CRC32();
		// The PNG CRC covers the chunk type and its data, here 4 + 6 bytes from the type's offset.
		crc.update(png, plte, 10);
		// readInt returns a signed int, so masking with 0xFFFFFFFFL makes it comparable to CRC32's
		// unsigned long value.
		assertEquals(crc.getValue(), readInt(png, plte + 10) & 0xFFFFFFFFL);
		// Decoding the rewritten bytes shows the file is still a valid PNG of width 4.
		assertEquals(4, Image.createImage(png, 0, png.length).getWidth());

		// pairs apply in order, each to the colour the last one left
		c.recolorPngPixels(png, new int[] { 0x123456, 0xA0B0C0, 0x654321 },
				new int[] { 0x654321, 0x010203, 0x777777 });
		// 0x123456 became 0x654321 and then 0x777777 through the first and third pairs, and
		// 0xA0B0C0 became 0x010203 through the second.
		assertArrayEquals(new byte[] { 0x77, 0x77, 0x77, 1, 2, 3 },
				Arrays.copyOfRange(png, plte + 4, plte + 10));
		assertNotNull(Image.createImage(png, 0, png.length));
	}

	@Test
	public void recolorLeavesPngWithoutPaletteAlone() throws Exception {
		InputStream in = getClass().getResourceAsStream("/title.png");
		// available() is taken as the resource's length, which the next assertion checks against
		// the bytes actually read.
		byte[] png = new byte[in.available()];
		assertEquals(png.length, in.read(png));
		byte[] before = png.clone();
		c.recolorPng(png, 0x402010, 0xFFFFFF);
		assertArrayEquals(before, png);
	}

	@Test
	public void musicLoopsAndFailuresAreSwallowed() throws Exception {
		c.loadMusic("/tune.mid");
		Player p = c.musicPlayer;
		assertEquals(Player.PREFETCHED, p.getState());
		c.playMusic();
		c.stopMusic();
		// A missing resource must not make loadMusic, playMusic or stopMusic throw, or the test
		// fails.
		c.loadMusic("/none.mid");
		c.playMusic();
		c.stopMusic();
	}

	/**
	 * Builds a 4 × 2 PNG with bit depth 8 and colour type 3, the indexed type, whose palette holds
	 * the two given colours.
	 */
	static byte[] palettePng(int first, int second) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
			chunk(out, "IHDR", new byte[] { 0, 0, 0, 4, 0, 0, 0, 2, 8, 3, 0, 0, 0 });
			chunk(out, "PLTE", new byte[] { (byte) (first >> 16), (byte) (first >> 8), (byte) first,
					(byte) (second >> 16), (byte) (second >> 8), (byte) second });
			Deflater d = new Deflater();
			// Each of the 2 rows is a filter byte 0 followed by 4 palette indexes of 0 or 1, 10
			// bytes in all.
			d.setInput(new byte[] { 0, 0, 1, 0, 1, 0, 1, 1, 0, 1 });
			d.finish();
			byte[] z = new byte[64];
			// deflate returns the count of bytes written, so copyOf keeps only the compressed data
			// for the IDAT chunk.
			chunk(out, "IDAT", Arrays.copyOf(z, d.deflate(z)));
			chunk(out, "IEND", new byte[0]);
			return b.toByteArray();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes one PNG chunk as length, type, data and a CRC-32 over type and data, as the PNG
	 * format lays it out.
	 */
	static void chunk(DataOutputStream out, String type, byte[] data) throws java.io.IOException {
		out.writeInt(data.length);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	static int indexOf(byte[] a, String s) {
		// Scans from offset 0 with no bound, so s must occur in a.
		for (int i = 0;; i++)
			if (new String(a, i, 4).equals(s))
				return i;
	}

	static int readInt(byte[] a, int i) {
		// Reads a big-endian 32-bit int; masking each byte with 255 stops its sign from spreading
		// into the higher bits.
		return (a[i] & 255) << 24 | (a[i + 1] & 255) << 16 | (a[i + 2] & 255) << 8 | a[i + 3] & 255;
	}
}
