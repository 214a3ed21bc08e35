import static org.junit.Assert.*;

import org.junit.Test;

/** J1: the host starts Empire; two 3-s logos, the title, and any key opens the main menu. */
public class StartTest {

	@Test
	public void logosThenTitleThenMenu() {
		GameCanvas c = Phone.start();
		long t0 = System.currentTimeMillis();
		assertEquals(0, c.screenState);
		assertEquals(0, c.subState);
		Phone.until(() -> c.subState == 1);
		long logo1 = System.currentTimeMillis() - t0;
		Phone.until(() -> c.screenState == 1 && c.subState == -1);
		long logo2 = System.currentTimeMillis() - t0 - logo1;
		assertTrue("logo1 " + logo1, logo1 > 2500 && logo1 < 3500);
		assertTrue("logo2 " + logo2, logo2 > 2700 && logo2 < 3500);
		Phone.frames(3);
		assertEquals(-1, c.subState);
		Phone.press(Phone.DOWN);
		assertEquals("any key opens the menu", 0, c.subState);
		assertEquals(0, c.menuCursor);
	}
}
