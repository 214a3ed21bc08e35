/*
 * Checks how a chapter ends. Units at 0 or negative life leave on the next frames. Killing the
 * last enemy leads to subState 6, and once fadeY passes 208, select loads the next chapter's
 * scene. From chapter 7 the same step opens screenState 6 instead, and right soft from there
 * returns to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J16: the last enemy dies, the story of the chapter, the next chapter; after chapter 7 游戏胜利. */
public class ChapterTest {

	@Test
	public void lastEnemyEndsTheChapter() {
		GameCanvas c = Phone.battle();
		Phone.hold();
		c.units[5][11] = 0;
		// Negative life counts as dead just as 0 does, so slot 7 leaves together with slots 5 and
		// 8.
		c.units[7][11] = -5;
		c.units[8][11] = 0;
		Phone.place(6, 24, 10);
		c.units[6][11] = 40;
		c.screenState = 2;
		Phone.frames(2);
		assertEquals("units at 0 life leave", 0, c.units[7][0]);
		assertEquals(1, c.liveUnits);
		assertEquals(0, c.subState);

		Phone.step(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		Phone.until(() -> c.menuStep == 0);
		Phone.press(Phone.SELECT);
		Phone.until(() -> c.subState == 6);
		assertEquals(0, c.units[6][0]);
		Phone.until(() -> c.fadeY > 208);
		Phone.press(Phone.SELECT);
		assertEquals("the next chapter's scene", -1, c.subState);
		assertEquals(1, c.chapterIndex);
		assertEquals(1, c.stage);
		Phone.setOut();
		assertEquals(7, c.liveUnits);
		assertEquals(42, c.units[5][7]);

		Phone.hold();
		c.chapterIndex = 7;
		c.fadeY = 0;
		c.subState = 6;
		c.screenState = 2;
		Phone.until(() -> c.fadeY > 208);
		Phone.press(Phone.SELECT);
		assertEquals("游戏胜利", 6, c.screenState);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, c.screenState);
		assertEquals(0, c.subState);
	}
}
