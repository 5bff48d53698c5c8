/*
 * Copies one direction of a tunnel from an input stream to an output stream, through a 64 KiB
 * buffer, until end of stream. It runs as a task that returns "OK", and TunnelRelay submits it
 * once for each direction.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;

final class StreamPump implements Callable {
	private InputStream source;
	private OutputStream sink;
	private boolean fromServer;
	private byte[] buffer;
	private TunnelRelay owner;
	public StreamPump(TunnelRelay owner, InputStream source, OutputStream sink, boolean fromServer) {
		this.owner = owner;
		buffer = new byte[65536];
		this.source = source;
		this.sink = sink;
		this.fromServer = fromServer;
	}
	/**
	 * <p>
	 * Input から Output へ中継する。
	 * </p>
	 * 
	 */
	private String pump() {
		try {
			int numberRead;
			while ((numberRead = source.read(buffer)) != -1) {
				sink.write(buffer, 0, numberRead);
			}
			if (fromServer) { /* サーバからの読み出しが終了したとき */
				System.out.println("                        <----- CONNECT break : " + owner.label);
			} else { /* クライアントからの読み出しが終了したとき */
				// Closing the server socket once the client stops sending ends the read in the
				// server-to-client pump, which is the one TunnelRelay waits on; the socket error
				// this raises there is swallowed below.
				owner.serverSocket.close();
			}
		} catch (SocketTimeoutException ste) {
		} catch (SocketException se) {
		} catch (Exception e) {
			System.out.println("Exception Relay1");
		}
		return "OK";
	}
	@Override
	public final Object call() {
		return this.pump();
	}
}
