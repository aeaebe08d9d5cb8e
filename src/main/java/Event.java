/*
 * Applet that keeps an HTTP GET to /cgi/web_event.cgi open on the host and port it was loaded
 * from, reads name=value lines from it, and passes input, motion and recording state changes to
 * JavaScript functions in the page through JSObject. init works out the host and port and reads
 * the pageContext parameter as the Authorization value. start launches a worker thread running
 * subscribeWebEvent, and stop clears a volatile flag that the worker's connect and read loops
 * poll. The worker waits for authorization, builds the request once, and reconnects through
 * SendHTTPBySocket whenever the stream fails or stays silent for 35 s.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.net.Socket;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class Event extends JApplet implements Runnable {
	/**
	 * Host and port of the code base; init sets them and the worker uses them for the socket and
	 * the Host header.
	 */
	public String	sRemoteHost	= null;
	public String	sRemotePort	= null;
	/**
	 * Set by init when the host can't be resolved, so that start launches no thread.
	 */
	private	boolean		bNoStartThread			= false;
	/**
	 * Sent as the Authorization header as it stands; an empty string sends no header, and null
	 * makes CheckHTTPAuthorization wait.
	 */
	private String		gsHTTPAuthorization		= null;	//	HTTP authorization data for the web event

	//	Web event thread
	private Thread	m_trdWebEvent;
	/**
	 * Volatile so that the worker sees the false written by stop(); start writes true again before
	 * it reuses or creates the thread.
	 */
	private volatile boolean	m_bWebEventThreadRun	= true;

	public void init() {
		System.out.println("init: event.jar");

		sRemoteHost	= this.getCodeBase().getHost();
		int nTmpPort	= this.getCodeBase().getPort();
		if(nTmpPort <= 0)	//	getPort() return -1 if was not specified in the URL
			sRemotePort	= "80";
		else
			sRemotePort	= String.valueOf(nTmpPort);

		// sRemotePort is always set just above, so only a null host ends init here.
		if(sRemoteHost == null || sRemotePort == null){
			bNoStartThread	= true;
			return;
		}

		// Assigns and tests in one step; a missing parameter leaves the field null.
		if( (gsHTTPAuthorization	= this.getParameter("pageContext")) == null ){
			System.out.println("init: The pageContext parameter is not setting.");
		}
	}

	public void start() {
		// The thread starts when webEvent is "1" or when the text after the last "/" of the page's
		// path contains index.cgi, e.g. "/cgi/index.cgi" gives "index.cgi".
		if( bNoStartThread )
			return;

		//	Start the web event thread
		if( (this.getParameter("webEvent") != null && this.getParameter("webEvent").compareTo("1")==0) ||
			(this.getDocumentBase().getFile().substring(this.getDocumentBase().getFile().lastIndexOf("/")+1)).indexOf("index.cgi") != -1 ){
			m_bWebEventThreadRun	= true;
			//	A thread that has not ended since stop() sees the flag again and goes on.
			if( m_trdWebEvent != null && m_trdWebEvent.isAlive() )
				return;
			// The applet itself is the Runnable, so run() checks which thread is calling it.
			m_trdWebEvent	= new Thread(this);
			m_trdWebEvent.start();
		}
	}

	public void run(){
		// Only the worker thread subscribes; any other caller of run() returns at once.
		if(Thread.currentThread() == m_trdWebEvent)
			subscribeWebEvent();
	}

	public void destroy() {
		;
	}

	public void stop() {
		// Only clears the flag; the worker ends when its loops next read it, which in the read
		// loop is within about 500 ms.
		m_bWebEventThreadRun	= false;
	}

	/*******************************************
	 *			Function(s)						*
	 ******************************************/
	public String CallJavaScriptAPI(String	sFunctionName, String[] aoArg) throws OutOfMemoryError{
		// Calls a window-level JavaScript function by name with string arguments and returns the
		// result's toString(). It returns null for a null name, a missing window, a JSException or
		// any other RuntimeException.
		if( sFunctionName == null ){
			System.out.println("Event.java: CallJavaScriptAPI: sFunctionName can't be null.");
			return null;
		}
		try{
			JSObject	cJSobj	=	JSObject.getWindow(this);
			if( cJSobj == null ){
				System.out.println("Event.java: CallJavaScriptAPI: cJSobj = null");
				return null;
			}
			Object oReturnObj	=	cJSobj.call(sFunctionName, aoArg);
			return	(oReturnObj == null)? null:oReturnObj.toString();
		}catch(JSException cJSex){
			System.out.println("Event.java: CallJavaScriptAPI: "+cJSex);
			return null;
		}catch(RuntimeException cRTex){
			System.out.println("Event.java: CallJavaScriptAPI: "+ cRTex);
			return null;
		}
	}

	public int CheckHTTPAuthorization() {
		int		nTryTime	= 0;
		// Polls every 500 ms and gives up after 120 tries, about 60 s, showing a status message
		// and returning -1.
		while(gsHTTPAuthorization == null){	//	wait for getting HTTP Authorization Information
			nonsafeSleep(500);
			if(++nTryTime == 120){
				showStatus("No HTTP Authorization Information.");
				System.err.println("CheckHTTPAuthorization: No HTTP Authorization Information.");
				return -1;	//	no HTTP authorization
			}
		}

		return 0;
	}

	public String GetHTTPRequestMsg(String sPath, String sHost, String sPort, String sAuthorization){
		// The header block ends with the blank line added below. The keep-alive header asks the
		// server to keep the stream open.
		String	sMsg	=
			"GET " + sPath + " HTTP/1.1\r\n"	+
			"Accept: */*\r\n"			+
			"Host: "+ sHost+":"+sPort	+ "\r\n" +
			"User-Agent: IP Camera Viewer\r\n"	+
			"Connection: keep-alive\r\n";

		// A null authorization adds no header and logs nothing; an empty one adds no header and
		// logs that authorization is disabled.
		if(sAuthorization != null){
			if(sAuthorization.length() != 0)
				sMsg	+=	"Authorization: " +	sAuthorization + "\r\n";
			else	//	no HTTP authorization
				System.out.println("GetHTTPRequestMsg: HTTP Authorization is disabled.");
		}

		sMsg	+=	"\r\n";
		return	sMsg;
	}

	public PrintStream GetPrintStream(Socket cSocket)	throws OutOfMemoryError{
		PrintStream	cPrintStream	= null;
		try{
			// Auto-flush is on. An IOException makes this method return null.
			cPrintStream	=	new PrintStream(
				cSocket.getOutputStream(),
				true	//	flush
			);
		}catch(java.io.IOException cIOex){
			System.out.println("GetPrintStream: "+cIOex);
		}

		return	cPrintStream;
	}

	//------------------------------------------------------------------------//
	//	This is Socket creator												  //
	//------------------------------------------------------------------------//
	public Socket SendHTTPBySocket(String sHost, String sPort, String sContent, int nContentLen)	throws OutOfMemoryError{
		// nContentLen must not exceed the byte length of sContent in the default charset. Any
		// failure is retried every 3 s, so the method blocks while the host is unreachable; it
		// returns null only once stop() has cleared the run flag.
		byte[]			abContent		= new byte[nContentLen];
		Socket			cSocket			= null;
		PrintStream		cPrintStream	= null;
		// Set after a failed connect, so the first connect that then succeeds calls
		// reloadImg("1").
		boolean			bTryTimeout		= false;

		String[]			oArgs		= new String[1];
		oArgs[0]	= "1";	//	reload the image after a failed connection attempt

		while(m_bWebEventThreadRun){
			try{
				//	request the socket
				cSocket	=	GetSocket(sHost, Integer.parseInt(sPort));
				if(cSocket == null){
					System.out.println("SendHTTPBySocket: cSocket == null");
					bTryTimeout	= true;
					nonsafeSleep(3000);
					continue; 
				}else if(bTryTimeout){
					//	JavaScript API
					CallJavaScriptAPI("reloadImg", oArgs);
				}

				cPrintStream	=	GetPrintStream(cSocket);
				if(cPrintStream == null){
					System.out.println("SendHTTPBySocket: cPrintStream == null");
					// The socket is closed before the retry so that it isn't leaked.
					cSocket.close();
					nonsafeSleep(3000);
					continue;
				}

				cPrintStream.flush();

				//	get the content
				System.arraycopy(sContent.getBytes(), 0, abContent, 0, nContentLen);
				//	send the content
				cPrintStream.write(abContent, 0, nContentLen);
				cPrintStream.flush();
				// The socket comes back with the request already sent; the caller reads the
				// response from it.
				return	cSocket;
			}catch(Exception cEx){
				System.out.println("SendHTTPBySocket: "+cEx);
				// Closing the print stream also closes the socket's output stream.
				if( cPrintStream != null )	cPrintStream.close();
				nonsafeSleep(3000);
			}
		}
		return	null;
	}

	public void ShowMessageDialog(String sMessage){
		JOptionPane.showMessageDialog(null, sMessage, "Warning", JOptionPane.WARNING_MESSAGE);			
	}

	/**
	 * An interrupt is only logged, so interrupting the worker doesn't stop it; only the run flag
	 * does.
	 */
	private static void nonsafeSleep(long sleeptime){
		try {
			Thread.sleep(sleeptime);
		}catch (InterruptedException e) {
			System.err.println("nonsafeSleep: interrupted error");
		}
	}

	public Socket	GetSocket(String sHost, int nPort)	throws OutOfMemoryError{
		Socket		cSocket = null;
		try {
			// Any IOException, including an unknown host, gives null. Other exceptions reach the
			// caller's catch.
			cSocket	= new Socket(sHost,	nPort);
		}catch(IOException e) {
		}

		return cSocket;
	}

	public void subscribeWebEvent(){
		Socket			cSocket			= null;
		BufferedReader	cBuffReader		= null;
		//	JavaScript API
		//	GP input
		String[]	oArgsGpInput1Off	= new	String[2];
		oArgsGpInput1Off[0]	= "1";
		oArgsGpInput1Off[1]	= "0";
		String[]	oArgsGpInput1On	= new	String[2];
		oArgsGpInput1On[0]	= "1";
		oArgsGpInput1On[1]	= "1";
		String[]	oArgsGpInput2Off	= new	String[2];
		oArgsGpInput2Off[0]	= "2";
		oArgsGpInput2Off[1]	= "0";
		String[]	oArgsGpInput2On	= new	String[2];
		oArgsGpInput2On[0]	= "2";
		oArgsGpInput2On[1]	= "1";
		String[]	oArgsGpInput3Off	= new	String[2];
		oArgsGpInput3Off[0]	= "3";
		oArgsGpInput3Off[1]	= "0";
		String[]	oArgsGpInput3On	= new	String[2];
		oArgsGpInput3On[0]	= "3";
		oArgsGpInput3On[1]	= "1";
		String[]	oArgsGpInput4Off	= new	String[2];
		oArgsGpInput4Off[0]	= "4";
		oArgsGpInput4Off[1]	= "0";
		String[]	oArgsGpInput4On	= new	String[2];
		oArgsGpInput4On[0]	= "4";
		oArgsGpInput4On[1]	= "1";
		//	Motion detection and recording state
		String[]	oArgsOff		= new	String[1];
		oArgsOff[0]	= "0";// off
		String[]	oArgsOn		= new	String[1];
		oArgsOn[0]		= "1";// on
		long		lStartedTime			=	0;

		// With no authorization after about 60 s the worker ends without connecting.
		if(CheckHTTPAuthorization() == -1)
			return;

		// The request is built once and resent on every reconnect.
		String		sHTTPRequest			=	GetHTTPRequestMsg(
			"/cgi/web_event.cgi",
			sRemoteHost,
			sRemotePort,
			gsHTTPAuthorization
		);

		while( m_bWebEventThreadRun == true ){
			try{
				//	get socket & print stream
				cSocket	=	SendHTTPBySocket(
					sRemoteHost,
					sRemotePort,
					sHTTPRequest,
					sHTTPRequest.length());
				// Null comes back only after stop() has cleared the flag, so continue makes the
				// outer loop end.
				if( cSocket == null )	//	stopped while connecting
					continue;

				cBuffReader	=	new BufferedReader(
					new InputStreamReader(
						new DataInputStream(
							cSocket.getInputStream()
						)
					)
				);

				boolean	bConnBroken	=	false;
				// The silence timer restarts on each connect and on each line read.
				lStartedTime		=	System.currentTimeMillis();
				while( cSocket.isConnected() == true && m_bWebEventThreadRun == true ){
					while(true){
						if( m_bWebEventThreadRun == false )
							break;
						// ready() avoids blocking, so the stop flag and the 35 s timeout are
						// checked between lines.
						if( cBuffReader.ready() ){
							lStartedTime	=	System.currentTimeMillis();

							// If readLine returns null, trim throws, and the outer catch closes
							// the reader and reconnects.
							String	sStr	=	cBuffReader.readLine().trim();
							// keep_alive and blank lines only restart the timer.
							if( sStr.equals("keep_alive") || sStr.length() == 0 )
								continue;

							// For example "gp_input_2 = on" splits into "gp_input_2" and "on",
							// which leads to checkGPInput("2","1"). Values other than on and off
							// are ignored.
							String[]	sParams	=	sStr.split("=");
							sParams[0]	=	sParams[0].trim();
							if( Array.getLength(sParams) > 1 )
								sParams[1]	=	sParams[1].trim();

							try{
								//	JavaScript API
								if( sParams[0].indexOf("input") != -1 ){
									if( sParams[0].equals("gp_input_1") || sParams[0].equals("input1") ){
										if( sParams[1].equals("on") )
											CallJavaScriptAPI("checkGPInput", oArgsGpInput1On);
										else if( sParams[1].equals("off") )
											CallJavaScriptAPI("checkGPInput", oArgsGpInput1Off);
									}else if( sParams[0].equals("gp_input_2") || sParams[0].equals("input2") ){
										if( sParams[1].equals("on") )
											CallJavaScriptAPI("checkGPInput", oArgsGpInput2On);
										else if( sParams[1].equals("off") )
											CallJavaScriptAPI("checkGPInput", oArgsGpInput2Off);
									}else if( sParams[0].equals("gp_input_3") || sParams[0].equals("input3") ){
										if( sParams[1].equals("on") )
											CallJavaScriptAPI("checkGPInput", oArgsGpInput3On);
										else if( sParams[1].equals("off") )
											CallJavaScriptAPI("checkGPInput", oArgsGpInput3Off);
									}else if( sParams[0].equals("gp_input_4") || sParams[0].equals("input4") ){
										if( sParams[1].equals("on") )
											CallJavaScriptAPI("checkGPInput", oArgsGpInput4On);
										else if( sParams[1].equals("off") )
											CallJavaScriptAPI("checkGPInput", oArgsGpInput4Off);
									}
								}else if( sParams[0].equals("motion_detected_1") || sParams[0].equals("md1") ){
									if( sParams[1].equals("on") )
										CallJavaScriptAPI("swapImageMotion", oArgsOn);
									else if( sParams[1].equals("off") )
										CallJavaScriptAPI("swapImageMotion", oArgsOff);
								}else if( sParams[0].equals("in_recording") || sParams[0].equals("recording") ){
									if( sParams[1].equals("on") )
										CallJavaScriptAPI("swapImageNotifyRecord", oArgsOn);
									else if( sParams[1].equals("off") )
										CallJavaScriptAPI("swapImageNotifyRecord", oArgsOff);
								}
								//=== End of JavaScript API ===
							}catch(OutOfMemoryError e){
								// Running out of memory during a JavaScript call closes the
								// reader, warns the user and ends the worker.
								System.out.println("subscribeWebEvent: "+e);
								try{ cBuffReader.close(); }catch(Exception eException){ System.err.println("subscribeWebEvent: cBuffReader close error: "+eException); }
								ShowMessageDialog("No enough memory for web event. Please restart the browser.");
								return;
							}
							continue;
						}

						nonsafeSleep(500);
						// For example, with the last line at time t, the check made at about
						// t+35.5 s marks the link broken. Every state is then reported off so that
						// the page shows none as active.
						if(System.currentTimeMillis()	-	lStartedTime	>	35000){//	no data received for 35 seconds
							System.out.println("subscribeWebEvent: connection broken.");
							bConnBroken	=	true;
							// JavaScript API
							CallJavaScriptAPI("checkGPInput", oArgsGpInput1Off);
							CallJavaScriptAPI("checkGPInput", oArgsGpInput2Off);
							CallJavaScriptAPI("checkGPInput", oArgsGpInput3Off);
							CallJavaScriptAPI("checkGPInput", oArgsGpInput4Off);
							CallJavaScriptAPI("swapImageMotion", oArgsOff);
							CallJavaScriptAPI("swapImageNotifyRecord", oArgsOff);
							break;
						}
					}

					// The reader is closed and the worker waits 3 s before the outer loop
					// reconnects, unless the flag is now false.
					if( m_bWebEventThreadRun == false || bConnBroken == true ){
						cBuffReader.close();
						nonsafeSleep(3000);
						break;
					}
				}
			}catch( OutOfMemoryError e ){
				System.out.println( "subscribeWebEvent: "+e );
				// for debug system message
				System.out.println( "subscribeWebEvent: No enough memory for web event." );
				ShowMessageDialog("No enough memory for web event. Please restart the browser.");
				return;
			}catch(Exception e){
				// I/O, parse and null-line failures close the reader and retry after 3 s without
				// ending the worker.
				System.err.println( "subscribeWebEvent: I/O error: "+e );
				try{ cBuffReader.close(); }catch(Exception eException){ System.err.println("subscribeWebEvent: cBuffReader close error: "+eException); }
				nonsafeSleep(3000);
			}
		}
		// Reached once stop() has cleared the flag; the worker thread then ends.
		return;
	}

	/*******************************************
	 * Dummy function, always returns 1.		*
	 ******************************************/
	public int testInstalledJRE(){
		return 1;
	}
}
