import static org.junit.Assert.*;

import org.junit.Test;

/** J14: the system menu; 胜利条件, and 结束回合 with the enemy's turn. */
public class EndTurnTest {

	@Test
	public void enemiesMoveNearTheKingAndHit() {
		GameCanvas c = Phone.battle();
		Phone.hold();
		c.units[1][9] = 1;
		// slot 8 at (26, 15) has no cell in its reach
		for (int[] d : new int[][] { { 24, 16 }, { 24, 14 }, { 28, 16 }, { 28, 14 } })
			c.terrainMap[d[0]][d[1]] = 0;
		c.screenState = 2;
		Phone.step(Phone.UP);
		Phone.press(Phone.SELECT);
		assertEquals("system menu on an empty cell", -1, c.menuStep);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals("胜利条件", 7, c.subState);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, c.subState);
		Phone.press(Phone.SELECT);
		assertEquals(0, c.menuSubIndex);
		Phone.press(Phone.SELECT);
		assertTrue(c.enemyTurn);
		assertEquals("own units are ready again", 0, c.units[1][9]);
		Phone.until(() -> c.curtainWidth >= 20);
		Phone.until(() -> !c.enemyTurn);

		// each enemy takes the free cell in its reach nearest the king in slot 0, or stays
		int[][] cells = { { 30, 9 }, { 28, 12 }, { 30, 11 }, { 26, 15 } };
		for (int i = 0; i < 4; i++)
			assertArrayEquals("slot " + (5 + i), cells[i],
					new int[] { c.units[5 + i][7], c.units[5 + i][8] });
		assertEquals("hit from (30, 9)", 300 - 30, c.units[0][11]);
		assertEquals("hit from (30, 11)", 200 - 40, c.units[2][11]);
		assertEquals(200, c.units[3][11]);
		assertEquals("the cursor is back", 28, c.mapCellX);
		assertEquals(6, c.mapCellY);
		assertEquals(28 * 16 - c.cameraX, c.cursorX);
	}
}
