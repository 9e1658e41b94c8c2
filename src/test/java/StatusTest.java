import static org.junit.Assert.assertEquals;

import java.awt.Color;
import org.junit.Test;

public class StatusTest {
	static final String BASE = "http://127.0.0.1:9/apps/status/";

	@Test
	public void opensShowingStartingInTheGivenOrDefaultColours() throws Exception {
		Status applet = new AppletHost(new String[] {BASE, "Background=102030", "Foreground=A0B0C0"}).m_applet;
		assertEquals("Starting...", applet.msg.getText());
		assertEquals(new Color(0x102030), applet.msg.getBackground());
		assertEquals(new Color(0xA0B0C0), applet.msg.getForeground());
		applet = new AppletHost(new String[] {BASE}).m_applet;
		assertEquals(Color.WHITE, applet.msg.getBackground());
		assertEquals(Color.BLACK, applet.msg.getForeground());
	}
}
