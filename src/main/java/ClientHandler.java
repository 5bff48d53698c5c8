/*
 * Serves one accepted client connection: it reads the request head, then either answers
 * FeelServer's own pages or relays the request to its target. Own pages are chosen by an
 * origin-form path, or by an absolute URL naming acHost:receivePort, and are backed by PageWriter
 * and RecordStore. A relay first checks the block list and the URL transforms. It then connects
 * directly or through the upstream proxy, and either hands a CONNECT to TunnelRelay or rewrites
 * the head and streams the response back. A GET that returns 200 HTML is logged with its title.
 * The static timeouts are shared by every handler, and run always closes the socket and undoes its
 * progress increment.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * One accepted connection. Answers the requests for FeelServer's own pages and relays every other
 * request to its server, directly or through the upstream proxy.
 */
final class ClientHandler implements Runnable {
	/** Milliseconds; FeelServer.main may override each from the settings. */
	static int clientReadTimeout = 60000;
	/**
	 * Bounds the connect attempt to the target or the proxy; serverReadTimeout covers reading an
	 * ordinary response, and the two relay timeouts replace both read timeouts once a tunnel is
	 * open.
	 */
	static int serverConnectTimeout = 30000;
	static int serverReadTimeout = 60000;
	static int relayServerReadTimeout = 300000;
	static int relayClientReadTimeout = 300000;

	/**
	 * Owned by this handler and closed in run's finally, so the methods below never close it
	 * themselves.
	 */
	private Socket clientSocket;

	ClientHandler(Socket socket) {
		clientSocket = socket;
	}

	@Override
	public void run() {
		// Paired with decrementProgress in the finally block, so the count is restored even when
		// handling throws.
		FeelServer.incrementProgress();
		try {
			clientSocket.setSoTimeout(clientReadTimeout);
			// No buffering layer: the bytes after the head stay in the socket for a tunnel.
			HttpResponseReader request = new HttpResponseReader(new DataInputStream(clientSocket.getInputStream()));
			request.readHeaders();
			// The first head line is the request line; later calls to nextHeaderLine return the
			// header lines in order.
			String requestLine = request.nextHeaderLine();
			if (requestLine != null) {
				String[] parts = requestLine.split(" ");
				String self = "http://" + FeelServer.acHost + ":" + FeelServer.receivePort;
				if (parts[1].startsWith("/")) {
					answerPage(parts[0], parts[1], request);
				} else if (parts[1].startsWith(self + "/")) {
					answerPage(parts[0], parts[1].substring(self.length()), request);
				} else {
					relay(parts[0], parts[1], parts[2], request);
				}
			}
		} catch (Exception e) {
			// Nothing is written to the client here; it only sees the socket close.
			System.out.println("ClientHandler Exception: " + e);
		} finally {
			try {
				// Close errors are swallowed so that decrementProgress still runs.
				clientSocket.close();
			} catch (IOException e) {
			}
			FeelServer.decrementProgress();
		}
	}

	//----- FeelServer's own pages (the paths stay raw: the pages decode them) -----
	private void answerPage(String method, String path, HttpResponseReader request) throws IOException {
		// Not auto-flushed: everything written for a page goes out at the single flush at the end.
		PrintStream out = new PrintStream(clientSocket.getOutputStream(), false, "UTF-8");
		PageWriter pageWriter = new PageWriter();
		RecordStore recordStore = RecordStore.getInstance();
		if (path.equals("/favicon.ico")) {
			out.print("HTTP/1.1 200 OK\r\nContent-Type: image/x-icon\r\nContent-Length: " + FeelServer.iconData.length
					+ "\r\nConnection: close\r\n\r\n");
			out.write(FeelServer.iconData);
		} else if (method.equals("POST") && path.equals("/postUrl:")) {
			Map form = readForm(request);
			if (form.containsKey("HHSearchWord")) {
				printPageHead(out);
				// The value is still encoded; only "+" is turned into "%20" here, e.g.
				// "alpha+gamma" becomes "alpha%20gamma".
				pageWriter.printHttpHistory(out, ((String) form.get("HHSearchWord")).replace("+", "%20"));
			} else if (form.containsKey("SearchWord")) {
				printPageHead(out);
				pageWriter.printClipList(out, ((String) form.get("SearchWord")).replace("+", "%20"));
			} else if (form.containsKey("Rename")) {
				// Only the new name is decoded; number goes raw into the command
				// "Rename;<number>".
				recordStore.handleRequest("Rename;" + form.get("number"),
						URLDecoder.decode((String) form.get("Rename"), "UTF-8"));
				// Back to the renamed row of the Clip List.
				writeRedirect(out, "303 See Other", "http://" + FeelServer.acHost + ":" + FeelServer.receivePort
						+ "/ClipList;Print;#" + form.get("hitCount"));
			} else {
				// A POST to /postUrl: carrying none of the three known fields.
				writeStatus(out, "404 Not Found");
			}
		} else if (path.startsWith("/HttpHistory;")) {
			printPageHead(out);
			pageWriter.printHttpHistory(out, path.substring("/HttpHistory;".length()));
		} else if (path.startsWith("/ClipList;Print;")) {
			printPageHead(out);
			pageWriter.printClipList(out, path.substring("/ClipList;Print;".length()));
		} else if (path.startsWith("/ClipList;")) {
			String command = path.substring("/ClipList;".length());
			// A true result shows the whole list; false shows the list filtered to "U--" plus the
			// command.
			boolean changed = recordStore.handleRequest(command, "");
			printPageHead(out);
			if (changed) {
				pageWriter.printClipList(out);
			} else {
				pageWriter.printClipList(out, "U--" + command); // the new clip
			}
		} else if (path.startsWith("/UrlFilter;Print;")) {
			printPageHead(out);
			pageWriter.printUrlFilter(out);
		} else if (path.startsWith("/UrlFilter;")) {
			// The rest of the path is registered as a new block list entry.
			recordStore.processBlockList(path.substring("/UrlFilter;".length()), "Regist");
			printPageHead(out);
			pageWriter.printUrlFilter(out);
		} else {
			writeStatus(out, "404 Not Found");
		}
		out.flush();
	}

