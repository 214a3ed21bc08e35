/*
 * Exercises the pause menu from three places. From the scene, left soft opens it and the five key
 * returns to the scene. In battle with 策略 open, hideNotify pauses and right soft resumes with 策略
 * still open. The help page returns to the pause menu, or to the battle after another
 * interruption. Finally, with chapter and stage set to 2, the save-and-quit entry opens the main
 * menu and writes record 1.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J15: the pause menu from the scene, the battle and hideNotify; help; save and quit. */
public class PauseTest {

	@Test
	public void pauseResumeHelpSaveAndQuit() throws Exception {
		GameCanvas c = Phone.scene();
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(1, c.subState);
		Phone.press(Phone.FIVE);
		assertEquals("返回游戏 back to the scene", -1, c.subState);

		Phone.setOut();
		// the king walks next to an enemy and opens 策略
		for (int i = 0; i < 2; i++) {
			Phone.step(Phone.RIGHT);
			Phone.press(Phone.SELECT);
		}
		Phone.until(() -> c.battlePhase == 3);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		Phone.interrupt();
		assertEquals("an interruption pauses", 1, c.subState);
		Phone.interrupt();
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("and resumes the battle", 0, c.subState);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("策略 goes back to the command row of the move", 3, c.battlePhase);

		Phone.press(Phone.SOFT_LEFT);
		assertEquals(1, c.subState);
		Phone.press(Phone.UP);
		// Up from the first entry wraps to the third and down wraps back to the first, so the menu
		// has three entries.
		assertEquals(2, c.subMenuCursor);
		Phone.press(Phone.DOWN);
		assertEquals(0, c.subMenuCursor);
		Phone.press(Phone.UP);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("游戏帮助", 4, c.subState);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("back to the pause menu", 1, c.subState);
		Phone.press(Phone.SOFT_LEFT);
		Phone.interrupt();
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("an interruption of the help still resumes the battle", 0, c.subState);
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.UP);

		// Holding the loop lets chapter and stage be set to the values the saved record is then
		// checked against.
		Phone.hold();
		c.chapterIndex = 2;
		c.stage = 2;
		c.screenState = 2;
		Phone.press(Phone.UP);
		Phone.press(Phone.FIVE);
		assertEquals("保存退出 to the main menu", 1, c.screenState);
		assertEquals(0, c.subState);
		RecordStore rs = RecordStore.openRecordStore("kwing_promise", false);
		// The record is a leading 0 followed by chapter and stage, the same layout ContinueTest
		// writes by hand.
		assertArrayEquals(new byte[] { 0, 2, 2 }, rs.getRecord(1));
		rs.closeRecordStore();
	}
}
