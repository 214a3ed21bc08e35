/*
 * Tests the main menu and its text pages on one game started once for the class. Because the tests
 * share it, each one first holds the frame loop and sets menuCursor, subState and screenState
 * itself. The cursor wraps over five items, and select, the five key and left soft each open the
 * highlighted item. On the help and about pages, down and up change textPage, which stops at the
 * last page, and right soft returns with textPage reset to 0.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J2 main menu, J5 help and about pages. */
public class MenuTest {

	static GameCanvas c;

	@BeforeClass
	public static void boot() {
		c = Phone.menu();
	}

	@Test
	public void highlightMovesAndWraps() {
		Phone.hold();
		c.menuCursor = 0;
		c.screenState = 1;
		Phone.press(Phone.UP);
		assertEquals("up from the first item reaches the fifth", 4, c.menuCursor);
		Phone.press(Phone.DOWN);
		assertEquals(0, c.menuCursor);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(2, c.menuCursor);
		Phone.press(Phone.FIVE);
		assertEquals("the item under the highlight opens", 3, c.subState);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("a soft key opens it too", 3, c.subState);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, c.subState);
	}

	@Test
	public void helpAndAboutArePagedText() {
		Phone.hold();
		c.menuCursor = 2;
		c.subState = 0;
		c.screenState = 1;
		Phone.press(Phone.SELECT);
		assertEquals(3, c.subState);
		assertEquals(0, c.textPage);
		Phone.press(Phone.DOWN);
		assertEquals(1, c.textPage);
		Phone.press(Phone.UP);
		assertEquals(0, c.textPage);
		Phone.press(Phone.FIVE);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(2, c.textPage);
		for (int i = 0; i < 3; i++)
			Phone.press(Phone.DOWN);
		// Two extra frames let any paging still queued run before the last page is checked.
		Phone.frames(2);
		assertEquals("paging past the end keeps the last page", 2, c.textPage);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, c.subState);
		assertEquals(0, c.textPage);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals("about", 4, c.subState);
		Phone.press(Phone.DOWN);
		assertEquals(1, c.textPage);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, c.subState);
	}
}
