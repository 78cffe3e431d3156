/*
 * Calls GameUtils through reflection on the class that the emulator's MIDlet loader holds. It
 * checks splitText on lengths that do and do not divide evenly, storeRecord across overwrites and
 * a null write, and the help texts against a direct decode of their resource files.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The GameUtils rules that the screens rest on, run inside the emulator that loads the class. */
public class GameUtilsTest {
	/**
	 * Parameter types for getDeclaredMethod, matching splitText and storeRecord.
	 */
	private static final Class<?>[] SPLIT = {String.class, int.class};
	private static final Class<?>[] STORE = {boolean.class, byte[].class, String.class};

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startFresh();
	}

	@AfterClass
	public static void stop() throws Exception {
		Emulator.stop();
	}

	@Test
	public void splitTextCutsFixedPiecesAndKeepsTheRest() throws Exception {
		assertArrayEquals(new String[] {"0123456789", "0123456789", "01234"},
				(String[]) Emulator.callStatic("GameUtils", "splitText", SPLIT, "0123456789012345678901234", 10));
		// An exact multiple gives no trailing empty piece: 20 chars yield two pieces of 10.
		assertArrayEquals(new String[] {"0123456789", "0123456789"},
				(String[]) Emulator.callStatic("GameUtils", "splitText", SPLIT, "01234567890123456789", 10));
	}

	@Test
	public void recordsAreOverwrittenAndReadBack() throws Exception {
		// startFresh removed the records, so reading an empty store gives null.
		assertNull(Emulator.callStatic("GameUtils", "storeRecord", STORE, true, null, "test"));
		Emulator.callStatic("GameUtils", "storeRecord", STORE, false, new byte[] {1, 2, 3}, "test");
		Emulator.callStatic("GameUtils", "storeRecord", STORE, false, new byte[] {4, 5}, "test");
		// A null write leaves the store as it was, so {4, 5} is still read back.
		Emulator.callStatic("GameUtils", "storeRecord", STORE, false, null, "test");
		assertArrayEquals(new byte[] {4, 5}, (byte[]) Emulator.callStatic("GameUtils", "storeRecord", STORE, true, null, "test"));
	}

	/** Each help file is UTF-16 with a byte-order mark and CR LF line ends, and fits the screen. */
	@Test
	public void helpTextsLoadLineByLine() throws Exception {
		String[][] helpTexts = (String[][]) Emulator.getStatic("GameUtils", "helpTexts");
		assertEquals(4, helpTexts.length);
		for (int page = 0; page < 4; page++) {
			byte[] data = read("/help" + page + ".txt");
			// The byte order mark is the first char, which loadTextLines skips.
			assertEquals((byte) 0xFE, data[0]);
			assertEquals((byte) 0xFF, data[1]);
			String text = new String(data, 2, data.length - 2, StandardCharsets.UTF_16BE);
			assertTrue(text.endsWith("\r\n"));
			// split drops the trailing empty piece, as loadTextLines drops the char after each CR.
			String[] lines = text.split("\r\n");
			assertArrayEquals(lines, helpTexts[page]);
			// Twelve rows drawn 16 pixels apart from y 4 stay within the 208-pixel height that
			// fillScreen clears; 40 is the row width loadTextLines holds.
			assertTrue(lines.length > 0 && lines.length <= 12);
			for (String line : lines) assertTrue(line, line.length() <= 40);
		}
	}

	private static byte[] read(String resource) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = GameUtilsTest.class.getResourceAsStream(resource)) {
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
