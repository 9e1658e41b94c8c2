import java.applet.Applet;
import java.awt.Color;

public class BApplet extends Applet {
	// csColor is hex "RRGGBB", as the page's Background and Foreground params give it.
	public Color stringToColor(String csColor) {
		return new Color(Integer.parseInt(csColor, 16));
	}
}
