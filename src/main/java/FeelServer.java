/*
 * Runs a local relay server. main reads settings from two property files, sets JVM proxy
 * properties and ClientHandler timeouts, then binds a listening socket and hands each accepted
 * connection to a ClientHandler on a fixed pool of worker threads. All settings are stored in
 * static fields before the first accept. The accept loop can limit clients to loopback addresses,
 * and it sheds load when the pool's queue is full. Synchronized helpers keep a shared count drawn
 * as a text bar, and isDirectConnect matches a host against the configured bypass list.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static, so the configuration, counters and pools are shared by the whole
 * process.
 */
final class FeelServer {
	/**
	 * Count shown by the progress bar; it is only changed inside the static synchronized methods,
	 * which share the class lock.
	 */
	private static int progress = 0;
	/**
	 * Reused buffer for the bar text; it is cleared and rebuilt on each change, so it always
	 * reflects the current count.
	 */
	private static StringBuilder progressBar = new StringBuilder(20);
	private static ServerSocket serverSocket;
	private static ThreadPoolExecutor workerPool;

	/**
	 * main overwrites this initial value; it ends up true only when Display_ConnectIpAddress is
	 * exactly "true".
	 */
	static boolean displayConnectIpAddress = true;
	static ExecutorService cachedExecutor;

	static java.util.List blockList = new ArrayList(100);
	static CharsetUtil blockListLock = new CharsetUtil();
	static Map urlTransforms = new LinkedHashMap();
	/**
	 * Read only through getSetting; LinkedHashMap keeps entries in the order the loader inserted
	 * them.
	 */
	private static Map accessClipConf = new LinkedHashMap();

	static int receivePort;
	static String acHost;
	static String proxyHost;
	static int proxyPort;
	private static String directConnectList;
	/**
	 * Entries split from To_Direct_Connect_List; they may include empty or very short strings,
	 * which isDirectConnect skips.
	 */
	private static java.util.List directConnectHosts = new ArrayList(100);
	static boolean noAcceptGzip;

	static byte[] iconData;

