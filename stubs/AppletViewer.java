/*
 * Stand-in for the web browser whose Java Plug-in hosts event.jar on the camera's page (no browser
 * loads applets any more). Given the page URL and name=value parameters it creates the real Event,
 * hands it its stub and context, and calls init() and start(); a line or the end of standard input
 * leaves the page: stop(), destroy(), exit. showStatus prints "Status: text".
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AppletViewer implements AppletStub {
	private final URL					m_urlPage;
	private final URL					m_urlCode;
	private final Map<String, String>	m_mapParams	= new HashMap<>();
	private final AppletContext			m_cContext	= (AppletContext)Proxy.newProxyInstance(
		AppletViewer.class.getClassLoader(), new Class<?>[]{AppletContext.class}, (oProxy, cMethod, aoArgs) -> {
			if(cMethod.getName().equals("showStatus"))
				System.out.println("Status: " + aoArgs[0]);
			return null;
		});

	private AppletViewer(URL urlPage, String[] asParams) throws MalformedURLException {
		m_urlPage	= urlPage;
		m_urlCode	= new URL(urlPage, ".");
		for(String sParam : asParams){
			int	nEquals	= sParam.indexOf('=');
			m_mapParams.put(sParam.substring(0, nEquals), sParam.substring(nEquals + 1));
		}
	}

	/** Opens the page: the applet is created, initialised and started. */
	public static Event open(String sPage, String... asParams) throws MalformedURLException {
		Event	cEvent	= new Event();
		cEvent.setStub(new AppletViewer(new URL(sPage), asParams));
		cEvent.init();
		cEvent.start();
		return cEvent;
	}

	public static void main(String[] asArgs) throws Exception {
		Event	cEvent	= open(asArgs[0], Arrays.copyOfRange(asArgs, 1, asArgs.length));
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		cEvent.stop();
		cEvent.destroy();
		System.exit(0);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return m_urlPage;
	}

	public URL getCodeBase() {
		return m_urlCode;
	}

	public String getParameter(String sName) {
		return m_mapParams.get(sName);
	}

	public AppletContext getAppletContext() {
		return m_cContext;
	}

	public void appletResize(int nWidth, int nHeight) {
	}
}
