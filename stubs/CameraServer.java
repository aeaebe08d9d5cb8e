/*
 * Stand-in for the IP camera's web server (a device that can't be had here). Listens on 127.0.0.1
 * at the port given; prints each viewer's request up to the blank line, answers HTTP/1.1 200 OK and
 * keeps the connection open. Each line typed on standard input goes to every connected viewer, and
 * keep_alive goes to each every 10 s. The end of standard input stops it.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraServer {
	private static final List<PrintStream>	m_listViewers	= new CopyOnWriteArrayList<>();

	public static void main(String[] asArgs) throws IOException {
		ServerSocket	cServer	= new ServerSocket(Integer.parseInt(asArgs[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("CameraServer: listening on 127.0.0.1:" + cServer.getLocalPort());
		Thread	trdAccept	= new Thread(() -> {
			while(true){
				try{
					accept(cServer.accept());
				}catch(IOException cEx){
					System.out.println("CameraServer: " + cEx);
				}
			}
		});
		trdAccept.setDaemon(true);
		trdAccept.start();
		Thread	trdKeepAlive	= new Thread(() -> {
			while(true){
				try{
					Thread.sleep(10000);
				}catch(InterruptedException cEx){
					return;
				}
				send("keep_alive");
			}
		});
		trdKeepAlive.setDaemon(true);
		trdKeepAlive.start();

		BufferedReader	cStdin	= new BufferedReader(new InputStreamReader(System.in));
		for(String sLine; (sLine = cStdin.readLine()) != null; )
			send(sLine);
	}

	private static void accept(Socket cSocket) throws IOException {
		BufferedReader	cReader	= new BufferedReader(new InputStreamReader(cSocket.getInputStream()));
		System.out.println("CameraServer: viewer " + cSocket.getRemoteSocketAddress());
		for(String sLine; (sLine = cReader.readLine()) != null && sLine.length() != 0; )
			System.out.println("> " + sLine);
		PrintStream	cViewer	= new PrintStream(cSocket.getOutputStream(), true);
		cViewer.print("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\n");
		m_listViewers.add(cViewer);
	}

	private static void send(String sLine) {
		for(PrintStream cViewer : m_listViewers){
			cViewer.print(sLine + "\r\n");
			if(cViewer.checkError()){
				System.out.println("CameraServer: a viewer has gone");
				m_listViewers.remove(cViewer);
			}
		}
	}
}
