/*
 * Relays a client socket and a server socket in both directions by running two StreamPump tasks on
 * the FeelServer executor. It blocks until the server-to-client pump ends, then closes all four
 * streams and both sockets, logging a timestamped start and end line.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.Future;

final class TunnelRelay {
	String label;
	private Socket clientSocket;
	Socket serverSocket;
	public TunnelRelay(Socket clientSocket, Socket serverSocket, String label) {
		this.clientSocket = clientSocket;
		this.serverSocket = serverSocket;
		this.label = label;
	}
	public final void relay() {
		try {
			InputStream clientInputStream = clientSocket.getInputStream();
			OutputStream clientOutputStream = clientSocket.getOutputStream();
			InputStream serverInputStream = serverSocket.getInputStream();
			OutputStream serverOutputStream = serverSocket.getOutputStream();
			StreamPump serverToClientPump = new StreamPump(this, serverInputStream, clientOutputStream, true);
			StreamPump clientToServerPump = new StreamPump(this, clientInputStream, serverOutputStream, false);
			// The client-to-server pump is not waited on; its end closes the server socket, which
			// ends this one, and the closes below also stop it if it is still reading.
			Future serverResponse = FeelServer.cachedExecutor.submit(serverToClientPump);
			FeelServer.cachedExecutor.submit(clientToServerPump);
			GregorianCalendar nowCal = new GregorianCalendar();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd(EEE)HH:mm:ss", Locale.US);
			StringBuilder sb = new StringBuilder(128);
			// When the flag is set, the target's IP address is printed on a line before the
			// timestamp.
			if (FeelServer.displayConnectIpAddress) {
				InetAddress toAddr = serverSocket.getInetAddress();
				sb.append("ToAddr:" + toAddr.getHostAddress() + "\n");
			}
			sb.append(sdf.format(nowCal.getTime()));
			sb.append(" =====> CONNECT start : ");
			sb.append(label);
			System.out.println(sb.toString());
				//=====================================================
			serverResponse.get(); // blocking I/O, wait for end
				//=====================================================
				// 中継ストリームとソケットを全部クローズ
			serverInputStream.close();
			// Any exception, including one while waiting or closing, skips the remaining closes
			// and the end log line.
			serverOutputStream.close();
			clientInputStream.close();
			clientOutputStream.close();
			serverSocket.close();
			clientSocket.close();
			nowCal = new GregorianCalendar();
			sdf = new SimpleDateFormat("yyyy/MM/dd(EEE)HH:mm:ss", Locale.US);
			StringBuilder sb2 = new StringBuilder(128);
			sb2.append(sdf.format(nowCal.getTime()));
			sb2.append(" X-->   CONNECT end   : ");
			sb2.append(label);
			System.out.println(sb2.toString());
		} catch (Exception e) {
			System.out.println("Exception Relay2");
		}
	}
}
