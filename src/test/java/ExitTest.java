import static org.junit.Assert.*;

import org.junit.Test;

/** J6: 退出游戏 stops the frame loop and destroys the MIDlet. */
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() {
		GameCanvas c = Phone.menu();
		Phone.press(Phone.UP);
		Phone.press(Phone.SELECT);
		Phone.until(() -> Empire.instance == null);
		assertFalse(GameCanvas.running);
	}
}
