/*
 * Starts one new game for the class from the main menu, after setting an item count and the
 * chapter so the first test can check that a new game resets them. It also checks that chapter 0's
 * scene shows three figures. The second test moves the scene cursor and opens a figure's dialog
 * with select. It pages that dialog while an interruption pauses and resumes it, then opens and
 * cancels the 出征 / 取消 bar and the pause menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J3 new game, J7 the scene: cursor, figure dialogs, the 出征 / 取消 bar, the pause menu. */
public class SceneTest {

	static GameCanvas c;

	@BeforeClass
	public static void boot() {
		c = Phone.menu();
		c.itemCounts[1] = 5;
		c.chapterIndex = 3;
		Phone.press(Phone.SELECT);
		Phone.until(() -> c.screenState == 2 && c.subState == -1);
	}

	@Test
	public void newGameOpensChapterZeroScene() {
		assertEquals(0, c.chapterIndex);
		assertEquals(0, c.stage);
		assertEquals("items cleared", 0, c.itemCounts[1]);
		for (int i = 0; i < 3; i++) {
			assertEquals(1, c.sceneFigures[i][0]);
			assertEquals(i, c.sceneFigures[i][1]);
		}
		assertEquals(0, c.sceneFigures[3][0]);
	}

	@Test
	public void cursorDialogsBarAndPause() {
		Phone.host().keyPressed(Phone.RIGHT);
		Phone.until(() -> c.cursorX > 96);
		Phone.host().keyReleased(Phone.RIGHT);
		Phone.frames(1);
		// However long the key was held, cursorX moves from 96 in whole 8-pixel steps, so the
		// distance is a multiple of 8.
		assertEquals("8 px a frame", 0, (c.cursorX - 96) % 8);

		// up to figure 1, the adviser at (80, 22)
		Phone.hold();
		c.cursorX = 88;
		c.screenState = 2;
		// The key is released as soon as cursorY reaches 32 or less, so the cursor stops on the
		// figure rather than passing it.
		Phone.host().keyPressed(Phone.UP);
		Phone.until(() -> c.cursorY <= 32);
		Phone.host().keyReleased(Phone.UP);
		Phone.press(Phone.SELECT);
		assertEquals("the chapter dialog opens", 3, c.subState);
		assertEquals(1, c.selectedUnitType);
		Phone.press(Phone.SELECT);
		assertEquals(1, c.dialogScroll);
		Phone.interrupt();
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("an interruption resumes the dialog", 3, c.subState);
		// The loop stops as soon as the dialog closes, so no extra select reaches the scene, and
		// at most three more pages are allowed.
		for (int i = 0; i < 3 && c.subState == 3; i++)
			Phone.press(Phone.SELECT);
		assertEquals("paged to its end it closes", -1, c.subState);
		assertEquals(0, c.dialogScroll);

		Phone.hold();
		c.cursorY = 150;
		c.screenState = 2;
		Phone.press(Phone.SELECT);
		assertEquals("away from the figures the bar opens", 0, c.menuSubIndex);
		Phone.press(Phone.RIGHT);
		assertEquals(1, c.menuSubIndex);
		Phone.press(Phone.SELECT);
		assertEquals("取消 closes it", -1, c.menuSubIndex);
		assertEquals(-1, c.subState);

		Phone.press(Phone.SOFT_LEFT);
		assertEquals("pause menu", 1, c.subState);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(-1, c.subState);
	}
}
