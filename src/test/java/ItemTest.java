/*
 * Drives the inventory. Item is picked from unit 1's command row, right and left step itemCursor
 * over the slots that hold items, and left soft uses the item under the cursor. A use raises life
 * up to the maximum, lowers the count, marks the unit as acted and closes the inventory.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J12: 物品 opens the inventory; items heal up to the maximum and end the unit's action. */
public class ItemTest {

	@Test
	public void itemsHealAndCount() {
		GameCanvas c = Phone.battle();
		Phone.hold();
		c.units[1][11] = 150;
		c.screenState = 2;
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		Phone.until(() -> c.battlePhase == 3);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		assertEquals("inventory", 2, c.subState);
		assertEquals(0, c.itemCursor);
		// Right visits 1, 2 and then 0 again, so the cursor wraps after the last slot that holds
		// an item.
		int[] right = { 1, 2, 0 };
		for (int i : right) {
			Phone.press(Phone.RIGHT);
			assertEquals(i, c.itemCursor);
		}
		Phone.press(Phone.LEFT);
		assertEquals("left wraps past the empty slots", 2, c.itemCursor);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("right soft leaves", 0, c.subState);
		assertEquals(1, c.itemCounts[2]);

		Phone.press(Phone.SELECT);
		Phone.hold();
		c.itemCursor = 0;
		c.screenState = 2;
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("止血草 +30", 180, c.units[1][11]);
		assertEquals(1, c.itemCounts[0]);
		assertEquals(1, c.units[1][9]);
		assertEquals(0, c.subState);
		assertEquals(0, c.battlePhase);

		// the last: an empty slot, nothing to use
		int[][] uses = { { 0, 190, 200 }, { 1, 150, 200 }, { 2, 5, 200 }, { 2, 5, 5 } };
		// Each row is item slot, starting life and expected life; the first three uses spend the
		// last of each item and stop at the maximum of 200.
		for (int[] u : uses) {
			Phone.hold();
			c.activeUnit = 2;
			c.units[2][11] = (short) u[1];
			c.itemCursor = u[0];
			c.subState = 2;
			c.screenState = 2;
			Phone.press(Phone.SOFT_LEFT);
			assertEquals("item " + u[0], u[2], c.units[2][11]);
			assertEquals(0, c.itemCounts[u[0]]);
		}
	}
}
