import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet Empire in MicroEmulator's Headless host inside the test JVM,
 * as the phone does, and presses keys on the GameCanvas it shows.
 */
class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, FIVE = 53;

	static GameCanvas c;

	static GameCanvas start() {
		new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader",
				"system", "Empire" })).start();
		// Display.getDisplay makes the MIDlet's display on its first call: leave that to startApp
		until(() -> Empire.instance != null
				&& MIDletBridge.getMIDletAccess(Empire.instance).getDisplayAccess() != null
				&& Display.getDisplay(Empire.instance).getCurrent() instanceof GameCanvas);
		c = (GameCanvas) Display.getDisplay(Empire.instance).getCurrent();
		return c;
	}

	/** Starts the game with the logos cut short and leaves it on the main menu. */
	static GameCanvas menu() {
		start().splashStartTime = 0;
		until(() -> c.screenState == 1 && c.subState == -1);
		press(SELECT);
		until(() -> c.subState == 0);
		return c;
	}

	/** New game from the main menu: the scene of chapter 0. */
	static GameCanvas scene() {
		menu();
		press(SELECT);
		until(() -> c.screenState == 2 && c.subState == -1);
		return c;
	}

	/** Sets out from the scene, skips the prologue and waits for the battle of the stage. */
	static GameCanvas setOut() {
		press(SELECT);
		press(SELECT);
		until(() -> c.screenState == 5);
		press(SOFT_RIGHT);
		until(() -> c.screenState == 2 && c.subState == 0);
		frames(2);
		return c;
	}

	/** A new game's battle of stage 0. */
	static GameCanvas battle() {
		scene();
		return setOut();
	}

	/** The host's side of the display: key events queued there reach the canvas between frames. */
	static DisplayAccess host() {
		return MIDletBridge.getMIDletAccess(Empire.instance).getDisplayAccess();
	}

	/** Holds a key for about two frames, as a user does, then waits for a frame. */
	static void press(int key) {
		host().keyPressed(key);
		sleep(160);
		host().keyReleased(key);
		frames(1);
	}

	/** An incoming call: hideNotify, run between frames as the host runs it. */
	static void interrupt() {
		Display.getDisplay(Empire.instance).callSerially(c::hideNotify);
		frames(1);
	}

	/** One diagonal cursor step on the battle map, four frames long. */
	static void step(int key) {
		press(key);
		until(() -> c.repeatTimer == 0);
		frames(1);
	}

	static void frames(int n) {
		sleep(80L * n + 20);
	}

	/** Stops drawing (screenState 3 draws nothing) so a test can set fields between frames. */
	static void hold() {
		c.screenState = 3;
		frames(2);
	}

	/** Puts a unit on a map cell, with its sprite where addUnit would draw it. */
	static void place(int slot, int x, int y) {
		c.units[slot][7] = (short) x;
		c.units[slot][8] = (short) y;
		c.units[slot][2] = (short) ((x - 2) * 16 - c.cameraX);
		c.units[slot][3] = (short) ((y - 1) * 16 - c.cameraY);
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
