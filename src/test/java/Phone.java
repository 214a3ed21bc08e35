import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet Empire in MicroEmulator's Headless host inside the test JVM,
 * as the phone does, and presses keys on the GameCanvas it shows.
 */
class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7;

	static GameCanvas canvas;

	static GameCanvas start() {
		new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader",
				"system", "Empire" })).start();
		// running is set inside startApp, once the host has registered the MIDlet's display
		until(() -> GameCanvas.running && Empire.instance != null
				&& Display.getDisplay(Empire.instance).getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas) Display.getDisplay(Empire.instance).getCurrent();
		return canvas;
	}

	/** Starts the game with the logos cut short and leaves it on the main menu. */
	static GameCanvas menu() {
		start().splashStartTime = 0;
		until(() -> canvas.screenState == 1 && canvas.subState == -1);
		press(SELECT);
		return canvas;
	}

	/** Holds a key for three frames, as a user does. */
	static void press(int key) {
		canvas.keyPressed(key);
		sleep(240);
		canvas.keyReleased(key);
		sleep(100);
	}

	static void frames(int n) {
		sleep(80L * n + 20);
	}

	/** Stops drawing (screenState 3 draws nothing) so a test can set fields between frames. */
	static void hold() {
		canvas.screenState = 3;
		frames(2);
	}

	static void until(java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
