/*
 * Sets out from chapter 0's scene. It checks that the prologue scrolls upward with the battle
 * images loaded and the scene image released, then skips it with right soft. In stage 0's battle
 * it checks the map size, the cursor on unit 1, the nine placed units at full life, liveUnits, the
 * king flag and the starting item counts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J8: 出征 loads the battle images, scrolls the prologue and sets up the stage's battle. */
public class SetOutTest {

	@Test
	public void setOutReachesTheBattleOfStageZero() {
		GameCanvas c = Phone.scene();
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		assertEquals("prologue", 5, c.screenState);
		assertNotNull(c.fontImage);
		assertNotNull(c.unitImages[16]);
		assertNull("scene images dropped", c.sceneImage);
		int y = c.prologueY;
		Phone.frames(3);
		assertTrue("it scrolls", c.prologueY < y);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.until(() -> c.screenState == 2 && c.subState == 0);

		assertEquals(56, c.mapWidth);
		assertEquals(32, c.mapHeight);
		assertEquals(26, c.mapCellX);
		assertEquals(7, c.mapCellY);
		assertEquals(96, c.cursorX);
		assertEquals(112, c.cursorY);
		assertEquals("the unit on the cursor", 1, c.selectedUnit);
		// Each row gives u[1], u[7], u[8] and u[10]: type, cell x, cell y, and a column that is 0
		// for the first five slots and 1 for the other four.
		int[][] placed = { { 0, 28, 8, 0 }, { 1, 26, 7, 0 }, { 2, 26, 9, 0 }, { 2, 22, 9, 0 },
				{ 3, 24, 8, 0 }, { 2, 30, 11, 1 }, { 4, 28, 10, 1 }, { 3, 32, 10, 1 }, { 3, 26, 15, 1 } };
		for (int i = 0; i < placed.length; i++) {
			short[] u = c.units[i];
			assertArrayEquals(placed[i], new int[] { u[1], u[7], u[8], u[10] });
			assertEquals(1, u[0]);
			assertEquals(GameCanvas.unitStats[u[1]][0], u[11]);
		}
		assertEquals(0, c.units[9][0]);
		assertEquals(4, c.liveUnits);
		assertEquals(1, c.units[0][17]);
		assertArrayEquals(new short[] { 2, 1, 1 }, java.util.Arrays.copyOf(c.itemCounts, 3));
	}
}
