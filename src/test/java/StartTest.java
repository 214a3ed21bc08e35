import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void logosThenTitleThenMenu() {
		GameCanvas c = Phone.start();
		long t0 = System.currentTimeMillis();
		assertEquals(0, c.screenState);
		Phone.until(() -> c.subState == 1);
		long t1 = System.currentTimeMillis() - t0;
		Phone.until(() -> c.screenState == 1 && c.subState == -1);
		long t2 = System.currentTimeMillis() - t0;
		System.out.println("t1=" + t1 + " t2=" + t2);
		Phone.press(Phone.DOWN);
		assertEquals(0, c.subState);
	}
}
