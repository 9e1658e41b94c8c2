/*
 * Drives the Status applet through AppletHost against an in-process HttpServer, then checks the
 * applet's label text and colours and the request URIs the server logged. Each test builds hosts
 * with host(), which points the code base at the server's ephemeral port. The server starts before
 * every test and stops after it, and each host's applet is stopped first. Work that finishes later
 * is checked by polling with waitFor, and requests() splits the shared log into status polls and
 * job starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Plays the page through AppletHost, and the mill's server with a server that records each request
// and answers the status lines that a test sets.
public class StatusTest {
	/**
	 * Ends in '?', so a status poll URI contains "?ProcessStatus?", and the server handler and
	 * requests() use that to tell it from a job start.
	 */
	static final String MILL = "/scripts/mill/SPSisapi.dll?";
	HttpServer m_server;
	/**
	 * Server threads add to it while the test thread reads and clears it, so it is synchronized;
	 * clearing lets a test count just one run's requests.
	 */
	List<String> m_requests = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Set by the test thread and read by the server's handler thread.
	 */
	volatile String m_statusReply = "";
	List<AppletHost> m_hosts = new ArrayList<>();

	@Before
	public void serve() throws Exception {
		// Port 0 takes any free port, and host() reads it back.
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", exchange -> {
			String csRequest = exchange.getRequestURI().normalize().toString();
			m_requests.add(csRequest);
			// A poll such as MILL + "ProcessStatus?User=ann&Status=0" gets the lines the test set,
			// and every other request gets "started\n".
			byte[] reply = (csRequest.contains("?ProcessStatus?") ? m_statusReply : "started\n").getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		m_server.start();
	}

	@After
	public void close() {
		for (AppletHost host : m_hosts) host.m_applet.stop();
		m_server.stop(0);
	}

	AppletHost host(String... params) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(params));
		// The code base goes first because AppletHost reads args[0] as that URL and the rest as
		// Name=Value params.
		args.add(0, "http://127.0.0.1:" + m_server.getAddress().getPort() + "/apps/status/");
		AppletHost host = new AppletHost(args.toArray(new String[0]));
		m_hosts.add(host);
		return host;
	}

	List<String> requests(boolean status) {
		// Streaming over a synchronized list does not take its lock, so the lock is held while
		// server threads may still be adding.
		synchronized (m_requests) {
			return m_requests.stream().filter(r -> r.contains("?ProcessStatus?") == status).collect(Collectors.toList());
		}
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Tries at most 200 times, 50 ms apart, about 10 seconds, and the final assert fails the
		// test on timeout.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void opensShowingStartingInTheGivenOrDefaultColours() throws Exception {
		Status applet = host("Background=102030", "Foreground=A0B0C0").m_applet;
		assertEquals("Starting...", applet.msg.getText());
		assertEquals(new Color(0x102030), applet.msg.getBackground());
		assertEquals(new Color(0xA0B0C0), applet.msg.getForeground());
		applet = host().m_applet;
		// With no Background or Foreground params, the label falls back to black on white.
		assertEquals(Color.WHITE, applet.msg.getBackground());
		assertEquals(Color.BLACK, applet.msg.getForeground());
	}

	@Test
	public void startsEachJobWithItsParametersOrErrsWithoutSending() throws Exception {
		AppletHost host = host("User=ann", "Site=main site", "Workfile=work 1");
		assertEquals("Success", host.call("StartProcessing"));
		assertEquals("Success", host.call("StartProcessingPledges"));
		assertEquals("Success", host.call("StartSelecting gifts dues fees cc bank 01/01/2026 01/31/2026 bob"));
		assertEquals("Success", host.call("GetPledges cc bank gifts dues pledges sustainer 01/01/2026 01/31/2026 bob"));
		// Form encoding turns "/" into %2F and a space, as in "work 1", into '+'.
		String csRange = "&Start=01%2F01%2F2026&Stop=01%2F31%2F2026&RunUser=bob";
		assertEquals(Arrays.asList(MILL + "ProcessBatch?User=ann&Tablename=work+1",
			MILL + "ProcessPledges?User=ann&Tablename=work+1",
			MILL + "SelectCC?User=ann&Type=main+site&Gifts=gifts&Dues=dues&Fees=fees&CC=cc&Bank=bank" + csRange,
			MILL + "SelectPledges?User=ann&Tablename=work+1&Gifts=gifts&Dues=dues&CC=cc&Bank=bank&Pledges=pledges&Sustainer=sustainer" + csRange),
			requests(false));
		m_requests.clear();
		host = host("User=ann");
		// Without Workfile or Site, the calls return an error and send nothing.
		assertTrue(((String) host.call("StartProcessing")).startsWith("Error: "));
		assertTrue(((String) host.call("StartSelecting a b c d e f g h")).startsWith("Error: "));
		assertEquals(Arrays.asList(), requests(false));
	}

	@Test
	public void statusLinesShowUntilOneEndsThePolling() throws Exception {
		AppletHost host = host("User=ann", "Workfile=work1");
		for (String csEnd : new String[] {"Complete", "Error: stopped", "Denied"}) {
			m_requests.clear();
			// The line after the end line must never show: after the 1200 ms sleep, the text must
			// still be the end line and only one poll may have been made.
			m_statusReply = "ProcessBatch work1: step 1 of 1\nProcessBatch " + csEnd + "\nnot read\n";
			host.call("StartProcessing");
			waitFor(() -> host.m_applet.msg.getText().equals("ProcessBatch " + csEnd));
			Thread.sleep(1200);
			assertEquals("ProcessBatch " + csEnd, host.m_applet.msg.getText());
			assertEquals(Arrays.asList(MILL + "ProcessStatus?User=ann&Status=0"), requests(true));
		}
	}

	@Test
	public void checkOffOpensTheExitPageOnceInMain() throws Exception {
		AppletHost host = host("User=ann", "ExitURL=done.html");
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// showDocument prints, so stdout is captured here and restored in finally, even if the
		// wait fails.
		System.setOut(new PrintStream(out, true));
		try {
			host.call("setCheckOff");
			waitFor(() -> host.m_applet.msg.getText().equals("Please Wait..."));
			Thread.sleep(5000);
		} finally {
			System.setOut(stdout);
		}
		String csShown = "showDocument " + host.m_codeBase + "done.html main";
		// Splitting on the quoted text with limit -1 gives two pieces only when it occurs exactly
		// once, and quoting keeps the URL's dots literal.
		assertEquals(2, out.toString().split(Pattern.quote(csShown), -1).length);
	}
}
