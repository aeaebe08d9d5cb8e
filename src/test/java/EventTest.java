import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EventTest {
	private final PrintStream			m_cStdout	= System.out;
	private final ByteArrayOutputStream	m_cOutput	= new ByteArrayOutputStream();

	@Before
	public void captureOutput() {
		System.setOut(new PrintStream(m_cOutput, true));
	}

	@After
	public void restoreOutput() {
		System.setOut(m_cStdout);
		m_cStdout.print(m_cOutput);
	}

	@Test
	public void requestCarriesAuthorizationOnlyWhenGiven() {
		Event	cEvent	= new Event();
		assertEquals(
			"GET /cgi/web_event.cgi HTTP/1.1\r\nAccept: */*\r\nHost: cam:8080\r\nUser-Agent: IP Camera Viewer\r\n"
				+ "Connection: keep-alive\r\nAuthorization: Basic YWRtaW46YWRtaW4=\r\n\r\n",
			cEvent.GetHTTPRequestMsg("/cgi/web_event.cgi", "cam", "8080", "Basic YWRtaW46YWRtaW4="));
		assertFalse(cEvent.GetHTTPRequestMsg("/cgi/web_event.cgi", "cam", "80", null).contains("Authorization"));
		assertFalse(m_cOutput.toString().contains("HTTP Authorization is disabled"));
		String	sMsg	= cEvent.GetHTTPRequestMsg("/cgi/web_event.cgi", "cam", "80", "");
		assertTrue(sMsg.endsWith("Connection: keep-alive\r\n\r\n"));
		assertTrue(m_cOutput.toString().contains("HTTP Authorization is disabled"));
	}

	@Test
	public void javaCheckFromThePageAnswersOne() {
		assertEquals(1, new Event().testInstalledJRE());
	}
}
