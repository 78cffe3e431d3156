import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator's Headless inside the test JVM, with its own MIDlet class loader
 * and file record stores under user.home, and presses keys through the display access. The game's
 * classes belong to that loader, so their fields are read by reflection.
 */
final class Emulator {
	static final int KEY_0 = 48, KEY_5 = 53, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** The game screen of the MIDlet started last. */
	static Object screen;

	static {
		// MicroEmulator keeps its file record stores under user.home; the tests keep theirs apart.
		System.setProperty("user.home", new File("target/home").getAbsolutePath());
	}

	/** Starts the game on empty records and leaves its start-up page for the title menu. */
	static void startFresh() throws Exception {
		deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
		restart();
	}

	/** Starts the game again on the records as they are and leaves its start-up page for the title menu. */
	static void restart() throws Exception {
		launch();
		key(KEY_0);
		waitFor(() -> screenState() == 5);
	}

	/** Starts the game as the host does and waits for its screen. */
	static void launch() throws Exception {
		Object old = screen;
		Headless.main(new String[] {"--rms", "file", "GameMIDlet"});
		waitFor(() -> display().getCurrent() != old && display().getCurrent().getClass().getName().equals("DragRaceScreen"));
		screen = display().getCurrent();
	}

	/** Ends the game as the host does, and its frame thread with it. */
	static void stop() throws Exception {
		if (screen != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDlet")) {
			MIDletBridge.getMIDletAccess().destroyApp(true);
		}
		if (screen != null) screen.getClass().getMethod("stopGame").invoke(screen);
	}

	static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, leaving time for the frames that read it. */
	static void key(int code) throws InterruptedException {
		display().keyPressed(code);
		Thread.sleep(200);
		display().keyReleased(code);
		Thread.sleep(60);
	}

	static void keys(int... codes) throws InterruptedException {
		for (int code : codes) key(code);
	}

	static int screenState() {
		return ((Number) get("screenState")).intValue();
	}

	static Object get(String name) {
		try {
			return field(screen.getClass(), name).get(screen);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value) throws ReflectiveOperationException {
		field(screen.getClass(), name).set(screen, value);
	}

	/** A static field of one of the game's classes, as its MIDlet class loader holds it. */
	static Object getStatic(String className, String name) throws ReflectiveOperationException {
		return field(gameClass(className), name).get(null);
	}

	static Object callStatic(String className, String name, Class<?>[] types, Object... args) throws Exception {
		Method method = gameClass(className).getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	static Class<?> gameClass(String name) throws ClassNotFoundException {
		return Class.forName(name, true, screen.getClass().getClassLoader());
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to 30 seconds for the condition, failing the test if it never holds. */
	static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				if (condition.holds()) return;
			} catch (NullPointerException e) {
				// not there yet
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(5);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) deleteTree(child);
		file.delete();
	}
}
