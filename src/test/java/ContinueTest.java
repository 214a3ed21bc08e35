/*
 * Writes a three-byte record by hand, then chooses continue from the main menu. It checks that
 * chapter and stage come from the record, that item counts are cleared, and that stage 3's battle
 * keys the king to slot 3. The second half sets stage 8 and goes through the pause menu and
 * continue to reach that stage's battle, where the terrain, object and collision maps are checked
 * cell by cell.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J4: continue reads chapter and stage from record 1 and reaches that stage's battle. */
public class ContinueTest {

	@Test
	public void continueReachesTheSavedStage() throws Exception {
		GameCanvas c = Phone.menu();
		RecordStore rs = RecordStore.openRecordStore("kwing_promise", true);
		// The last two bytes are read as chapter and stage, both 3 here, which the assertions
		// after the battle opens confirm.
		rs.addRecord(new byte[] { 0, 3, 3 }, 0, 3);
		rs.closeRecordStore();
		c.itemCounts[0] = 9;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.until(() -> c.screenState == 2 && c.subState == -1);
		assertEquals(3, c.chapterIndex);
		assertEquals(3, c.stage);
		assertEquals(0, c.itemCounts[0]);
		Phone.setOut();
		assertEquals("stage 3 keys the king in slot 3", 1, c.units[3][17]);
		assertEquals(22, c.units[3][7]);
		assertEquals("the two type-5 enemies leave on the first frame", 4, c.liveUnits);

		// a map with two runs: each marker copies the last triple read
		Phone.press(Phone.SOFT_LEFT);
		c.stage = 8;
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIVE);
		Phone.press(Phone.SELECT);
		Phone.until(() -> c.screenState == 2 && c.subState == -1);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		Phone.until(() -> c.screenState == 5);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.until(() -> c.screenState == 2 && c.subState == 6);
		assertEquals(1, c.terrainMap[0][0]);
		assertEquals(1, c.terrainMap[3][4]);
		assertEquals(-1, c.objectMap[3][4]);
		assertEquals(2, c.terrainMap[3][5]);
		assertEquals(1, c.collisionMap[3][5]);
		assertEquals(0, c.objectMap[55][31]);
	}
}
