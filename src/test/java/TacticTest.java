/*
 * Uses 策略 twice in one battle. The king, with 50 mana, casts 火攻 on the enemy in slot 6 and its
 * neighbours, which lose 40 life each until mana is gone, so the third is spared. Unit 1 then
 * casts 怪力 on the archer in slot 4 and its neighbours, adding 40 life up to each maximum until its
 * own mana runs out, and four ring effects start.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J11: 策略 skills: 火攻 hits enemies for 40 mana each, 怪力 gives own units 40 life. */
public class TacticTest {

	@Test
	public void skillsCostManaAndHealUpToMaximum() {
		GameCanvas c = Phone.battle();
		Phone.hold();
		Phone.place(5, 30, 9);
		Phone.place(8, 30, 11);
		c.units[0][13] = 50;
		c.screenState = 2;
		Phone.step(Phone.RIGHT);
		assertEquals("the king", 0, c.selectedUnit);
		Phone.press(Phone.SELECT);
		assertEquals("the row with 策略", 4, c.actionType);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		assertEquals(5, c.battlePhase);
		Phone.press(Phone.SELECT);
		assertEquals(6, c.battlePhase);
		assertEquals("first target", 6, c.targetMarks[c.scanIndex][4]);
		Phone.press(Phone.SELECT);
		// 火攻 hits the target and its neighbours while mana lasts: 50, 10, then 0
		assertEquals(250 - 40, c.units[6][11]);
		assertEquals(200 - 40, c.units[8][11]);
		assertEquals("no mana left for the third", 200, c.units[5][11]);
		assertEquals(0, c.units[0][13]);
		assertEquals(1, c.units[0][9]);

		Phone.hold();
		Phone.place(7, 24, 6);
		// Life below the maximum on slots 1 to 4 shows who is healed: 100 + 40 = 140, and 190
		// stops at 200.
		c.units[3][11] = 100;
		c.units[4][11] = 190;
		c.units[2][11] = 100;
		c.units[1][11] = 100;
		c.screenState = 2;
		Phone.step(Phone.LEFT);
		assertEquals(1, c.selectedUnit);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals("怪力 on the archer and its neighbours", 4, c.targetMarks[c.scanIndex][4]);
		Phone.press(Phone.SELECT);
		assertEquals(140, c.units[3][11]);
		assertEquals("up to the maximum", 200, c.units[4][11]);
		assertEquals(140, c.units[2][11]);
		assertEquals("mana ran out before the caster", 100, c.units[1][11]);
		assertEquals(0, c.units[1][13]);
		int rings = 0;
		for (short[] f : c.effects)
			rings += f[0] == 1 && f[1] == 5 ? 1 : 0;
		assertEquals(4, rings);
		// the rings end with ringTimer and free their slots
		Phone.until(() -> java.util.Arrays.stream(c.effects).noneMatch(f -> f[0] == 1));
	}
}
