import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class urlCall {
	// Sends the GET request with caches off and hands back the response; failures go to the caller.
	public static InputStream doCall(Frame frame, String csURLString) throws IOException {
		URLConnection conn = new URL(csURLString).openConnection();
		conn.setUseCaches(false);
		return conn.getInputStream();
	}
}
