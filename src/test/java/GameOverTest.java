/*
 * Ends the turn from an empty cell with the king at 30 life, so the enemy turn kills it and
 * screenState 4 shows. Right soft then saves chapter and stage 4 and opens the main menu. Continue
 * restores both values even after chapterIndex has been reset to 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J17: the king dies; 大王请重新来过, then right soft saves and continue resumes the chapter. */
public class GameOverTest {

	@Test
	public void kingDiesProgressIsSaved() {
		GameCanvas c = Phone.battle();
		Phone.hold();
		c.units[0][11] = 30;
		c.chapterIndex = 4;
		c.stage = 4;
		c.screenState = 2;
		Phone.step(Phone.UP);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		Phone.until(() -> c.screenState == 4);
		assertEquals(0, c.units[0][0]);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, c.screenState);
		assertEquals(0, c.subState);

		c.chapterIndex = 0;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.until(() -> c.screenState == 2 && c.subState == -1);
		assertEquals(4, c.chapterIndex);
		assertEquals(4, c.stage);
	}
}
