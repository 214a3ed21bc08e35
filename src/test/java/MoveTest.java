/*
 * Walks unit 1 through a move. Select shows five move marks; diagonal steps land only on marked
 * cells not blocked in collisionMap, and select on the king's cell is refused. After the walk the
 * rest/item row appears with the sprite on the new cell. Right soft puts the unit back on (26, 7);
 * a second walk followed by select rests it, sets its acted flag and clears activeUnit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J9: select an own unit, step the cursor to a free marked cell, walk there, rest or go back. */
public class MoveTest {

	@Test
	public void moveRestAndPutBack() {
		GameCanvas c = Phone.battle();
		Phone.press(Phone.SELECT);
		assertEquals("picking a destination", 1, c.battlePhase);
		assertEquals(1, c.activeUnit);
		int marks = 0;
		for (short[] m : c.moveMarks)
			marks += m[0];
		assertEquals("the unit's cell and its four neighbours", 5, marks);

		Phone.step(Phone.RIGHT);
		assertEquals(28, c.mapCellX);
		assertEquals(8, c.mapCellY);
		Phone.press(Phone.SELECT);
		assertEquals("the king's cell is taken", 1, c.battlePhase);
		Phone.step(Phone.LEFT);
		assertEquals(26, c.mapCellX);
		assertEquals(7, c.mapCellY);

		// collisionMap is indexed by cell x then y, so this blocks exactly the cell the next up
		// step would reach.
		c.collisionMap[28][6] = 1;
		Phone.step(Phone.UP);
		assertEquals("a blocked cell stops the cursor", 26, c.mapCellX);
		assertEquals(7, c.mapCellY);
		c.collisionMap[28][6] = 0;
		Phone.step(Phone.UP);
		assertEquals(28, c.mapCellX);
		assertEquals(6, c.mapCellY);
		assertEquals(28 * 16 - c.cameraX, c.cursorX);
		assertEquals(6 * 16 - c.cameraY, c.cursorY);

		Phone.press(Phone.SELECT);
		Phone.until(() -> c.battlePhase == 3);
		assertEquals("rest / item row", 2, c.actionType);
		// The sprite x is (cell x − 2) × 16 − cameraX, the same formula Phone.place uses, so it
		// confirms the unit has moved to x 28.
		assertEquals((28 - 2) * 16 - c.cameraX, c.units[1][2]);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, c.battlePhase);
		assertEquals("back on its cell", (26 - 2) * 16 - c.cameraX, c.units[1][2]);
		assertEquals(26, c.units[1][7]);

		Phone.press(Phone.SELECT);
		Phone.until(() -> c.battlePhase == 3);
		Phone.press(Phone.SELECT);
		assertEquals(0, c.battlePhase);
		assertEquals(28, c.units[1][7]);
		assertEquals(6, c.units[1][8]);
		assertEquals("has acted", 1, c.units[1][9]);
		assertEquals(-1, c.activeUnit);
	}
}
