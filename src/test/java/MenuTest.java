/*
 * Drives the start-up page, title menu, settings, help and exit with key presses, and reads the
 * results back through the Emulator's reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/** The start-up page, the title menu, settings, help and exit, driven by keys. */
public class MenuTest {
	@After
	public void stop() throws Exception {
		Emulator.stop();
	}

	@Test
	public void startUpPageLeadsToTheTitleMenuWithoutAKey() throws Exception {
		Emulator.launch();
		// Shown at launch before any key; it reaches the title by its frame count alone.
		assertEquals(12, Emulator.screenState());
		Emulator.waitFor(() -> Emulator.screenState() == 5);
	}

	@Test
	public void settingsAreWrittenAndReadBackAfterARestart() throws Exception {
		Emulator.startFresh();
		// With no setting record yet, the defaults apply.
		assertArrayEquals(new byte[] {0, 0}, (byte[]) Emulator.getStatic("GameUtils", "recordData"));
		Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.KEY_5);
		assertEquals(8, Emulator.screenState());
		// Sound off, then difficulty twice to the right and once to the left.
		Emulator.keys(Emulator.KEY_5, Emulator.DOWN, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.LEFT);
		// The settings change in memory at once; saving waits for the right soft key.
		assertArrayEquals(new byte[] {1, 2}, (byte[]) Emulator.getStatic("GameUtils", "recordData"));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(5, Emulator.screenState());
		Emulator.stop();
		// The restart reads the record saved when the settings were left.
		Emulator.restart();
		assertArrayEquals(new byte[] {1, 2}, (byte[]) Emulator.getStatic("GameUtils", "recordData"));
	}

	@Test
	public void helpPagesTurnBothWays() throws Exception {
		Emulator.startFresh();
		Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.KEY_5);
		assertEquals(11, Emulator.screenState());
		// setScreen resets the page to 0.
		assertEquals((byte) 0, Emulator.get("menuIndex"));
		Emulator.key(Emulator.RIGHT);
		assertEquals((byte) 1, Emulator.get("menuIndex"));
		// LEFT goes from 1 to 0, then 0 wraps to 3.
		Emulator.keys(Emulator.LEFT, Emulator.LEFT);
		assertEquals((byte) 3, Emulator.get("menuIndex"));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(5, Emulator.screenState());
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		Emulator.startFresh();
		// UP from row 0 wraps to exit; the left soft key confirms like 5.
		Emulator.keys(Emulator.UP, Emulator.LEFT_SOFT);
		Emulator.waitFor(() -> !Emulator.midlet().getClass().getName().equals("GameMIDlet"));
		// stopGame cleared the thread reference, which ends the frame loop.
		assertNull(Emulator.get("frameThread"));
		assertFalse(Emulator.display().getCurrent() == Emulator.screen);
	}
}
