// Stands in for the mill's server, scripts/mill/SPSisapi.dll, which can't be had here: it remembers
// the job that each User started and streams that job's status lines, and charges nothing.
// java stubs/SPSisapi.java [PORT]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class SPSisapi {
	static Map<String, Map<String, String>> m_jobs = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int nPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
		server.createContext("/", SPSisapi::answer);
		// A thread a request: a status reply streams for seconds.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("SPSisapi stand-in on http://127.0.0.1:" + nPort + "/scripts/mill/SPSisapi.dll");
	}

	// The query is Action?Name=Value&...
	static void answer(HttpExchange exchange) throws IOException {
		String csQuery = exchange.getRequestURI().getRawQuery();
		if (!exchange.getRequestURI().getPath().endsWith("SPSisapi.dll") || csQuery == null) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		String[] parts = csQuery.split("\\?", 2);
		Map<String, String> job = new HashMap<>();
		job.put("Action", parts[0]);
		for (String csParam : parts.length > 1 ? parts[1].split("&") : new String[0]) {
			String[] nameValue = csParam.split("=", 2);
			job.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		String csUser = job.getOrDefault("User", "");
		exchange.sendResponseHeaders(200, 0);
		try (PrintStream out = new PrintStream(exchange.getResponseBody(), true, "UTF-8")) {
			if (csUser.isEmpty()) out.println("Denied");
			else if (parts[0].equals("ProcessStatus")) stream(out, csUser);
			else if (Arrays.asList("ProcessBatch", "ProcessPledges", "SelectCC", "SelectPledges").contains(parts[0])) {
				m_jobs.put(csUser, job);
				out.println(parts[0] + " started for " + csUser);
			} else out.println("Error: unknown action " + parts[0]);
		}
	}

	// Polling starts before the job's start request comes, so a missing job is waited for a while.
	static void stream(PrintStream out, String csUser) {
		for (int nWait = 0; !m_jobs.containsKey(csUser); nWait++) {
			if (nWait == 10) {
				out.println("Error: no job for " + csUser);
				return;
			}
			out.println("Waiting for the job of " + csUser);
			pause();
		}
		Map<String, String> job = m_jobs.get(csUser);
		String csAction = job.get("Action");
		String csName = csAction + " " + job.getOrDefault("Tablename", job.get("Type"));
		for (int nStep = 1; nStep <= 3; nStep++) {
			out.println(csName + ": step " + nStep + " of 3");
			pause();
		}
		out.println(csAction + " Complete");
		m_jobs.remove(csUser);
	}

	static void pause() {
		try { Thread.sleep(500); } catch (InterruptedException e) {}
	}
}
