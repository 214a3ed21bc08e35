import static org.junit.Assert.*;

import org.junit.Test;

/** J13: right soft on a unit shows its figures; right soft returns. */
public class InfoTest {

	@Test
	public void rightSoftShowsTheUnit() {
		GameCanvas c = Phone.battle();
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(8, c.subState);
		assertEquals(1, c.selectedUnit);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, c.subState);

		Phone.press(Phone.SELECT);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("while a command is under way it cancels", 0, c.subState);
		assertEquals(0, c.battlePhase);
	}
}