	private static void printPageHead(PrintStream out) {
		out.print("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\nConnection: close\r\n\r\n");
	}

	/** A whole response whose body is its status. */
	private static void writeStatus(OutputStream out, String status) throws IOException {
		// The body is the status plus CRLF, so "404 Not Found" (13 characters) gives
		// Content-Length 15.
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + (status.length() + 2)
				+ "\r\nConnection: close\r\n\r\n" + status + "\r\n").getBytes("ISO-8859-1"));
	}

	private static void writeRedirect(OutputStream out, String status, String location) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nLocation: " + location + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
				.getBytes("ISO-8859-1"));
	}

	/** The form fields of a urlencoded body, their values still encoded. */
	private static Map readForm(HttpResponseReader request) throws IOException {
		// An empty body splits into one empty field with no '=', giving an empty map; for a
		// repeated name the last value wins.
		Map form = new HashMap();
		for (String field : new String(readBody(request), "UTF-8").split("&")) {
			int eq = field.indexOf('=');
			if (eq != -1) {
				form.put(field.substring(0, eq), field.substring(eq + 1));
			}
		}
		return form;
	}

	/** The contentLength bytes of the body that follows a head. */
	private static byte[] readBody(HttpResponseReader head) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Byte b;
		// readBodyByte returns null once the body announced by the head is used up, which ends the
		// loop.
		while ((b = head.readBodyByte()) != null) {
			body.write(b);
		}
		return body.toByteArray();
	}

	//----- Relay -----
	private void relay(String method, String target, String version, HttpResponseReader request)
			throws IOException, InterruptedException {
		OutputStream clientOut = clientSocket.getOutputStream();
		// Checked before anything else, CONNECT included; a match bumps that entry's count and
		// answers 403.
		String entry = findBlockEntry(target);
		if (entry != null) {
			RecordStore.getInstance().processBlockList(entry, "CountUp");
			writeStatus(clientOut, "403 Forbidden");
			return;
		}
		boolean connect = method.equals("CONNECT");
		if (!connect) {
			if (!target.startsWith("http://")) {
				writeStatus(clientOut, "400 Bad Request");
				return;
			}
			Iterator it = FeelServer.urlTransforms.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				String from = (String) e.getKey();
				if (target.contains(from)) {
					writeRedirect(clientOut, "302 Found", target.replace(from, (String) e.getValue()));
					return;
				}
			}
		}
		// http://host[:port]/path, or host:port for CONNECT
		int pathStart = connect ? -1 : target.indexOf('/', 7);
		String hostPort = connect ? target : target.substring(7, pathStart == -1 ? target.length() : pathStart);
		String path = pathStart == -1 ? "/" : target.substring(pathStart);
		boolean viaProxy = FeelServer.proxyHost != null && !FeelServer.isDirectConnect(hostPort);
		Socket server = new Socket();
		try {
			String host = FeelServer.proxyHost;
			int port = FeelServer.proxyPort;
			if (!viaProxy) {
				int colon = hostPort.lastIndexOf(':');
				// For "[::1]:8080" the last ':' (5) follows ']' (4), so there is a port; for
				// "[::1]" it does not (2 < 4), and port 80 is used.
				boolean hasPort = colon > hostPort.lastIndexOf(']');  // not a colon inside [IPv6]
				host = hasPort ? hostPort.substring(0, colon) : hostPort;
				port = hasPort ? Integer.parseInt(hostPort.substring(colon + 1)) : 80;
			}
			server.connect(new InetSocketAddress(host, port), serverConnectTimeout);
		} catch (IOException | IllegalArgumentException e) {
			server.close();
			writeStatus(clientOut, "502 Bad Gateway");
			return;
		}
		try {
			server.setSoTimeout(serverReadTimeout);
			OutputStream serverOut = server.getOutputStream();
			DataInputStream serverIn = new DataInputStream(server.getInputStream());
			if (connect) {
				if (viaProxy) {
					serverOut.write(("CONNECT " + target + " " + version + "\r\nHost: " + target + "\r\n\r\n").getBytes("ISO-8859-1"));
					HttpResponseReader reply = new HttpResponseReader(serverIn);
					String status = readStatus(reply, clientOut);
					if (status == null) {
						return;
					}
					// A refusal such as 407 is passed through with its head and body, and no
					// tunnel is opened.
					if (!statusCode(status).equals("200")) {
						// The proxy's refusal goes back as it came.
						forwardHead(status, reply, clientOut);
						clientOut.write(readBody(reply));
						return;
					}
				}
				// Sent only after a direct connect or the proxy's 200; the tunnel timeouts apply
				// from here on.
				clientOut.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
				server.setSoTimeout(relayServerReadTimeout);
				clientSocket.setSoTimeout(relayClientReadTimeout);
				new TunnelRelay(clientSocket, server, target).relay();
				return;
			}
			StringBuilder head = new StringBuilder(1024);
			// The proxy needs the absolute target, while an origin server gets only the path.
			head.append(method).append(' ').append(viaProxy ? target : path).append(' ').append(version).append("\r\n");
			String line;
			while ((line = request.nextHeaderLine()) != null) {
				// The name is the text before the first ':'; a line without one yields "" and is
				// kept.
				String name = line.substring(0, Math.max(line.indexOf(':'), 0)).trim().toLowerCase(Locale.ROOT);
				if (!name.equals("connection") && !name.equals("proxy-connection") && !name.equals("keep-alive")
						&& !(FeelServer.noAcceptGzip && name.equals("accept-encoding"))) {
					head.append(line).append("\r\n");
				}
			}
			// Asking the server to close lets the copy loop below treat end of stream as the end
			// of the response.
			head.append("Connection: close\r\n\r\n");
			serverOut.write(head.toString().getBytes("ISO-8859-1"));
			serverOut.write(readBody(request));
			serverOut.flush();

			HttpResponseReader response = new HttpResponseReader(serverIn);
			String status = readStatus(response, clientOut);
			if (status == null) {
				return;
			}
			String contentType = forwardHead(status, response, clientOut);
			// Only a successful GET of HTML goes to the history; the Content-Type is "" when the
			// head has none.
			boolean history = method.equals("GET") && statusCode(status).equals("200")
					&& contentType.toLowerCase(Locale.ROOT).contains("text/html");
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[65536];
			int numberRead;
			while ((numberRead = serverIn.read(buffer)) != -1) {
				clientOut.write(buffer, 0, numberRead);
				// Only the first 60000 bytes are kept for the title: with 59000 stored and 65536
				// read, 1000 more are added.
				if (history && page.size() < 60000) {
					page.write(buffer, 0, Math.min(numberRead, 60000 - page.size()));
				}
			}
			clientOut.flush();
			if (history) {
				String title = new TitleFetcher().readTitle(new BufferedInputStream(new ByteArrayInputStream(page.toByteArray())),
						CharsetUtil.mapCharset(contentType));
				RecordStore.getInstance().logAccess(target, title);
			}
		} finally {
			server.close();
		}
	}

	/**
	 * The block list entry that target starts with (an entry "*abc": that target contains "abc"), or
	 * null. Reads the list on the readers' side of the lock that RecordStore's writers take.
	 */
	private static String findBlockEntry(String target) throws InterruptedException {
		// Polls every 50 ms until the read side is acquired; the finally below always releases it.
		while (!FeelServer.blockListLock.acquire()) {
			Thread.sleep(50);
		}
		try {
			for (Object o : FeelServer.blockList) {
				String entry = (String) o;
				// Entries are tried in list order: "*abc" matches any target containing "abc",
				// while any other entry must be a prefix.
				if (entry.startsWith("*") ? target.contains(entry.substring(1)) : target.startsWith(entry)) {
					return entry;
				}
			}
			return null;
		} finally {
			FeelServer.blockListLock.release();
		}
	}

	/** Reads a server's head and returns its status line; null, after a 502 to the client, when there is none. */
	private static String readStatus(HttpResponseReader head, OutputStream clientOut) throws IOException {
		head.readHeaders();
		String status = head.nextHeaderLine();
		if (status == null) {
			writeStatus(clientOut, "502 Bad Gateway");
		}
		return status;
	}

	private static String statusCode(String statusLine) {
		String[] parts = statusLine.split(" ");
		// "HTTP/1.1 200 OK" gives "200"; a line without a space gives "".
		return parts.length > 1 ? parts[1] : "";
	}

	/** Writes the status line, the rest of the head and the blank line; returns the Content-Type. */
	private static String forwardHead(String status, HttpResponseReader head, OutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder(1024);
		String contentType = "";
		// Starts from the status line already read, then copies every remaining line; when there
		// are several Content-Type lines, the last one is returned.
		for (String line = status; line != null; line = head.nextHeaderLine()) {
			sb.append(line).append("\r\n");
			if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) {
				contentType = line.substring("content-type:".length()).trim();
			}
		}
		out.write(sb.append("\r\n").toString().getBytes("ISO-8859-1"));
		return contentType;
	}
}
