/*
 * Drives the menus with key presses through the Emulator and checks screenState, the map cursor,
 * the shop's sale and refusal, and the saved game. Expected dialog lines are built by the game's
 * own getDialog and splitText. Each test starts on empty records, so backupData begins null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** New game, continue, intro, map, the car shop and the opponents' dialogs, driven by keys. */
public class MapAndShopTest {
	@Before
	public void start() throws Exception {
		Emulator.startFresh();
	}

	@After
	public void stop() throws Exception {
		Emulator.stop();
	}

	static byte[] backupData() throws ReflectiveOperationException {
		return (byte[]) Emulator.getStatic("GameUtils", "backupData");
	}

	/**
	 * Same text and 10-char cut as the screens use, so the expectations follow the dialog table.
	 */
	static String[] dialog(int index, int line) throws Exception {
		Object text = Emulator.callStatic("GameUtils", "getDialog", new Class<?>[] {int.class, int.class}, index, line);
		return (String[]) Emulator.callStatic("GameUtils", "splitText", new Class<?>[] {String.class, int.class}, text, 10);
	}

	/** New game, through the intro to the map, then the cheapest car from the shop (14 - 10 leaves 4). */
	static void newGameWithCar() throws Exception {
		// 5 starts a new game and 0 leaves the intro. LEFT moves the map cursor from 0 to the shop
		// and 5 opens it. 5 buys car 0, 0 returns to the map, and RIGHT wraps the cursor back to
		// the first opponent.
		Emulator.keys(Emulator.KEY_5, Emulator.KEY_0, Emulator.LEFT, Emulator.KEY_5, Emulator.KEY_5, Emulator.KEY_0, Emulator.RIGHT);
		assertEquals(6, Emulator.screenState());
		assertArrayEquals(new byte[] {0, 4, 0, 0, 0, 0}, backupData());
	}

	@Test
	public void newGameReachesTheMapThroughTheIntro() throws Exception {
		Emulator.key(Emulator.KEY_5);
		assertEquals(3, Emulator.screenState());
		assertArrayEquals(new byte[] {-1, 14, 0, 0, 0, 0}, backupData());
		Emulator.key(Emulator.KEY_0);
		assertEquals(6, Emulator.screenState());
		// RIGHT goes from 0 to 1, DOWN to 2, UP back to 1.
		Emulator.keys(Emulator.RIGHT, Emulator.DOWN, Emulator.UP);
		assertEquals((byte) 1, Emulator.get("stage"));
		// 1 to 0, then 0 wraps to 3.
		Emulator.keys(Emulator.LEFT, Emulator.LEFT);
		assertEquals((byte) 3, Emulator.get("stage"));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(5, Emulator.screenState());
	}

	@Test
	public void anOpponentChosenWithNoCarOpensTheShop() throws Exception {
		// Opponent 0 chosen while slot 0 is still -1.
		Emulator.keys(Emulator.KEY_5, Emulator.KEY_0, Emulator.KEY_5);
		assertEquals(7, Emulator.screenState());
		assertArrayEquals(dialog(3, 1), (String[]) Emulator.get("lines"));
	}

	@Test
	public void theShopSellsOnlyWhatTheMoneyPays() throws Exception {
		Emulator.keys(Emulator.KEY_5, Emulator.KEY_0, Emulator.LEFT, Emulator.KEY_5);
		assertArrayEquals(dialog(4, 0), (String[]) Emulator.get("lines"));
		// Car 2 costs 14, exactly the money, leaving 0.
		Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.KEY_5);
		assertArrayEquals(dialog(4, 1), (String[]) Emulator.get("lines"));
		assertArrayEquals(new byte[] {2, 0, 0, 0, 0, 0}, backupData());
		// Car 3 costs 16; the refusal leaves the data as it was.
		Emulator.keys(Emulator.DOWN, Emulator.KEY_5);
		assertArrayEquals(dialog(4, 2), (String[]) Emulator.get("lines"));
		assertArrayEquals(new byte[] {2, 0, 0, 0, 0, 0}, backupData());
		Emulator.key(Emulator.KEY_0);
		assertEquals(6, Emulator.screenState());
	}

	@Test
	public void continueFindsTheSavedGameAfterARestart() throws Exception {
		// Continue with no saved game stays on the title.
		Emulator.keys(Emulator.DOWN, Emulator.KEY_5);
		assertEquals(5, Emulator.screenState());
		// Back to the new-game row.
		Emulator.key(Emulator.UP);
		newGameWithCar();
		Emulator.stop();
		// The shop purchase saved the game, so continue after a restart finds it.
		Emulator.restart();
		Emulator.keys(Emulator.DOWN, Emulator.KEY_5);
		assertEquals(6, Emulator.screenState());
		assertArrayEquals(new byte[] {0, 4, 0, 0, 0, 0}, backupData());
	}

	@Test
	public void theFirstOpponentsDialogPagesThroughItsRulesToTheRace() throws Exception {
		newGameWithCar();
		Emulator.key(Emulator.KEY_5);
		assertEquals(13, Emulator.screenState());
		// loadStage(0) filled all three badge slots.
		assertNotNull(((Object[]) Emulator.get("badgeImages"))[2]);
		assertArrayEquals(dialog(0, 0), (String[]) Emulator.get("lines"));
		Emulator.keys(Emulator.KEY_5, Emulator.KEY_5);
		assertArrayEquals(dialog(0, 1), (String[]) Emulator.get("lines"));
		while (Emulator.screenState() == 13) Emulator.key(Emulator.KEY_5);
		assertEquals(1, Emulator.screenState());
		Emulator.waitFor(() -> Emulator.screenState() == 4);
		assertEquals(true, Emulator.getStatic("BaseGameCanvas", "raceRunning"));
	}

	@Test
	public void aLockedStageRefusesAndTheRightSoftKeyReturnsToTheMap() throws Exception {
		newGameWithCar();
		Emulator.keys(Emulator.RIGHT, Emulator.KEY_5);
		assertArrayEquals(dialog(1, 0), (String[]) Emulator.get("lines"));
		for (int i = 0; i < 4; i++) Emulator.key(Emulator.KEY_5);
		assertArrayEquals(dialog(3, 0), (String[]) Emulator.get("lines"));
		Emulator.key(Emulator.KEY_5);
		assertEquals(13, Emulator.screenState());
		// The right soft key on screen 13 is handled in keyPressed and leads straight to the map.
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(6, Emulator.screenState());
	}
}
