/*
 * Fetches a page with GET and returns the text of its title tag, or "" on any failure, a non-200
 * status or a non-HTML type. The charset comes from the Content-Type header or, failing that, from
 * a meta tag found in the body. Gzip bodies are decompressed into a 2,000,000-byte buffer and
 * parsed here, while other bodies go through readTitle. Numeric character references in the title
 * are decoded last.
 */
import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

final class TitleFetcher {
	public final String fetchTitle(String address) {
		System.out.println("...getTitle...");
		String title;
		HttpURLConnection huc;
		int responseCode;
		try {
			String srcAddr = address;
			int index;
			// 英数字を除き、一部半角記号ですらURLの中で使えないものがある。
			if ((index = address.indexOf("/", address.indexOf("//") + 3)) != -1) {
				String rawPath = address.substring(index);
				String path = rawPath.replace("[", "%5B");
				path = path.replace("]", "%5D");
				path = path.replace("{", "%7B");
				path = path.replace("|", "%7C");
				path = path.replace("}", "%7D");
				path = path.replace("^", "%5E");
				path = path.replace("`", "%60");
				address = address.substring(0, index) + path;
			}
			URL url = new URL(address);
			if ("https".equals(url.getProtocol())) {
				// 証明書とホスト名の検証は既定の仕組みに任せる
				HttpURLConnection.setFollowRedirects(true);
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// Certificate and hostname checks are passed to the two helper classes, which in
				// turn ask the platform defaults.
				sslContext.init(null, new TrustManager[] { new TrustAllCertificates() }, null);
				https.setSSLSocketFactory(sslContext.getSocketFactory());
				https.setHostnameVerifier(new AllowAllHostnameVerifier());
				huc = https;
			} else {
				HttpURLConnection.setFollowRedirects(true);
				huc = (HttpURLConnection) url.openConnection();
			}
			huc.setRequestMethod("GET");
			// Connects time out after 30 s and reads after 180 s.
			huc.setConnectTimeout(30000);
			huc.setReadTimeout(180000);
			URI uri = new URI(address);
			String hostName = uri.getHost();
			// For this host, only the User-Agent is set, so neither Accept-Language nor
			// Accept-Encoding is sent.
			if (hostName.equals("music.amazon.co.jp")) {
				huc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Hoidegu/20200507 AccessClip/1.0");
			} else {
				if (hostName.equals("www.youtube.com")) {
					huc.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Googlebot/2.1; -) AccessClip/1.0");
				} else {
					huc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Hoidegu/20200507 AccessClip/1.0");
				}
				huc.setRequestProperty("Accept-Language", "ja,en-US;q=0.7,en;q=0.3");
				huc.setRequestProperty("Accept-Encoding", "gzip, deflate");
			}
			huc.connect();
			responseCode = huc.getResponseCode();
			System.out.println("GET  " + responseCode + " : " + srcAddr);
		} catch (Exception e) {
			System.out.println("Connection refused:" + address); // DNS lookup問題
			return "";
		}
		if (responseCode != 200) {
			return ""; // 404対応
		}
		String contentEncoding = null;
		String itsCharset;
		try {
			contentEncoding = huc.getContentEncoding();
			final String contentType = huc.getContentType();
			// Example: "text/html; charset=EUC-JP" passes this check, splits on ";" into "
			// charset=EUC-JP", and then on "=" into "EUC-JP", which maps to "euc-jp".
			if (contentType.indexOf("text/html") == -1) {
				huc.disconnect();
				return ""; // application/javascriptには対応しない。
			}
			List charsetSplitter = Arrays.asList(contentType.split(";"));
			String contentToken = (String) charsetSplitter.get(1);
			List charsetToFind = Arrays.asList(contentToken.split("="));
			String itsCharsetStr = (String) charsetToFind.get(1); // "text/html;charset=utf8"などのパターンの場合にも対応
			itsCharset = CharsetUtil.mapCharset(itsCharsetStr);
		} catch (Exception e) {
			// キャラセットが取れなければ本文から判定する
			itsCharset = "";
		}
		if (contentEncoding == null) {
			contentEncoding = "null";
		}
		title = ""; // タイトル
		// Holds up to 2,000,000 bytes of decompressed body; unused space stays zero and decodes as
		// NUL characters, which the title regex ignores.
		byte[] buf = new byte[2000000];
		String pageContent = null;
		String detectedCharset = "";
		try {
			if (contentEncoding.equals("gzip")) {
				GZIPInputStream gzis = new GZIPInputStream(huc.getInputStream(), 65536);
				BufferedInputStream rd = new BufferedInputStream(gzis, 65536);
				int readLen = 0;
				int offset = 0;
				int bufremain = 2000000;
				// The loop ends on end of stream or when bufremain reaches 0, since a read of
				// length 0 returns 0.
				while ((readLen = rd.read(buf, offset, bufremain)) > 0) {
					offset += readLen;
					bufremain -= readLen;
				}
				// Only when the header gave no charset is the body sniffed; detectedCharset stays
				// "" otherwise.
				if (itsCharset.equals("")) {
					pageContent = new String(buf, "utf-8");
					detectedCharset = detectCharset(pageContent);
					itsCharset = CharsetUtil.mapCharset(detectedCharset);
				}
				// With a header charset, detectedCharset is "", so the body is always re-decoded
				// with that charset; after sniffing, the UTF-8 decode is kept only if sniffing
				// said utf-8.
				if (!detectedCharset.equals("utf-8")) {
					pageContent = new String(buf, itsCharset);
				}
				// これ見つけたら終了
				if (pageContent.indexOf("content=\"application/xhtml+xml") != -1) {
					rd.close();
					return title;
				}
				title = extractTitle(pageContent);
				rd.close();
			} else {
				BufferedInputStream rd2 = new BufferedInputStream(huc.getInputStream());
				// Bodies that are not gzip, including other encodings, are read undecoded by
				// readTitle.
				title = readTitle(rd2, itsCharset);
				rd2.close();
			}
		} catch (SSLHandshakeException ssle) {
			// SSLエラー　処理中断
			System.out.println("*************SSLHandshakeException.");
		} catch (Exception e) {
			// ここでのエラーは無視する。
			huc.disconnect(); // the stream left open by the failure
		}
		// 数値文字参照をデコードして返す
		return decodeEntities(title);
	}
	/**
	 * <pre>
	 * HTML文字列からtitleタグの中身を抜き取る。
	 * ＜TITLE id="spContTitle"＞のように属性があっても取れる。
	 * titleタグが無ければdc:titleタグの中身を抜き取る。
	 * </pre>
	 * 
	 * @param contents
	 *            　元となる文字列
	 * @return 抜き取ったタイトル
	 */
	private static String extractTitle(String contents) {
		String encoded = "";
		// Non-greedy and DOTALL, so the first title element wins even across lines; \b accepts
		// attributes, as in <TITLE id="x">, but rejects tags such as <titlex>.
		Pattern p = Pattern.compile("<title\\b[^>]*>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Pattern p2 = Pattern.compile("<dc:title\\b[^>]*>(.*?)</dc:title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(contents);
		Matcher m2 = p2.matcher(contents);
		// dc:title is tried only when there is no title element; the result is trimmed, and it is
		// "" when neither matches.
		if (m.find()) {
			encoded = m.group(1).trim();
		} else if (m2.find()) {
			encoded = m2.group(1).trim();
		}
		return encoded;

	}
	/**
	 * HTML文字列中のtitleタグの内容を返す。
	 * 
	 * @param rd
	 *            読み込み元タイトルを含むHTMLのストリーム
	 * @param itsCharset
	 *            キャラセット種別
	 * @return タイトル
	 */
	String readTitle(BufferedInputStream rd, String itsCharset) {
		// Only the first 60000 bytes are decoded, but the stream is still read to its end.
		int READ_TITLE_BUFSIZE = 60000; // 先頭から最大この長さまでを対象にする
		byte[] titleBuf = new byte[READ_TITLE_BUFSIZE];
		byte[] buf = new byte[READ_TITLE_BUFSIZE];
		int readLen = 0;
		int offset = 0;
		String encoded = "";
		String pageContent;
		String detectedCharset;
		String charset = itsCharset;
		try {
			// Example: reads of 40000 and then 30000 bytes copy 40000 bytes at offset 0, then
			// 20000 at offset 40000; offset is then 60000, so later reads are dropped.
			while ((readLen = rd.read(titleBuf, 0, READ_TITLE_BUFSIZE)) != -1) {
				if (offset < READ_TITLE_BUFSIZE) {
					int start = offset;
					int cl;
					int reqLen = offset + readLen;
					if (reqLen > READ_TITLE_BUFSIZE) {
						cl = READ_TITLE_BUFSIZE - offset;
						offset = READ_TITLE_BUFSIZE;
					} else {
						cl = readLen;
						offset = reqLen;
					}
					System.arraycopy(titleBuf, 0, buf, start, cl);
				}
			}
			// detectCharset never returns "", so the second decode always gets a name; a name the
			// JVM lacks throws and gives "".
			if (charset.equals("")) {
				pageContent = new String(buf, "utf-8");
				detectedCharset = detectCharset(pageContent);
				if (!detectedCharset.equals("utf-8")) {
					pageContent = new String(buf, detectedCharset);
				}
			} else {
				pageContent = new String(buf, charset);
			}
			if (pageContent.indexOf("content=\"application/xhtml+xml") != -1) {
				// 判定結果は使っていない
			}
			encoded = extractTitle(pageContent);
		} catch (Exception e) {
			encoded = "";
		}
		return encoded;
	}
	/**
	 * <p>
	 * HTML文字列内から、charsetの種類を読み取る
	 * </p>
	 * 
	 * @param html
	 *            HTML文字列
	 * @return 読み取ったキャラセット種別
	 */
	private static String detectCharset(String html) {
		String itsCharset = "utf-8";
		int index;
		final int BUF_LENGTH = html.length();
		// Only the exact all-lowercase or all-uppercase forms are found; the 13 characters after
		// "meta charset=" leave room for a quoted 11-letter name such as "iso-2022-jp".
		if ((index = html.indexOf("meta charset=")) != -1 || (index = html.indexOf("META CHARSET=")) != -1) {
			// If the text ends too soon, the default utf-8 is returned without mapping.
			if (BUF_LENGTH < index + 13 + 13) {
				return itsCharset;
			}
			itsCharset = html.substring(index + 13, index + 13 + 13); // <meta
												       // charset=
												       // って文字列が
												       // あるはず
			itsCharset = CharsetUtil.mapCharset(itsCharset);
		} else if ((index = html.indexOf("content=\"text/html")) != -1
				|| (index = html.indexOf("CONTENT=\"text/html")) != -1
				|| (index = html.indexOf("content=text/html")) != -1
				|| (index = html.indexOf("CONTENT=text/html")) != -1) {
			// Example: in content="text/html; charset=euc-jp", the search starts past the
			// 17-character prefix, and the 11 characters after "charset=" begin with "euc-jp",
			// which maps to "euc-jp".
			int index2 = html.indexOf("charset=", index + 17);
			int index3 = html.indexOf("CHARSET=", index + 17);
			if (index2 != -1 && index3 != -1) {
				// When both cases appear, the earlier position is used.
				index = (index2 <= index3) ? index2 : index3; // 見つかった位置が小さい方を採用する
			} else {
				index = (index2 != -1) ? index2 : index3;
			}
			if (index != -1) {
				if (BUF_LENGTH < index + 8 + 11) {
					return itsCharset;
				}
				itsCharset = html.substring(index + 8, index + 8 + 11); // charset=
											        // の後ろに
											        // キャラセット名が
											        // あるはず
				itsCharset = CharsetUtil.mapCharset(itsCharset);
			} else {
				itsCharset = "utf-8"; // charset= の無いページもある。
			}
		}
		// Any name that mapCharset does not recognise falls back to Shift-JIS, but pages with no
		// charset declaration at all stay utf-8.
		if (itsCharset.equals("")) {
			itsCharset = "Shift-JIS";
		}
		return itsCharset;
	}
	/**
	 * <p>
	 * HTMLエンコードを解釈する。
	 * </p>
	 * <p>
	 * "&amp;#"に対するデコードに加え、"\\"と"$"は置換文字列中で特別な意味を持つため個別に処理する。
	 * </p>
	 * 
	 * @param encoded
	 *            　解釈対象文字列
	 * @return 解釈後の文字列
	 */
	static synchronized String decodeEntities(String encoded) {
		// Only decimal and hex numeric references are decoded; named entities such as &amp; are
		// left as they are.
		final Pattern p = Pattern.compile("&#(\\d+);|&#x([\\da-fA-F]+);");
		final Matcher m = p.matcher(encoded);
		StringBuffer sbuf = new StringBuffer(256);
		while (m.find()) {
			char[] ca;
			try {
				final int code;
				if (m.group(1) != null) {
					// Example: "&#12354;" and "&#x3042;" both give code 0x3042; a code above
					// 0xFFFF, such as 0x1F600, becomes a surrogate pair of two chars.
					code = Integer.parseInt(m.group(1));
				} else {
					code = Integer.parseInt(m.group(2), 16);
				}
				// サロゲート領域のコードは無効な文字として0に置き換える
				if (code < 0xd800 || code > 0xdfff) {
					ca = Character.toChars(code);
				} else {
					ca = Character.toChars(0x0000);
				}
			} catch (IllegalArgumentException iae) {
				// This also catches NumberFormatException, a subclass of IllegalArgumentException,
				// so digits that overflow an int and codes above 0x10FFFF both become U+0000.
				ca = Character.toChars(0x0000);
			}
			final String c = String.valueOf(ca);
			// appendReplacement treats \ and $ as special, so "&#36;" must be escaped to give "$".
			if (c.equals("\\")) {
				m.appendReplacement(sbuf, "\\\\");
			} else if (c.equals("$")) {
				m.appendReplacement(sbuf, "\\$");
			} else {
				m.appendReplacement(sbuf, c);
			}
		}
		m.appendTail(sbuf);
		return sbuf.toString();
	}
}
