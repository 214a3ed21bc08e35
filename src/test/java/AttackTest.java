/*
 * Drives one attack through key presses on the running game. The archer in slot 4 is placed beside
 * enemies, the command row appears, right moves the target scan from one enemy to the other, and
 * select deals 40 damage. The first half checks the damage, the acted flag, the effect order and a
 * level-up from experience 16 to 20. The second half sets maximum life and experience high and
 * checks two things: a target left at 10 life is removed, and a single attack raises only one
 * level.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J10: 攻击 from a unit next to an enemy; damage, experience and level-up, removal at 0 life. */
public class AttackTest {

	@Test
	public void attackHitsLevelsUpAndRemoves() {
		GameCanvas c = Phone.battle();
		Phone.hold();
		Phone.place(8, 24, 10);
		c.units[4][19] = 16;
		c.screenState = 2;
		Phone.step(Phone.DOWN);
		assertEquals("the archer at (24, 8)", 4, c.selectedUnit);
		Phone.press(Phone.SELECT);
		assertEquals("an enemy is next to it: the command row", 1, c.menuStep);
		assertEquals(1, c.actionType);
		Phone.press(Phone.SELECT);
		assertEquals(4, c.battlePhase);
		Phone.until(() -> c.menuStep == 0);
		int first = c.targetMarks[c.scanIndex][4];
		Phone.press(Phone.RIGHT);
		Phone.until(() -> c.menuStep == 0);
		int picked = c.targetMarks[c.scanIndex][4];
		// The two targets' slots sum to 14, so pressing right moved the scan to the other enemy
		// rather than leaving it on the first.
		assertEquals("the two enemies in reach", 14, first + picked);
		int life = c.units[picked][11];
		Phone.press(Phone.SELECT);
		assertEquals(life - 40, c.units[picked][11]);
		// The first target still has the full life of its type from unitStats, so only the picked
		// enemy was hit.
		assertEquals(GameCanvas.unitStats[c.units[first][1]][0], c.units[first][11]);
		assertEquals(1, c.units[4][9]);
		assertEquals("explosion first", 0, c.effects[0][1]);
		Phone.until(() -> c.effects[0][1] == 10);
		assertEquals("then the damage", -40, c.effects[0][4]);
		// 16 + 40 / 10 reaches the 20 that level 2 needs
		assertEquals(20, c.units[4][19]);
		assertEquals(2, c.units[4][18]);
		assertEquals(210, c.units[4][12]);
		assertEquals("life stays", 200, c.units[4][11]);
		assertEquals(42, c.units[4][15]);
		assertEquals(4, c.units[4][16]);

		Phone.hold();
		Phone.place(8, 40, 20);
		Phone.place(6, 40, 22);
		Phone.place(5, 20, 8);
		// Slot 5 gets 10 life, less than the 40 damage, so this attack removes it; maximum life
		// 900 and experience 1000 test the limits of the level-up.
		c.units[5][11] = 10;
		c.units[4][9] = 0;
		c.units[4][12] = 900;
		c.units[4][19] = 1000;
		c.screenState = 2;
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		Phone.until(() -> c.menuStep == 0);
		Phone.press(Phone.SELECT);
		// Two frames give the frame loop time to drop the unit at 0 life and recount liveUnits.
		Phone.frames(2);
		assertEquals("removed", 0, c.units[5][0]);
		assertEquals(3, c.liveUnits);
		assertEquals("one level a call", 3, c.units[4][18]);
		assertEquals("no more life from 900 up", 900, c.units[4][12]);
	}
}
