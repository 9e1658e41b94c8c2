// Stands in for the browser's Java plug-in, which can't be had here: it hands the Status applet the
// page's <param> tags, shows it in a window, calls init() and start(), and then calls the applet's
// public methods as the page's script would, one a line from standard input.
// java -cp target/classes AppletHost CODEBASE [Name=Value ...]
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppletHost implements AppletStub, AppletContext {
	URL m_codeBase;
	Map<String, String> m_params = new HashMap<>();
	Status m_applet = new Status();

	AppletHost(String[] args) throws MalformedURLException {
		m_codeBase = new URL(args[0]);
		for (String csParam : Arrays.copyOfRange(args, 1, args.length)) {
			String[] nameValue = csParam.split("=", 2);
			m_params.put(nameValue[0], nameValue[1]);
		}
		m_applet.setStub(this);
		Frame frame = new Frame("Status");
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { System.exit(0); }
		});
		frame.add(m_applet);
		frame.setSize(240, 90);
		m_applet.init();
		frame.setVisible(true);
		m_applet.start();
	}

	// A line is one public method of the applet and its String arguments, separated by spaces.
	Object call(String csLine) throws Exception {
		String[] words = csLine.trim().split(" +");
		Object[] args = Arrays.copyOfRange(words, 1, words.length);
		for (Method method : Status.class.getMethods())
			if (method.getName().equals(words[0]) && method.getParameterCount() == args.length)
				return method.invoke(m_applet, args);
		return "No such call: " + csLine;
	}

	public static void main(String[] args) throws Exception {
		AppletHost host = new AppletHost(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String csLine; (csLine = in.readLine()) != null; ) {
			Object result = host.call(csLine);
			if (result != null) System.out.println(result);
		}
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return m_codeBase; }
	public URL getCodeBase() { return m_codeBase; }
	public String getParameter(String csName) { return m_params.get(csName); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	// There is no browser to open the page in, so the page and its frame are printed.
	public void showDocument(URL url, String csTarget) { System.out.println("showDocument " + url + " " + csTarget); }

	// The applet reaches none of these.
	public void showDocument(URL url) {}
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return null; }
	public Applet getApplet(String csName) { return null; }
	public Enumeration<Applet> getApplets() { return null; }
	public void showStatus(String csStatus) {}
	public void setStream(String csKey, InputStream stream) {}
	public InputStream getStream(String csKey) { return null; }
	public Iterator<String> getStreamKeys() { return null; }
}
