/*
 * End-to-end JUnit tests: FeelServer.main runs on a free local port with config files written into
 * the working folder, and the tests send raw HTTP to it over sockets. Before any test, start()
 * brings up three local servers: an HttpServer origin, an echo server and a small proxy from
 * listen. It then writes the settings, starts main on a daemon thread and polls until the port
 * accepts connections. The helpers read each reply until FeelServer closes the socket, and the
 * clip helpers read RecordStore's static counters. All tests share one server and one database, so
 * each adds its own uniquely named records. The upstream test changes FeelServer's proxy settings
 * only for its own duration.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts FeelServer.main in the tests' working folder (target/work, see pom.xml) and talks to it
 * as a browser set to use it as its proxy would, with a local origin server, a local echo server
 * and a small upstream proxy stand-in.
 */
class FeelServerTest {
	/**
	 * FeelServer's listening port, taken from a probe socket and written into the settings as
	 * Rec_PortNo.
	 */
	static int port;
	static String originUrl;
	static int echoPort;
	static int upstreamPort;
	/**
	 * A copy-on-write list, because the proxy's connection threads add to it while test threads
	 * read it.
	 */
	static final List<String> upstreamRequests = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Removing the database file makes each run start with an empty record store.
		Files.deleteIfExists(Path.of("feelClip.db"));
		Files.createDirectories(Path.of("log"));
		Files.createDirectories(Path.of("conf"));
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", FeelServerTest::serveOrigin);
		origin.start();
		originUrl = "http://127.0.0.1:" + origin.getAddress().getPort();
		echoPort = listen(false);
		upstreamPort = listen(true);
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		Files.writeString(Path.of("conf/AccessClipConf.prop"), "AC_Host 127.0.0.1\nRec_PortNo " + port
				+ "\nHTTP_NoAcceptGzip true\nTo_Direct_Connect_List 127.0.0.1|*.suffix.test|prefix*\n");
		// One transform rule: the text to find, then its replacement.
		Files.writeString(Path.of("conf/UrlTransform.prop"), "http://old.transform.test/ " + originUrl + "/new/\n");
		// A daemon thread, so a main that never returns does not keep the JVM alive.
		Thread main = new Thread(() -> FeelServer.main(new String[] { "-ipv4" }));
		main.setDaemon(true);
		main.start();
		// Up to 101 attempts 100 ms apart, about ten seconds, after which the last connect failure
		// is rethrown.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Pages titled by their path that list the request's head and body, and send back the request's
	 * X-Name header as their own; /sjis and /gzip as named.
	 */
	static void serveOrigin(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		if (path.equals("/sjis")) {
			ex.getResponseHeaders().add("Content-Type", "text/html");
			// The header carries no charset, so the title can only be read correctly through the
			// meta tag.
			body = "<html><head><meta charset=\"Shift_JIS\"><title>日本語のページ</title></head></html>".getBytes("Shift_JIS");
		} else {
			ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
			if (ex.getRequestHeaders().containsKey("X-Name")) {
				// Echoing X-Name lets a test check that response header bytes come back unchanged.
				ex.getResponseHeaders().add("X-Name", ex.getRequestHeaders().getFirst("X-Name"));
			}
			StringBuilder page = new StringBuilder("<html><head><title>Page " + path + "</title></head><body>\n");
			// Listing the received headers and body in the page shows the tests exactly what
			// FeelServer forwarded.
			ex.getRequestHeaders().forEach((k, v) -> page.append(k).append(": ").append(v.get(0)).append('\n'));
			page.append(new String(ex.getRequestBody().readAllBytes(), UTF_8)).append("</body></html>");
			body = page.toString().getBytes(UTF_8);
			// The gzip page replaces the body with a different, compressed page, so its title is
			// found only after decompression.
			if (path.equals("/gzip")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
					gz.write("<html><head><title>Gzip page</title></head></html>".getBytes(UTF_8));
				}
				body = zipped.toByteArray();
				ex.getResponseHeaders().add("Content-Encoding", "gzip");
			}
		}
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/**
	 * An echo server; or, as upstream, a proxy stand-in that records each request line, refuses a
	 * CONNECT to refused.test with 407, echoes after any other CONNECT, and answers other requests itself.
	 */
	static int listen(boolean upstream) throws IOException {
		// Port 0 on loopback picks any free port, which the caller gets back from the return
		// value.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try {
					// One thread per connection, so a held-open tunnel does not block later
					// accepts.
					Socket s = server.accept();
					new Thread(() -> {
						try (s) {
							InputStream in = s.getInputStream();
							OutputStream out = s.getOutputStream();
							if (upstream) {
								String head = readHead(in);
								String line = head.substring(0, head.indexOf("\r\n"));
								upstreamRequests.add(line);
								if (line.startsWith("CONNECT refused.test")) {
									// Six bytes of body, "denied", matching the Content-Length.
									out.write("HTTP/1.1 407 Proxy Authentication Required\r\nContent-Length: 6\r\n\r\ndenied".getBytes(UTF_8));
									return;
								} else if (!line.startsWith("CONNECT")) {
									// This reply has no Content-Length, so it ends when the
									// try-with-resources closes the socket.
									out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\nfrom upstream".getBytes(UTF_8));
									return;
								}
								out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
							}
							// Copies everything back until the client closes; after a CONNECT this
							// makes the tunnel echo.
							in.transferTo(out);
						} catch (IOException e) {
						}
					}).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// Reads one byte at a time so nothing past the blank line is consumed; at end of stream
		// the partial head is returned.
		while (!head.toString(UTF_8).endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b == -1) {
				break;
			}
			head.write(b);
		}
		return head.toString(UTF_8);
	}

	static String send(String request) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write(request.getBytes(UTF_8));
			// Reads until FeelServer closes the connection, as it does after every response.
			return new String(s.getInputStream().readAllBytes(), UTF_8);
		}
	}

	static String get(String target) throws IOException {
		return send("GET " + target + " HTTP/1.1\r\nHost: test\r\n\r\n");
	}

	static String post(String form) throws IOException {
		// form.length() counts characters, which equals the byte count because every caller passes
		// ASCII.
		return send("POST /postUrl: HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
				+ form.length() + "\r\n\r\n" + form);
	}

	/** Opens a CONNECT tunnel, checks that "ping" comes back through it, and returns the answer's head. */
	static String tunnel(String hostPort) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			// A ten-second limit makes a stuck tunnel fail the test instead of hanging it.
			s.setSoTimeout(10000);
			s.getOutputStream().write(("CONNECT " + hostPort + " HTTP/1.1\r\nHost: " + hostPort + "\r\n\r\n").getBytes(UTF_8));
			String head = readHead(s.getInputStream());
			// Only an established tunnel is pinged; any other head is returned for the caller to
			// check.
			if (head.startsWith("HTTP/1.1 200")) {
				s.getOutputStream().write("ping".getBytes(UTF_8));
				assertEquals("ping", new String(s.getInputStream().readNBytes(4), UTF_8));
			}
			return head;
		}
	}

	static String clipList() throws IOException {
		return get("/ClipList;Print;");
	}

	static String clipSearch(String words) throws IOException {
		return post("SearchWord=" + words);
	}

	static long clip(String path) throws IOException {
		get("/ClipList;" + originUrl + path);
		// Read after the reply has arrived, when the clip added by this request has set the
		// counter.
		return RecordStore.lastClipNumber;
	}

	static void clipPriority(long number, int steps) throws IOException {
		// Each request moves the priority one step; negative steps put "-" before the number.
		for (int i = 0; i < Math.abs(steps); i++) {
			get("/ClipList;Priority;" + (steps < 0 ? "-" : "") + number);
		}
	}

	static String find(String regex, String page) {
		Matcher m = Pattern.compile(regex).matcher(page);
		// Fails with the regex as the message when nothing matches, so find only returns real
		// groups.
		assertTrue(m.find(), regex);
		return m.group(1);
	}

	@Test
	void ownPagesAnswerInOriginAndAbsoluteFormAndUnknownPathsGet404() throws IOException {
		String icon = get("/favicon.ico");
		assertTrue(icon.startsWith("HTTP/1.1 200 OK") && icon.contains("Content-Type: image/x-icon"), icon);
		assertTrue(icon.contains("Content-Length: " + FeelServer.iconData.length));
		// The absolute form naming FeelServer's own host and port must be answered as a page, not
		// relayed.
		String page = get("http://127.0.0.1:" + port + "/UrlFilter;Print;");
		assertTrue(page.startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\nConnection: close"));
		assertTrue(page.contains("<title>UrlFilter</title>"));
		assertTrue(get("/nothing-here").startsWith("HTTP/1.1 404"));
		assertTrue(post("Other=1").startsWith("HTTP/1.1 404"));
	}

	@Test
	void relaysGetWithItsBodyToHistoryAndOtherMethodsWithout() throws IOException {
		String reply = get(originUrl + "/relayed-page?x=1");
		assertTrue(reply.startsWith("HTTP/1.1 200 OK"), reply);
		assertTrue(reply.contains("<title>Page /relayed-page</title>"));
		assertTrue(get("/HttpHistory;").contains("Page /relayed-page"));

		// The nine-byte body "sent=body" must reach the origin, which echoes it in the page.
		String posted = send("POST " + originUrl + "/posted-page HTTP/1.1\r\nHost: x\r\nContent-Length: 9\r\n\r\nsent=body");
		assertTrue(posted.contains("<title>Page /posted-page</title>") && posted.contains("sent=body"), posted);
		assertFalse(get("/HttpHistory;").contains("Page /posted-page"));
	}

	@Test
	void historySearchExcludesCaretWordsAndPages() throws IOException {
		long before = RecordStore.lastAccessNumber;
		RecordStore.getInstance().logAccess("http://history.test/1", "hist alpha beta gamma");
		RecordStore.getInstance().logAccess("http://history.test/2", "hist alpha delta");
		String both = post("HHSearchWord=alpha+gamma");
		assertTrue(both.contains("hist alpha beta gamma") && !both.contains("hist alpha delta"));
		// %5E is an encoded "^"; the test expects it to exclude pages containing the word after
		// it.
		String excluded = post("HHSearchWord=hist+alpha%5Egamma");
		assertTrue(excluded.contains("hist alpha delta") && !excluded.contains("hist alpha beta gamma"));
		String paged = get("/HttpHistory;A[" + (before + 1));
		assertTrue(paged.contains("hist alpha beta gamma") && !paged.contains("hist alpha delta"));
	}

	@Test
	void tunnelsConnectBothWays() throws IOException {
		assertTrue(tunnel("127.0.0.1:" + echoPort).startsWith("HTTP/1.1 200 Connection established\r\n\r\n"));
	}

	@Test
	void upstreamProxyCarriesConnectAndGetButNotDirectHosts() throws IOException {
		// Only proxyHost is reset afterwards; with it null, proxyPort is never used.
		FeelServer.proxyHost = "127.0.0.1";
		FeelServer.proxyPort = upstreamPort;
		try {
			// localhost is not on the direct list, so the request goes to the upstream server,
			// which answers it itself; port 1 is never dialled.
			String viaProxy = get("http://localhost:1/via-proxy");
			assertTrue(viaProxy.endsWith("from upstream"), viaProxy);
			assertTrue(upstreamRequests.contains("GET http://localhost:1/via-proxy HTTP/1.1"));

			assertTrue(tunnel("localhost:443").startsWith("HTTP/1.1 200"));
			assertTrue(upstreamRequests.contains("CONNECT localhost:443 HTTP/1.1"));
			String refused = send("CONNECT refused.test:443 HTTP/1.1\r\n\r\n");
			assertTrue(refused.startsWith("HTTP/1.1 407") && refused.endsWith("denied"), refused);

			assertTrue(get(originUrl + "/direct").contains("<title>Page /direct</title>"));
			assertFalse(upstreamRequests.stream().anyMatch(line -> line.contains("/direct")));
		} finally {
			FeelServer.proxyHost = null;
		}
	}

	@Test
	void directConnectListMatchesExactSuffixAndPrefixPatterns() {
		assertTrue(FeelServer.isDirectConnect("127.0.0.1:8080"));
		// The exact pattern must not match a longer address; in the check above, the port after
		// ':' is ignored.
		assertFalse(FeelServer.isDirectConnect("127.0.0.10"));
		assertTrue(FeelServer.isDirectConnect("www.suffix.test:443"));
		assertFalse(FeelServer.isDirectConnect("www.suffix.test.other"));
		assertTrue(FeelServer.isDirectConnect("prefixhost.test"));
		assertFalse(FeelServer.isDirectConnect("the.prefixhost.test"));
	}

	@Test
	void blockedUrlsAreRefusedAndCounted() throws IOException {
		String entry = originUrl + "/blocked";
		get("/UrlFilter;" + entry);
		assertTrue(get(entry + "/page").startsWith("HTTP/1.1 403"));
		// Pulls the count column of this entry's row; one refused request shows as "00000001".
		String count = find("col4\">(\\d+)</th>\n[^\n]*\n <th class=\"col6\">" + Pattern.quote(entry) + "<", get("/UrlFilter;Print;"));
		assertEquals("00000001", count);

		get("/UrlFilter;*blocked-anywhere");
		assertTrue(get(originUrl + "/a/blocked-anywhere/b").startsWith("HTTP/1.1 403"));
	}

	@Test
	void urlFilterRegistersChangesPriorityAndDeletes() throws IOException {
		String page = get("/UrlFilter;ads.filter.test:443");
		String number = find("col6\">ads.filter.test:443</th>\n <th class=\"col7\"><a href=\"[^\"]*/UrlFilter;Delete;(\\d+)\"", page);
		// CONNECT targets are checked against the block list too, so this tunnel is refused with
		// 403.
		assertTrue(tunnel("ads.filter.test:443").startsWith("HTTP/1.1 403"));
		get("/UrlFilter;Priority;" + number);
		get("/UrlFilter;Priority;" + number);
		page = get("/UrlFilter;Priority;-" + number);
		// Two steps up and one down leave the priority at 1.
		assertEquals("1", find("UrlFilter;Priority;" + number + "\" class=\"btn-priority-radius\" title=\"Priority up\" >(-?\\d+)", page));
		assertFalse(get("/UrlFilter;Delete;" + number).contains("ads.filter.test:443"));
		assertFalse(FeelServer.blockList.contains("ads.filter.test:443"));
	}

	@Test
	void clipsShowTheFetchedTitleFromHeaderMetaOrGzipCharset() throws IOException {
		String page = get("/ClipList;" + originUrl + "/clip-page");
		assertTrue(page.contains("value=\"Page /clip-page\" name=\"Rename\"") && page.contains("--- Hit:1 ---"), page);
		assertTrue(get("/ClipList;" + originUrl + "/sjis").contains("value=\"日本語のページ\" name=\"Rename\""));
		assertTrue(get("/ClipList;" + originUrl + "/gzip").contains("value=\"Gzip page\" name=\"Rename\""));
	}

	@Test
	void clipsAreRenamedReprioritisedCheckedAndDeleted() throws Exception {
		long number = clip("/to-edit");
		// "Renamed+%26+kept" decodes to "Renamed & kept", which the list shows escaped as "&amp;".
		String renamed = post("Rename=Renamed+%26+kept&number=" + number + "&hitCount=line1");
		assertTrue(renamed.startsWith("HTTP/1.1 303") && renamed.contains("/ClipList;Print;#line1\r\n"), renamed);
		assertTrue(clipList().contains("value=\"Renamed &amp; kept\" name=\"Rename\""));

		clipPriority(number, 2);
		clipPriority(number, -1);
		String priorityUp = "ClipList;Priority;" + number + "#line\\d+\" class=\"btn-priority-radius\" title=\"Priority up\" tabindex=\"-1\">(-?\\d+)";
		assertEquals("1", find(priorityUp, clipList()));

		String hits = find("(--- Hit:\\d+ ---)", clipList());
		// A non-numeric delete must leave the hit count and the clips unchanged.
		String mistake = get("/ClipList;Delete;abc");
		assertTrue(mistake.contains(hits) && mistake.contains("Renamed &amp; kept"));

		// Editing the title directly in the database, bypassing RecordStore, should make the
		// stored checksum no longer match.
		try (PreparedStatement st = RecordStore.getInstance().connection.prepareStatement("update F_bookmark set u_title = ? where number = ?")) {
			st.setString(1, "tampered");
			st.setLong(2, number);
			st.executeUpdate();
		}
		assertTrue(clipList().contains("'Title' ---Checksum does not match.---"));

		assertFalse(get("/ClipList;Delete;" + number).contains("value=\"tampered\""));
	}

	@Test
	void clipListSearchesByWordsCaretPriorityAndPage() throws IOException {
		long redApple = clip("/search-red-apple");
		clip("/search-green-apple");
		long redCherry = clip("/search-red-cherry");
		clipPriority(redApple, 2);
		clipPriority(redCherry, -1);
		// In the queries, %5E is "^", %5B is "[" and %7E is "~", so "P%5B-1%7E0" reads "P[-1~0".
		String[][] cases = {
				// query, the paths listed among the three (r: red-apple, g: green-apple, c: red-cherry)
				{ "red+apple", "r" }, { "search-%5Egreen", "rc" }, { "P%5B2", "r" }, { "P%5B-1%7E0", "gc" },
				{ "P%5B1u", "r" }, { "P%5B0d", "gc" }, { "P%5B-1+red", "c" } };
		for (String[] c : cases) {
			String page = clipSearch(c[0]);
			assertEquals(c[1].contains("r"), page.contains("Page /search-red-apple"), c[0]);
			assertEquals(c[1].contains("g"), page.contains("Page /search-green-apple"), c[0]);
			assertEquals(c[1].contains("c"), page.contains("Page /search-red-cherry"), c[0]);
		}
		String paged = get("/ClipList;Print;A[" + redApple);
		assertTrue(paged.contains("Page /search-red-apple") && !paged.contains("Page /search-green-apple"));
	}

	@Test
	void transformedUrlsAreRedirected() throws IOException {
		String reply = get("http://old.transform.test/a?b=1");
		assertTrue(reply.startsWith("HTTP/1.1 302") && reply.contains("Location: " + originUrl + "/new/a?b=1\r\n"), reply);
	}

	@Test
	void headersKeepTheirRawBytesButHopByHopAndAcceptEncodingAreDroppedWhenSet() throws IOException {
		// The X-Name value carries non-ASCII bytes, which must reach the origin and come back
		// unchanged.
		String reply = send("GET " + originUrl + "/headers HTTP/1.1\r\nHost: x\r\nAccept-Encoding: gzip\r\n"
				+ "Proxy-Connection: keep-alive\r\nX-Kept: yes\r\nX-Name: attachment; filename=\"日本語.pdf\"\r\n\r\n");
		// The origin's header map hands the name back as "X-name", so only the value is compared
		// as sent.
		assertTrue(reply.contains("\r\nX-name: attachment; filename=\"日本語.pdf\"\r\n"), reply);
		// Everything after the response head is lowercased, so the header names listed by the
		// origin can be matched in any case.
		String body = reply.substring(reply.indexOf("\r\n\r\n")).toLowerCase();
		assertTrue(body.contains("x-kept: yes") && body.contains("connection: close"), body);
		assertFalse(body.contains("accept-encoding") || body.contains("proxy-connection"));
	}

	@Test
	void unreachableServerGives502() throws IOException {
		int closedPort;
		// Closing the probe leaves a port with nothing listening, so the connect fails.
		try (ServerSocket probe = new ServerSocket(0)) {
			closedPort = probe.getLocalPort();
		}
		assertTrue(get("http://127.0.0.1:" + closedPort + "/").startsWith("HTTP/1.1 502"));
	}
}
