/*
 * Calls the MIDlet's lifecycle methods directly. After pauseApp another screen is shown, and
 * startApp must bring back the same GameCanvas. destroyApp and the static exit each clear
 * Empire.instance, so the test puts the instance back before calling exit.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** J18: pauseApp and startApp keep the same screen; destroy and exit end the MIDlet. */
public class LifecycleTest {

	@Test
	public void pauseResumeDestroy() {
		GameCanvas c = Phone.start();
		Empire m = Empire.instance;
		Display d = Display.getDisplay(m);
		m.pauseApp();
		Form form = new Form("elsewhere");
		d.setCurrent(form);
		Phone.until(() -> d.getCurrent() == form);
		m.startApp();
		Phone.until(() -> d.getCurrent() != form);
		assertSame("the same canvas, not a new one", c, d.getCurrent());
		m.destroyApp(true);
		assertNull(Empire.instance);

		Empire.instance = m;
		Empire.exit();
		assertNull(Empire.instance);
	}
}
