import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Races from the dialog to the result, driven by keys. The opponent's braking point is random, so
 * each race sets it: 395 lets her turn aside at the road end, 1000 makes her stop short.
 */
public class RaceTest {
	private static final Class<?>[] STORE = {boolean.class, byte[].class, String.class};

	@Before
	public void start() throws Exception {
		Emulator.startFresh();
		MapAndShopTest.newGameWithCar();
	}

	@After
	public void stop() throws Exception {
		Emulator.stop();
	}

	private static int intField(String name) {
		return ((Number) Emulator.get(name)).intValue();
	}

	private static Player racePlayer() throws ReflectiveOperationException {
		return (Player) Emulator.getStatic("BaseGameCanvas", "racePlayer");
	}

	private static byte[] savedGame() throws Exception {
		return (byte[]) Emulator.callStatic("GameUtils", "storeRecord", STORE, true, null, "backup");
	}

	/** Chooses the opponent under the cursor, pages her dialog and waits for the green light. */
	private static void raceFromTheMap(int opponentFinishY) throws Exception {
		Emulator.key(Emulator.KEY_5);
		while (Emulator.screenState() == 13) Emulator.key(Emulator.KEY_5);
		Emulator.waitFor(() -> Emulator.screenState() == 4);
		Emulator.set("rightFinishY", opponentFinishY);
		Emulator.waitFor(() -> ((Number) Emulator.get("raceState")).intValue() == 1);
	}

	/** Waits for the decision and for the first frame that shows it. */
	private static void waitForTheResult() throws Exception {
		Emulator.waitFor(() -> ((Number) Emulator.get("raceState")).intValue() == 2);
		Thread.sleep(250);
	}

	/**
	 * Holds 5 as the white stripe comes up until the race is decided. Braking from 70 pixels before
	 * the stripe's far edge (leftFinishY) to that edge turns the car aside in time; 50 leaves room
	 * for a frame or two of delay.
	 */
	private static void brakeAtTheStripe() throws Exception {
		Emulator.waitFor(() -> intField("leftCarY") - intField("leftFinishY") <= 50);
		Emulator.display().keyPressed(Emulator.KEY_5);
		waitForTheResult();
		Emulator.display().keyReleased(Emulator.KEY_5);
	}

	/** Pages the result dialog until the race screen is left. */
	private static void leaveTheResult() throws Exception {
		while (Emulator.screenState() == 4) Emulator.key(Emulator.KEY_5);
	}

	@Test
	public void aCrashWithLittleMoneyLosesTheCarAndEndsTheGame() throws Exception {
		raceFromTheMap(395);
		assertEquals(Player.STARTED, racePlayer().getState());
		waitForTheResult();
		assertEquals((byte) 0, Emulator.getStatic("GameUtils", "raceResult"));
		assertEquals(true, Emulator.get("playerCrashed"));
		assertEquals((byte) -1, MapAndShopTest.backupData()[0]);
		Emulator.waitFor(() -> racePlayer().getState() == Player.PREFETCHED);
		leaveTheResult();
		assertEquals(14, Emulator.screenState());
		assertNull(racePlayer());
		Emulator.key(Emulator.KEY_5);
		assertEquals(3, Emulator.screenState());
		assertArrayEquals(new byte[] {-1, 14, 0, 0, 0, 0}, savedGame());
	}

	@Test
	public void brakingAtTheStripeWinsMoneyAndABadge() throws Exception {
		raceFromTheMap(1000);
		brakeAtTheStripe();
		assertEquals((byte) 2, Emulator.getStatic("GameUtils", "raceResult"));
		// 4 + 2 thousand on stage 0 lands in the band 5..7: badge 2 and dialog 4.
		assertArrayEquals(new byte[] {0, 6, 2, 0, 0, 0}, MapAndShopTest.backupData());
		assertArrayEquals(MapAndShopTest.dialog(0, 4), (String[]) Emulator.get("lines"));
		leaveTheResult();
		assertEquals(5, Emulator.screenState());
		assertArrayEquals(new byte[] {0, 6, 2, 0, 0, 0}, savedGame());
	}

	@Test
	public void pauseAndResumeKeepTheRaceWhereItWas() throws Exception {
		raceFromTheMap(395);
		Emulator.waitFor(() -> intField("leftCarY") < 1300);
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(9, Emulator.screenState());
		int pausedY = intField("leftCarY");
		Thread.sleep(100);
		byte frameTick = (Byte) Emulator.getStatic("GameUtils", "frameTick");
		Thread.sleep(300);
		assertEquals(frameTick, Emulator.getStatic("GameUtils", "frameTick"));
		MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(300);
		assertNotEquals(frameTick, Emulator.getStatic("GameUtils", "frameTick"));
		assertEquals(pausedY, intField("leftCarY"));
		Emulator.key(Emulator.KEY_5);
		assertEquals(4, Emulator.screenState());
		assertEquals(1, intField("raceState"));
		// Still speeding up: the key that resumed does not brake.
		assertEquals(0, intField("leftPhase"));
		assertTrue(intField("leftCarY") < pausedY);
		Emulator.keys(Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.KEY_5);
		assertEquals(5, Emulator.screenState());
		assertEquals(false, Emulator.getStatic("BaseGameCanvas", "raceRunning"));
	}

	@Test
	public void winningTheLastStageOutrightShowsTheEndingOnce() throws Exception {
		byte[] backupData = MapAndShopTest.backupData();
		backupData[1] = 20;
		backupData[2] = 4;
		backupData[3] = 4;
		backupData[4] = 1;
		Emulator.set("levelUnlocked", new boolean[] {true, true, false});
		Emulator.keys(Emulator.RIGHT, Emulator.RIGHT);
		raceFromTheMap(1000);
		brakeAtTheStripe();
		assertEquals((byte) -1, backupData[5]);
		leaveTheResult();
		assertEquals(15, Emulator.screenState());
		assertEquals((byte) 1, savedGame()[5]);
		Emulator.key(Emulator.KEY_5);
		assertEquals(5, Emulator.screenState());
		Emulator.key(Emulator.DOWN);
		assertEquals(5, Emulator.screenState());
	}

	@Test
	public void soundOffAndDifficultyShapeTheRace() throws Exception {
		Emulator.keys(Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.DOWN, Emulator.KEY_5);
		// Sound off, hard difficulty, back to the title, continue to the map.
		Emulator.keys(Emulator.KEY_5, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.KEY_5);
		assertEquals(6, Emulator.screenState());
		raceFromTheMap(395);
		int offset = intField("randomOffset");
		assertTrue("offset " + offset, offset >= -60 && offset <= -10);
		Thread.sleep(500);
		assertNull(racePlayer());
	}
}
