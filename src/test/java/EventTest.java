import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EventTest {
	/**
	 * AppletViewer splits each parameter at its first '=', so this becomes the parameter
	 * pageContext with the value starting at "Basic".
	 */
	private static final String	AUTHORIZATION	= "pageContext=Basic YWRtaW46YWRtaW4=";

	private final PrintStream			m_cStdout	= System.out;
	private final ByteArrayOutputStream	m_cOutput	= new ByteArrayOutputStream();
	private final List<Event>			m_listPages	= new ArrayList<>();
	/**
	 * Not final because one test closes it and binds a new socket on the same port.
	 */
	private ServerSocket				m_cCamera;

	@Before
	public void setUp() throws IOException {
		// Autoflush makes each println reach the buffer at once, so polling in waitFor sees it
		// without delay.
		System.setOut(new PrintStream(m_cOutput, true));
		// Port 0 takes any free port; binding to loopback matches the host that open puts in the
		// URL.
		m_cCamera	= new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// A 10 s accept timeout makes a test whose applet never connects fail instead of hanging.
		m_cCamera.setSoTimeout(10000);
	}

	@After
	public void tearDown() throws IOException {
		// Stopping every opened applet keeps its connection thread from reaching the next test's
		// listener.
		for(Event cEvent : m_listPages)
			cEvent.stop();
		m_cCamera.close();
		System.setOut(m_cStdout);
		m_cStdout.print(m_cOutput);
	}

	private Event open(String sFile, String... asParams) throws IOException {
		// The path is appended right after the port, so sFile must start with '/'.
		Event	cEvent	= AppletViewer.open("http://127.0.0.1:" + m_cCamera.getLocalPort() + sFile, asParams);
		m_listPages.add(cEvent);
		return cEvent;
	}

	/** Reads the applet's request up to the blank line. */
	private List<String> subscribe(Socket cSocket) throws IOException {
		cSocket.setSoTimeout(10000);
		BufferedReader	cReader	= new BufferedReader(new InputStreamReader(cSocket.getInputStream()));
		List<String>	listRequest	= new ArrayList<>();
		// Stops at the blank line that ends the headers; the socket stays open so the test can
		// keep writing events on it.
		for(String sLine; (sLine = cReader.readLine()) != null && sLine.length() != 0; )
			listRequest.add(sLine);
		return listRequest;
	}

	private void waitFor(String sText, long lMillis) throws InterruptedException {
		for(long lEnd = System.currentTimeMillis() + lMillis; !m_cOutput.toString().contains(sText); Thread.sleep(100))
			if(System.currentTimeMillis() > lEnd)
				fail("no \"" + sText + "\" in:\n" + m_cOutput);
	}

	private List<String> calls() {
		// substring(12) drops the 12-character "JavaScript: " prefix.
		return m_cOutput.toString().lines().filter(s -> s.startsWith("JavaScript: ")).map(s -> s.substring(12)).collect(Collectors.toList());
	}

	private void assertNoConnection() throws IOException {
		// Here a timeout is the passing outcome, so a shorter 2 s wait bounds the test's cost.
		m_cCamera.setSoTimeout(2000);
		try{
			m_cCamera.accept();
			fail("the applet connected");
		}catch(SocketTimeoutException cEx){
		}
		m_cCamera.setSoTimeout(10000);
	}

	@Test
	public void openingThePageConnectsOnlyFromIndexCgiOrWithWebEvent() throws Exception {
		// Not added to m_listPages; with no port in the URL the applet is expected to use "80".
		assertEquals("80", AppletViewer.open("http://127.0.0.1/setup.html").sRemotePort);
		open("/setup.html", AUTHORIZATION);
		assertNoConnection();
		open("/cgi/index.cgi", AUTHORIZATION);
		m_cCamera.accept();
		open("/setup.html", AUTHORIZATION, "webEvent=1");
		m_cCamera.accept();
	}

	@Test
	public void subscribeSendsRequestWithHostAndAuthorization() throws Exception {
		open("/cgi/index.cgi", AUTHORIZATION);
		List<String>	listRequest	= subscribe(m_cCamera.accept());
		assertEquals("GET /cgi/web_event.cgi HTTP/1.1", listRequest.get(0));
		assertTrue(listRequest.contains("Host: 127.0.0.1:" + m_cCamera.getLocalPort()));
		assertTrue(listRequest.contains("Authorization: Basic YWRtaW46YWRtaW4="));
	}

	@Test
	public void requestLeavesOutAnEmptyOrNullAuthorization() {
		Event	cEvent	= new Event();
		assertFalse(cEvent.GetHTTPRequestMsg("/cgi/web_event.cgi", "cam", "80", null).contains("Authorization"));
		assertFalse(m_cOutput.toString().contains("HTTP Authorization is disabled"));
		assertFalse(cEvent.GetHTTPRequestMsg("/cgi/web_event.cgi", "cam", "80", "").contains("Authorization"));
		assertTrue(m_cOutput.toString().contains("HTTP Authorization is disabled"));
	}

	@Test
	public void eventLinesCallThePage() throws Exception {
		open("/cgi/index.cgi", AUTHORIZATION);
		Socket	cSocket	= m_cCamera.accept();
		subscribe(cSocket);
		// Per the expected list, the padded " input2 = off " still gives checkGPInput(2, 0), while
		// keep_alive, the blank line, "maybe" and zoom give no call.
		new PrintStream(cSocket.getOutputStream(), true).print(
			"gp_input_1=on\r\n input2 = off \r\nkeep_alive\r\n\r\nmd1=on\r\nmotion_detected_1=off\r\n"
				+ "in_recording=on\r\nrecording=off\r\ngp_input_3=maybe\r\nzoom=on\r\ninput4=on\r\n");
		// This is the last expected call, so once it appears every earlier line has been handled.
		waitFor("checkGPInput(4, 1)", 5000);
		assertEquals(Arrays.asList("checkGPInput(1, 1)", "checkGPInput(2, 0)", "swapImageMotion(1)", "swapImageMotion(0)",
			"swapImageNotifyRecord(1)", "swapImageNotifyRecord(0)", "checkGPInput(4, 1)"), calls());
	}

	@Test
	public void unreachableCameraIsRetriedThenReloadsTheImage() throws Exception {
		int	nPort	= m_cCamera.getLocalPort();
		// The port is kept so the applet's retries reach the socket rebound on it.
		m_cCamera.close();
		open("/cgi/index.cgi", AUTHORIZATION);
		waitFor("SendHTTPBySocket: cSocket == null", 5000);
		m_cCamera	= new ServerSocket();
		// Must be set before bind for the just-closed port to be bound again.
		m_cCamera.setReuseAddress(true);
		m_cCamera.bind(new InetSocketAddress("127.0.0.1", nPort));
		m_cCamera.setSoTimeout(10000);
		subscribe(m_cCamera.accept());
		assertEquals(Arrays.asList("reloadImg(1)"), calls());
	}

	@Test
	public void quietConnectionTurnsIndicatorsOffAndReconnects() throws Exception {
		open("/cgi/index.cgi", AUTHORIZATION);
		subscribe(m_cCamera.accept());
		// Nothing is sent after the request, so the applet's own quiet timeout has to fire within
		// 45 s.
		waitFor("swapImageNotifyRecord(0)", 45000);
		assertEquals(Arrays.asList("checkGPInput(1, 0)", "checkGPInput(2, 0)", "checkGPInput(3, 0)", "checkGPInput(4, 0)",
			"swapImageMotion(0)", "swapImageNotifyRecord(0)"), calls());
		// A second accept shows the applet subscribes again after turning the indicators off.
		assertEquals("GET /cgi/web_event.cgi HTTP/1.1", subscribe(m_cCamera.accept()).get(0));
	}

	@Test
	public void leavingThePageClosesTheConnection() throws Exception {
		Event	cEvent	= open("/cgi/index.cgi", AUTHORIZATION);
		Socket	cSocket	= m_cCamera.accept();
		subscribe(cSocket);
		// stop() only once the event loop runs: a stop between the request and the loop leaves
		// the connection open.
		new PrintStream(cSocket.getOutputStream(), true).print("md1=on\r\n");
		waitFor("swapImageMotion(1)", 5000);
		cEvent.stop();
		// With this timeout, a connection the applet left open ends in SocketTimeoutException
		// instead of -1.
		cSocket.setSoTimeout(4000);
		assertEquals(-1, cSocket.getInputStream().read());
		// Coming back to the page subscribes again.
		cEvent.start();
		cSocket	= m_cCamera.accept();
		subscribe(cSocket);
		new PrintStream(cSocket.getOutputStream(), true).print("md1=off\r\n");
		waitFor("swapImageMotion(0)", 5000);
	}

	@Test
	public void noPageContextGivesUpAfterAboutAMinute() throws Exception {
		long	lStart	= System.currentTimeMillis();
		open("/cgi/index.cgi");
		waitFor("Status: No HTTP Authorization Information.", 70000);
		// No pageContext parameter is given, so the applet is expected to keep trying for more
		// than 55 s before giving up.
		assertTrue(System.currentTimeMillis() - lStart > 55000);
		assertNoConnection();
	}

	@Test
	public void javaCheckFromThePageAnswersOne() {
		assertEquals(1, new Event().testInstalledJRE());
	}

	@Test
	public void lowMemoryWarningShowsADialog() throws Exception {
		// The dialog blocks its caller, so it is shown on its own thread while this loop polls 100
		// times at 100 ms.
		Thread	trdDialog	= new Thread(() -> new Event().ShowMessageDialog("No enough memory"));
		trdDialog.start();
		for(int i = 0; i < 100 && trdDialog.isAlive(); i++){
			for(Window cWindow : Window.getWindows()){
				if(cWindow instanceof JDialog && cWindow.isShowing()){
					JDialog	cDialog	= (JDialog)cWindow;
					assertEquals("Warning", cDialog.getTitle());
					// The message is read from the JOptionPane that fills the dialog's content
					// pane.
					assertEquals("No enough memory", ((JOptionPane)cDialog.getContentPane().getComponent(0)).getMessage());
					cDialog.dispose();
				}
			}
			Thread.sleep(100);
		}
		trdDialog.join(1000);
		// Disposing the dialog must let ShowMessageDialog return so the thread ends.
		assertFalse(trdDialog.isAlive());
	}
}
