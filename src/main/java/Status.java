/*
 * An applet that shows a one-line status label and starts server-side jobs through HTTP GET
 * requests made relative to its code base. Each public Start/Get method turns polling on with
 * setCheckOn, then sends its command and discards the response. While polling is on, the
 * background thread repaints every 500 ms, and each paint sends a status request whose response
 * lines fill the label. A response line containing Complete, Error or Denied, or the end of the
 * response, sets exit. Once exit is set, run waits four seconds and then sends the browser to the
 * exit URL. The three boolean flags are the state shared between paint on the AWT thread and run
 * on the polling thread.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class Status extends BApplet implements Runnable {
    private static final long serialVersionUID = -6202940355439810764L;
	/**
	 * Polling thread; run loops only while this still refers to it, so clearing it ends the loop
	 * at the next check.
	 */
	private Thread m_thread = null;
	private Frame frame = new Frame();
	/**
	 * Filled from applet parameters; csSite is sent as Type and csTable (from Workfile) as
	 * Tablename.
	 */
	String csUser = "", csSite = "", csForeground = "", csBackground = "", csExitURL = "", csTable = "";
	URL url;
	URLConnection gconn;
	Toolkit myTk;
	Dimension screenSize;
	Frame theParent;
	Label msg = new Label(""); 
	Thread t; int nLastSecond = 0, nI = 200;

	/**
	 * paint polls only while both checkStatus and enableCheckStatus are true; exit makes run
	 * navigate away.
	 */
	boolean checkStatus = true;
	boolean enableCheckStatus = false;
	boolean exit = false;
	

	/**
	 * getParams must come before addPosition, because addPosition colours the label from
	 * csBackground and csForeground.
	 */
	public void init() {
		setLayout(null);
		getParams();
		addPosition(msg, 5, 13, 220, 23);
		msg.setAlignment(Label.CENTER);
		msg.setText("Starting...");
	}

	/**
	 * A thread is created only when none is running, so repeated start calls do not stack pollers.
	 */
	public void start() {
		if (m_thread == null) {
			m_thread = new Thread(this);
			m_thread.start(); 
		}
	}

	/**
	 * Polling is driven indirectly: each repaint leads to paint, which sends one status request
	 * while the flags allow it.
	 */
	public void run() {
		while (m_thread == Thread.currentThread()) {
			try {
				repaint(); Thread.sleep(500);
 			} catch (InterruptedException e) { stop(); }
			if (exit && csExitURL != null) { // pause for a few seconds
				try{ Thread.sleep(4000); }catch(InterruptedException e){}
				// stop clears m_thread, so the while condition fails and the thread ends after a
				// single navigation.
				goURL(); stop();
			}
		}
	}

	/**
	 * Only drops the reference; the thread itself finishes when run next tests the loop condition.
	 */
	public void stop() {
		if (m_thread != null) m_thread = null;
	}

	public void setCheckOn() {
		enableCheckStatus = true;
		checkStatus = true;
		exit = false;
	}

	/**
	 * Turns polling off and sets exit, so run navigates to the exit URL after its pause.
	 */
	public void setCheckOff(){
		enableCheckStatus = false;
		checkStatus = false;
		exit = true;
	}
	
	/**
	 * Example: if a response line reads "Batch Complete", the label shows it, exit and checkStatus
	 * are set, and the method returns, leaving the remaining lines unread.
	 */
	public void paint(Graphics graphics) {
		if (checkStatus && enableCheckStatus) {
			BufferedReader in = null;
			try {
				String 	csURLString = getCodeBase().toString() + "../../scripts/mill/SPSisapi.dll?ProcessStatus?User=";
				csURLString += URLEncoder.encode(csUser, "UTF-8");
				csURLString += "&Status=0";

				String inputLine;
				// each pass reads the next line of the status response
				in = new BufferedReader(new InputStreamReader(urlCall.doCall(frame, csURLString)));
				while (true) {
					try {
						inputLine = in.readLine();
					} catch (IOException e) {
						System.out.println("Getting Response - Read Error: " + e.toString());
						// A read failure returns without touching the flags, so the next repaint
						// polls again.
						return;
					}
					if (inputLine == null) break;
					msg.setText(""); msg.setText(inputLine);
					if (inputLine.indexOf("Complete") > -1 || inputLine.indexOf("Error") > -1 || inputLine.indexOf("Denied") > -1) {
						exit = true; checkStatus = false;
					}
					try{ Thread.sleep(25);}catch(InterruptedException e2){}
					// The 25 ms sleep paces label updates when the response has several lines.
					Thread.yield(); if (inputLine == null || exit == true) return;
				}
				// Reaching the end of the response without a terminal word also ends polling and
				// triggers the exit.
				exit = true; checkStatus = false;
			} catch (Exception e) {
				System.out.println("Error: " + e.toString());
			} finally {
				try { if (in != null) in.close(); } catch (IOException e) {}
			}
		}
	}

	/**
	 * Only the colour parameters get defaults; a missing User or Workfile leaves its field null,
	 * and the request methods report the resulting encoding exception as an Error string.
	 */
	private void getParams() {
		csUser = getParameter("User");
		csSite = getParameter("Site");
		csExitURL = getParameter("ExitURL");
		csBackground = getParameter("Background");
		csForeground = getParameter("Foreground");
		csTable = getParameter("Workfile");
		if (csBackground == null) csBackground = "FFFFFF";
		if (csForeground == null) csForeground = "000000";
		setBackground(stringToColor(csBackground));
		setForeground(stringToColor(csForeground));
	}

	/**
	 * Polling is switched on before the request is sent, so the label starts tracking the batch.
	 * The response is closed unread. Returns "Success" or "Error: " plus the exception text,
	 * never throws.
	 */
	public String StartProcessing() {
		setCheckOn();
		myTk = Toolkit.getDefaultToolkit(); screenSize = myTk.getScreenSize();
		try {
			String 	csURLString = getCodeBase().toString() + "../../scripts/mill/SPSisapi.dll?ProcessBatch?User=";
					csURLString += URLEncoder.encode(csUser, "UTF-8");
					csURLString += "&Tablename=" + URLEncoder.encode(csTable, "UTF-8");
			BufferedReader in = new BufferedReader(new InputStreamReader(urlCall.doCall(frame, csURLString)));
			in.close();
			return "Success";
		} catch (Exception e) {
			System.out.println("Error: " + e.toString());
			return ("Error: " + e.toString());
		}
	}

	/**
	 * Same flow as StartProcessing, but it sends the ProcessPledges command.
	 */
	public String StartProcessingPledges() {
		setCheckOn();
		myTk = Toolkit.getDefaultToolkit(); screenSize = myTk.getScreenSize();
		try {
			String 	csURLString = getCodeBase().toString() + "../../scripts/mill/SPSisapi.dll?ProcessPledges?User=";
					csURLString += URLEncoder.encode(csUser, "UTF-8");
					csURLString += "&Tablename=" + URLEncoder.encode(csTable, "UTF-8");
			BufferedReader in = new BufferedReader(new InputStreamReader(urlCall.doCall(frame, csURLString)));
			in.close();
			return "Success";
		} catch (Exception e) {
			System.out.println("Error: " + e.toString());
			return ("Error: " + e.toString());
		}
	}
	

	/**
	 * Each argument is URL-encoded in a fixed order; for example, a csStart of "01/05 2020" is
	 * sent as "01%2F05+2020".
	 */
	public String StartSelecting(String csGifts, String csDues, String csFees, String cs3rdPartyCC, String cs3rdPartyBank, String csStart, String csStop, String csRunUser) {
		setCheckOn();
		myTk = Toolkit.getDefaultToolkit(); screenSize = myTk.getScreenSize();
		try {
			String 	csURLString = getCodeBase().toString() + "../../scripts/mill/SPSisapi.dll?SelectCC?User=";
					csURLString += URLEncoder.encode(csUser, "UTF-8");
					csURLString += "&Type=" + URLEncoder.encode(csSite, "UTF-8");
					csURLString += "&Gifts=" + URLEncoder.encode(csGifts, "UTF-8");
					csURLString += "&Dues=" + URLEncoder.encode(csDues, "UTF-8");
					csURLString += "&Fees=" + URLEncoder.encode(csFees, "UTF-8");
					csURLString += "&CC=" + URLEncoder.encode(cs3rdPartyCC, "UTF-8");
					csURLString += "&Bank=" + URLEncoder.encode(cs3rdPartyBank, "UTF-8");
					csURLString += "&Start=" + URLEncoder.encode(csStart, "UTF-8");
					csURLString += "&Stop=" + URLEncoder.encode(csStop, "UTF-8");
					csURLString += "&RunUser=" + URLEncoder.encode(csRunUser, "UTF-8");
			BufferedReader in = new BufferedReader(new InputStreamReader(urlCall.doCall(frame, csURLString)));
			in.close();
			return "Success";
		} catch (Exception e) {
			System.out.println("Error: " + e.toString());
			return ("Error: " + e.toString());
		}
	}
	
	/**
	 * Same pattern as StartSelecting, but it sends SelectPledges with Tablename and logs the full
	 * URL before sending.
	 */
	public String GetPledges(String csCC, String csBank, String csGifts, String csDues, String csPledges, String csSustainer, String csStart, String csStop, String csRunUser) {
		setCheckOn();
		myTk = Toolkit.getDefaultToolkit(); screenSize = myTk.getScreenSize();
		System.out.println("get pledges call");
		try {
			String 	csURLString = getCodeBase().toString() + "../../scripts/mill/SPSisapi.dll?SelectPledges?User=";
					csURLString += URLEncoder.encode(csUser, "UTF-8");
					csURLString += "&Tablename=" + URLEncoder.encode(csTable, "UTF-8");
					csURLString += "&Gifts=" + URLEncoder.encode(csGifts, "UTF-8");
					csURLString += "&Dues=" + URLEncoder.encode(csDues, "UTF-8");
					csURLString += "&CC=" + URLEncoder.encode(csCC, "UTF-8");
					csURLString += "&Bank=" + URLEncoder.encode(csBank, "UTF-8");
					csURLString += "&Pledges=" + URLEncoder.encode(csPledges, "UTF-8");
					csURLString += "&Sustainer=" + URLEncoder.encode(csSustainer, "UTF-8");
					csURLString += "&Start=" + URLEncoder.encode(csStart, "UTF-8");
					csURLString += "&Stop=" + URLEncoder.encode(csStop, "UTF-8");
					csURLString += "&RunUser=" + URLEncoder.encode(csRunUser, "UTF-8");
			System.out.println("GetPledges - URL: " + csURLString);
			BufferedReader in = new BufferedReader(new InputStreamReader(urlCall.doCall(frame, csURLString)));
			in.close();
			return "Success";
		} catch (Exception e) {
			System.out.println("Error: " + e.toString());
			return ("Error: " + e.toString());
		}
	}
	
	public void goURL() {
		try {
			try { url = new URL(getDocumentBase(), csExitURL); } catch (MalformedURLException e){System.out.println("Bad URL: " + url); }
			try { gconn = url.openConnection(); } catch (IOException e){System.out.println("Connection Error: " + e); }
			gconn.setUseCaches(false);
			getAppletContext().showDocument(url, "main");
			msg.setText(""); msg.setText("Please Wait...");
			System.out.println("goURL: " + url);
		} catch (Exception e) {
			msg.setText(""); msg.setText("Error !!" + e.toString());
		}
	}


	/**
	 * A null component is ignored; the colours come from the fields, so getParams must have run
	 * first.
	 */
	public void addPosition(Component cp, int left, int top, int width, int height){
		if (cp != null){
			add(cp); cp.setBounds(left,top, width, height); cp.setVisible(true);
			cp.setBackground(stringToColor(csBackground)); cp.setForeground(stringToColor(csForeground));
		}
	 }

}