	public static void main(String[] args) {
		// The property is set before any networking code runs, because the JVM reads
		// java.net.preferIPv6Addresses when its address classes are first initialized.
		boolean preferIPv6 = true;                               // Default: prefer IPv6 addresses
		if (args.length > 0) {
			// Only the first argument is checked, and only an exact "-ipv4" changes the
			// preference.
			if (args[0].equals("-ipv4")) {
				preferIPv6 = false;                            // Prefer IPv4
				System.out.println("///// Prefer IPv4 addresses /////\n");
			}
		}
		if (preferIPv6) {
			System.setProperty("java.net.preferIPv6Addresses", "true");
		}

		// Taken before the hook is registered so the hook lambda can capture it as an effectively
		// final local.
		final RecordStore recordStore = RecordStore.getInstance();

		// The accept loop below never returns normally, so the process ends through JVM exit (for
		// example Ctrl+C) and this hook closes the DB connection. The inner try lets a failed
		// close still reach the Finished message.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				System.out.print(".....");

				//----- Close DB -----
				{
					try {
						recordStore.connection.close();
					} catch (Exception ex) {
						System.out.println("DB close Exception.");
					}
				}

				System.out.println("  Finished.\n");
			} catch (Exception ex) {
				System.out.println("Shutdown Exception.");
			}
		}));

		//----- Properties -----
		RecordStore.loadPropertyFile(urlTransforms, "conf/UrlTransform.prop");  // URL 編集
		// Both files must be loaded before the first getSetting call, since getSetting only
		// searches accessClipConf.
		RecordStore.loadPropertyFile(accessClipConf, "conf/AccessClipConf.prop");  // 環境設定

		//----- Get setting -----
		acHost = getSetting("AC_Host");                            // AccessClip host address
		// The loopback default also turns on the incoming filter further down.
		if (acHost == null) {
			acHost = "127.0.0.1";
		}
		String recPort = getSetting("Rec_PortNo");
		proxyHost = getSetting("To_Proxy_Server");
		String tmpPort = getSetting("To_Proxy_PortNo");
		directConnectList = getSetting("To_Direct_Connect_List");  // Exclude From Proxy Host List
		if (directConnectList != null) {
			// Splitting on one or more pipes collapses repeated separators: "a.com||*b.com" gives
			// [a.com, *b.com]. A leading pipe yields an empty first entry.
			String[] hosts = directConnectList.split("[\\|]+");
			for (String host : hosts) {
				directConnectHosts.add(host);
			}
		}

		//----- Receive PortNo -----
		if (recPort == null) {
			// A missing, non-numeric or out-of-range value falls back to port 80. For example,
			// "70000" parses but fails the range check below.
			receivePort = 80;
		} else {
			try {
				receivePort = Integer.valueOf(recPort);
			} catch (NumberFormatException ex) {
				receivePort = 80;
			}
		}
		if (receivePort < 0 || receivePort > 65535) {
			receivePort = 80;
		}

		//----- Proxy Server -----
		System.out.println("");
		// Proxying is enabled only when both a host and a numeric port are given. A missing or bad
		// port clears proxyHost, which skips all proxy setup below.
		if (tmpPort == null) {
			proxyHost = null;
		} else {
			try {
				proxyPort = Integer.valueOf(tmpPort);
			} catch (NumberFormatException ex) {
				proxyHost = null;
			}
		}
		if (proxyHost != null) {
			System.out.println("＝＝＝＝＝＝＝ Proxy settings ＝＝＝＝＝＝＝");
			System.out.println("To_Proxy_Server           = [" + proxyHost + "]");
			System.out.println("To_Proxy_PortNo           = [" + proxyPort + "]");
			if (directConnectList != null) {
				System.out.println("To_Direct_Connect_List    = [" + directConnectList + "]");
			}

			// The raw port string is passed here; it is the same text that parsed as proxyPort.
			System.setProperty("http.proxyHost", proxyHost);
			System.setProperty("http.proxyPort", tmpPort);
			System.setProperty("https.proxyHost", proxyHost);
			System.setProperty("https.proxyPort", tmpPort);
			if (directConnectList != null) {
				// The list keeps its pipe-separated form from the file, which matches the
				// separator the JDK expects in http.nonProxyHosts.
				System.setProperty("http.nonProxyHosts", directConnectList);
			}
			System.out.println("");
		}

		//----- HTTP Options -----
		System.out.println("＝＝＝＝＝＝＝ HTTP NoAcceptGzip setting ＝＝＝＝＝＝＝");
		String tmp;

		tmp = getSetting("HTTP_NoAcceptGzip");
		if (tmp == null) {
			noAcceptGzip = false;
			System.out.println("HTTP_NoAcceptGzip         = [false]");
		} else {
			try {
				// Any value other than exactly "true" (case-sensitive) counts as false.
				if (tmp.equals("true")) {
					System.out.println("HTTP_NoAcceptGzip         = [true]");
					noAcceptGzip = true;
				} else {
					System.out.println("HTTP_NoAcceptGzip         = [false]");
					noAcceptGzip = false;
				}
			} catch (Exception ex) {
			}
		}
		System.out.println("");

		//----- Timeout values -----
		System.out.println("＝＝＝＝＝＝＝ Timeout settings ＝＝＝＝＝＝＝");
		// Each timeout is given in seconds and accepted only from 1 to 3600, then stored in
		// milliseconds: 30 becomes 30000. An invalid value leaves the ClientHandler field
		// unchanged.
		tmp = getSetting("Client_Read_Timeout");
		if (tmp != null) {
			try {
				int time = Integer.valueOf(tmp);
				if (time > 0 && time <= 3600) {
					ClientHandler.clientReadTimeout = time * 1000;
				} else {
					System.out.println("Number is out of range.");
				}
			} catch (NumberFormatException ex) {
				System.out.println("Number format error.");
			}
		}

		tmp = getSetting("Server_Connect_Timeout");
		if (tmp != null) {
			try {
				int time = Integer.valueOf(tmp);
				if (time > 0 && time <= 3600) {
					ClientHandler.serverConnectTimeout = time * 1000;
				} else {
					System.out.println("Number is out of range.");
				}
			} catch (NumberFormatException ex) {
				System.out.println("Number format error.");
			}
		}

		tmp = getSetting("Server_Read_Timeout");
		if (tmp != null) {
			try {
				int time = Integer.valueOf(tmp);
				if (time > 0 && time <= 3600) {
					ClientHandler.serverReadTimeout = time * 1000;
				} else {
					System.out.println("Number is out of range.");
				}
			} catch (NumberFormatException ex) {
				System.out.println("Number format error.");
			}
		}

		tmp = getSetting("Relay_Server_Read_Timeout");
		if (tmp != null) {
			try {
				int time = Integer.valueOf(tmp);
				if (time > 0 && time <= 3600) {
					ClientHandler.relayServerReadTimeout = time * 1000;
				} else {
					System.out.println("Number is out of range.");
				}
			} catch (NumberFormatException ex) {
				System.out.println("Number format error.");
			}
		}

		tmp = getSetting("Relay_Client_Read_Timeout");
		if (tmp != null) {
			try {
				int time = Integer.valueOf(tmp);
				if (time > 0 && time <= 3600) {
					ClientHandler.relayClientReadTimeout = time * 1000;
				} else {
					System.out.println("Number is out of range.");
				}
			} catch (NumberFormatException ex) {
				System.out.println("Number format error.");
			}
		}

		// The stored values are in milliseconds, so they are divided back by 1000 with integer
		// division for display.
		System.out.println("Client_Read_Timeout       = [" + ClientHandler.clientReadTimeout / 1000 + "]");
		System.out.println("Server_Connect_Timeout    = [" + ClientHandler.serverConnectTimeout / 1000 + "]");
		System.out.println("Server_Read_Timeout       = [" + ClientHandler.serverReadTimeout / 1000 + "]");
		System.out.println("Relay_Server_Read_Timeout = [" + ClientHandler.relayServerReadTimeout / 1000 + "]");
		System.out.println("Relay_Client_Read_Timeout = [" + ClientHandler.relayClientReadTimeout / 1000 + "]");
		System.out.println("");

		//----- Display connect IP address -----
		tmp = getSetting("Display_ConnectIpAddress");
				// Unlike the field's initial value, a missing setting here means false.
				if (tmp == null) {                                  // 未設定の場合はfalse相当
						displayConnectIpAddress = false;
				} else {
						try {
								if (tmp.equals("true")) {
										System.out.println("───");
										System.out.println("Display_ConnectIpAddress  = [true]");
										displayConnectIpAddress = true;
								} else {
										displayConnectIpAddress = false;
								}
						} catch (Exception ex) {

						}
				}

		////////////////////////////////////////////////////////////////////////////////////
		//----- set icon -----
		String iconBase64 = "AAABAAEAICAAAAAAIACoEAAAFgAAACgAAAAgAAAAQAAAAAEAIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAD/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////3tTE/76piv+/q43/v6uO/7+rjv+/q47/v6uO/7+rjv+/q47/v6uO/7+rjv+/q47/v6uO/7+rjv+/q47/v6uO/7+rjv+/q47/v6uO/7+rjv+/q47/v6uO/7+rjv+/q47/v6uO/7+rjf+9qYr/3dPD/////////////////97Uxf+HYSn/h2Eo/4dhKP+IYyv/pIxn/6aWe/+nmYD/ppFx/4xpM/+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSn/3dPD////////////vqqL/4dhKP+HYSj/imYv/6WVe/+lmIH/ppFv/6SNaP+mlnz/pZiC/4tnMf+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+9qYr////////////ArI7/h2Eo/4ZgJ/+lknT/pZV6/4hjK/+HYSj/h2Eo/4dhKP+kknX/pJR4/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/7+rjv///////////8Csjv+HYSj/k3JA/6yklP+Sbzz/h2Eo/4dhKP+HYSj/h2Eo/4plLv+kl3//ooxp/4ZgJ/+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/v6uO////////////wKyO/4dhKP+njWb/p5uG/4ZgJ/+HYSj/h2Eo/4dhKP+HYSj/h2Eo/6WLZP+kmYX/mn5U/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+/q47////////////ArI7/h2Eo/5p6TP+on47/kG47/4dhKP+HYSj/h2Eo/4dhKP+MaDL/p52J/62bfv+kmYb/k3JB/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/7+rjv///////////8Csjv+HYSj/hmAn/6KNav+jln7/imYv/4dhKP+HYSj/h2Eo/4dhKP+XeEn/pJqG/6+egv+kmIL/jGkz/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/v6uO////////////wKyO/4dhKP+HYSj/h2Eo/6STd/+kk3f/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+dg1r/o5iE/62fhv+llHn/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+/q47////////////ArI7/h2Eo/4dhKP+GYCf/jWkz/6OWfv+ijGr/hmAn/4dhKP+HYSj/h2Eo/4ZgJ/+jjm3/p5qD/6aZg/+ijWr/hmAn/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/7+rjv///////////8Csjv+GYCf/h2Eo/5V0Qv+pnor/mXpM/6OYg/+dg1v/hmAn/4dhKP+HYSj/h2Eo/4diKf+klHn/r6GJ/6SZhv+bf1X/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/v6uO////////////rJ6J/2NHHf95VyP/hV8n/6KMav+jlX3/mXtN/6OZhv+XeUz/h2Eo/4dhKP+HYSj/h2Eo/4xoMv+jloD/sqOK/6SZhv+Uc0L/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+/q47////////////84K3/0aNQ/5RyNv9kSSD/Y0cd/5iJcf+iknf/m39U/6OZhf+ScT//h2Eo/4dhKP+HYSj/h2Eo/5NxP/+kmYb/sqOL/6OXgf+MaDL/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/7+rjv////////////7hrv//x2T//8dk//3GY//VplL/nHo+/5CDbf+JeV//kHxd/6KWgP+OajX/h2Eo/4dhKP+HYSj/h2Eo/5l8UP+kmob/sKOM/6SUef+HYSn/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/v6uO/////////////+Gu///HZP//x2T//8dk///HZP//x2T//cpt/+DWxf+pmX//k4Ro/4Z5Zv96WSj/hF8n/4dhKP+HYSj/hmAn/6CIY/+nnIf/qp6K/6ONav+GYCf/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+/q47/////////////4a7//8dk///HZP//x2T//8dk///HZP//x2T//s14//747//915L/3syr/7euoP9qTyT/XkMb/3VTIv+EXif/hmAn/6SRc/+vo47/pZuI/5t/Vf+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/h2Eo/7+rjv/////////////hrv//x2T//8dk///HZP//x2T//8dk///HZP//x2T//dKF//758f/90of//fLd//3isf/gr1f/o349/21SJP9eQxv/dlYn/6CTfP+1qJP/pJqG/5NyQf+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+HYSj/v6uO/////////////+Gu///HZP//x2T//8dk///HZP//x2T//8dk///HZP//xmP//diW//747f/90YP//vbp//3anP//x2P//sdk/+SyWP+ngT7/fGM5/4Z+cf+qn47/oZV//4xoMv+HYSj/h2Eo/4dhKP+HYSj/h2Eo/4dhKP+/q47/////////////4a7//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP//xmP//d+q//704v/90oX//vnw//3Uiv//x2T//8dk///HZP/+x2T/7sN2/8O+uP+jmoz/hnhk/3FRIv+CXSb/hmAn/4dhKP+HYSj/h2Eo/7+rjv/////////////hrv//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP/+xmT//ee///3u0v/91Y3//vnx//7Pe///x2T//8dk///HZP//xmP//due//337f/u5tn/uamN/3ZZKf9bQRr/b1Ag/4FdJv+GYCf/v6uO/////////////uGu///HZP//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP/+x2b//e7R//3nwP/92p3//vbq//7Lcf//x2T//8dk///HZP/+xmP//ejD//zw2//++fD//dSL/+66Xf+zikP/eVwq/1tBGv+un4j////////////+4a7//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP/+yWv//vPh//3gq//94rH//vLd//7Iaf//x2T//8dk///HZP/91I3//fnx//3WkP/++e///sty///HZP//x2T/8Lxe/+HKof////////////7hrv//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP/+zHT//vfs//3Yl//96cb//ezM//7HZf//x2T//8Zj//3grf/979X//sZj//3owv/95r7//8dj///HZP//x2T//+Gt/////////////+Gu///HZP//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP/+0H///vnx//3Ui//98Nf//erJ//3am//95bv//fnw//3Qf///x2T//d6o//3u0v//xmP//8dk///HZP//4a3/////////////4a7//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP/91o///vnv//3Rg//958D//fLf//3ow//+znn//8dk//7GZP/979b//d+r///HZP//x2T//8dk//7hrf/////////////hrv//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HY//93KD//vbo//7LcP//xmP//8dk///HZP//xmP//due//736//+yWv//8dk///HZP//x2T//uGt/////////////+Gu///HZP//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk//7GY//94rP//fPh//3Xk//90YP//deT//3qyf/9+O3//c9+///HZP//x2T//8dk///HZP//4a3/////////////4Kr//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk//7HZP/93qf//fbq//78+P/99uj//eS4//7KcP//x2T//8dk///HZP//x2T//8dk///gqv/////////////v1P//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP//x2T//8dk///HZP/+xmP//sdm//7GY///x2T//8dk///HZP//x2T//8dk///HZP//x2T//+/U///////////////////v1P/+4Kr//t+o///fqP//36j//9+o///fqP//36j//9+o///fqP//36j//9+o///fqP//36j//9+o///fqP//36j//9+o///fqP//36j//9+o///fqP//36j//9+o///fqP//36j//uCr///v1f//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
		// The Base64 text is decoded once at startup; only the decoded bytes are kept in a field.
		iconData = Base64.getDecoder().decode(iconBase64.getBytes());

		////////////////////////////////////////////////////////////////////////////////////

		try {
			System.out.println("───");
			System.out.println("Host                      = [" + acHost + "]");
			System.out.println("Receive port number       = [" + receivePort + "]");

			int incommingForFirewall = 0;
			// The filter turns on only when AC_Host is a loopback address. Any other host accepts
			// connections from every address and only logs them.
			if (acHost.equals("127.0.0.1") || acHost.equals("[::1]")) {
				System.out.println("Incomming filter is ON.");
				incommingForFirewall = 1;
			} else {
				System.out.println("\n※※※ Incomming filter is OFF.  Because AC_Host:" + acHost);
			}

			cachedExecutor = Executors.newCachedThreadPool();

			// With 200 fixed threads and a queue of 50, at most 200 connections run and 50 wait.
			// The next one is rejected by AbortPolicy.
			ArrayBlockingQueue queue = new ArrayBlockingQueue(50);
			workerPool = new ThreadPoolExecutor(200, 200, 0, TimeUnit.MILLISECONDS, queue,
					new ThreadPoolExecutor.AbortPolicy());  // execute() throws RejectedExecutionException when the queue is full.

			// The socket binds on all local addresses, and AC_Host does not limit the bind; that
			// is why the loop filters by client address. A busy port throws BindException, which
			// is caught below.
			serverSocket = new ServerSocket(receivePort);

			GregorianCalendar cl = new GregorianCalendar();
			// Locale.US fixes the day names. This formatter is reused in the loop, which runs only
			// on this one accepting thread.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd(EEE)HH:mm:ss", Locale.US);
			String currentTime = sdf.format(cl.getTime());

			System.out.println("-------------------------------------------------------------");
			System.out.println("       " + currentTime + "    Started AccessClip.");
			System.out.println("-------------------------------------------------------------");

			// From here on, everything printed through System.out is discarded, including the
			// accept loop's messages and the progress bar. The banner above is the last visible
			// output.
			System.setOut(new PrintStream(OutputStream.nullOutputStream()));

			for (;;) {
				Socket socket = serverSocket.accept();
				GregorianCalendar now = new GregorianCalendar();
				String time = sdf.format(now.getTime());
				InetAddress address = socket.getInetAddress();
				String ipAddress = address.getHostAddress();

				if (incommingForFirewall == 1) {
					// getHostAddress writes IPv6 loopback as 0:0:0:0:0:0:0:1 rather than ::1, so
					// this text is the form to compare.
					if (ipAddress.equals("127.0.0.1") || ipAddress.equals("0:0:0:0:0:0:0:1")) {
						// Local access: accepted.
					} else {
						System.out.print("********** ");
						System.out.print(time + " Blocked access from IPaddress=" + ipAddress);
						System.out.println(" **********");
						// The blocked socket is closed without any response, so it never reaches a
						// worker.
						socket.close();
						continue;
					}
				} else {
					System.out.println(time + "        from: " + ipAddress);
				}

				ClientHandler handler = new ClientHandler(socket);

				try {
					// AbortPolicy makes execute throw instead of blocking when 200 handlers are
					// running and 50 are queued.
					workerPool.execute(handler);
				} catch (RejectedExecutionException ex) {
					// The rejected client is dropped. The accepting thread then sleeps 10 seconds,
					// so no new connections are accepted while queued work drains.
					socket.close();
					System.out.println("#\n#" + " The receive queue is full." + "\n#");
					try {
						Thread.sleep(10000);
					} catch (InterruptedException ex2) {
						System.out.println("Interrupt...");
					}
				}
			}
		} catch (java.net.BindException ex) {
			System.out.print("\n*** Bind error ---  ");
			System.out.println("Port No.[" + receivePort + "] is used.");
			System.out.println("  Check: conf/AccessClipConf.prop Rec_PortNo=xx");
		} catch (IOException ex) {
			// Any other accept or socket error ends the loop. shutdown lets handlers already
			// submitted finish while refusing new ones.
			workerPool.shutdown();
			cachedExecutor.shutdown();
			System.out.println("IOException ...");
		}
	}

	/**
	 * Linear scan of all entries. It returns the value for an exact, case-sensitive key match, or
	 * null when the key is absent. Keys and values are cast to String, so the map must hold only
	 * strings.
	 */
	private static String getSetting(String data) {
		Iterator it = accessClipConf.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			String key = (String) e.getKey();
			String value = (String) e.getValue();
			if (data.equals(key)) {
				return value;
			}
		}
		return null;
	}

	static synchronized void incrementProgress() {
		// The count is incremented first and then split into tens and ones: a count of 23 prints
		// two ● and three ■.
		int x = ++progress / 10;
		int y = progress % 10;

		// The bar is cleared before it is redrawn, so characters from the previous count never
		// remain.
		progressBar.setLength(0);
		for (int i = 0; i < x; i++) {
			progressBar.append("●");
		}
		for (int i = 0; i < y; i++) {
			progressBar.append("■");
		}
		System.out.println(progressBar);
	}

	/**
	 * Works like incrementProgress on the decremented count, but a count that reaches 0 prints □
	 * instead of an empty line.
	 */
	static synchronized void decrementProgress() {
		int x = --progress / 10;
		int y = progress % 10;

		if (progress == 0) {
			System.out.println("□");
		} else {
			progressBar.setLength(0);
			for (int i = 0; i < x; i++) {
				progressBar.append("●");
			}
			for (int i = 0; i < y; i++) {
				progressBar.append("■");
			}
			System.out.println(progressBar);
		}
	}

	/**
	 * Direct connect to server without proxy.
	 */
	static boolean isDirectConnect(String host) {
		boolean result = false;
		int position;
		String str = host;
		// Only the text before the first colon is compared, so a port suffix is dropped:
		// "abc.com:443" becomes "abc.com".
		if ((position = host.indexOf(":")) != -1) {
			str = host.substring(0, position);
		}

		int listNum = directConnectHosts.size();
		for (int i = 0; i < listNum; i++) {
			String host2 = (String) directConnectHosts.get(i);
			int length = host2.length();
			// Entries of two characters or fewer are skipped, which covers empty entries from the
			// split and a lone "*".
			if (length <= 2) {
				continue;
			}
			// Without a wildcard, the whole host must equal the entry exactly, case-sensitively.
			if ((position = host2.indexOf("*")) == -1) {
				if (str.equals(host2)) {
					return true;
				}
			}
			else {
				// A leading wildcard means a suffix match. Entries with a second "*" after the
				// first never match.
				if (position == 0) {                    // *abc.com...
					int position2;
					if ((position2 = host2.indexOf("*", 1)) == -1) {
						String str2 = host2.substring(1);
						int position3;
						length--;
						if ((position3 = str.length()) >= length) {
							if ((position3 = str.indexOf(str2, position3 - length)) != -1) {
								return true;
							}
						}
					}
				} else if (position == length - 1) {    // 111abc*
					if ((position = str.indexOf(host2.substring(0, length-1))) == 0) {
						return true;
					}
				}
			}
		}
		// Reached only when no entry matched, so the result is false.
		return result;
	}

} // class
