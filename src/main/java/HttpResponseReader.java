/*
 * Reads an HTTP response head byte by byte from a DataInputStream up to the blank line, splits it
 * into lines and picks out Content-Length and Connection. It then hands out the body one byte at a
 * time. readHeaders must run first, because it sets contentLength, which bounds readBodyByte, and
 * fills the line list that nextHeaderLine walks in order.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>
 * HTTPヘッダの解析情報を保持するクラス。
 * </p>
 */
final class HttpResponseReader {
	private String rawResponse;
	private Vector headerLines;
	private int headerCount;
	private int headerIndex = 0;
	/**
	 * Stays 0 when the head has no Content-Length, so readBodyByte then returns null on its first
	 * call.
	 */
	int contentLength;
	private int bodyBytesRead = 0;
	String connectionHeader = "";
	private DataInputStream input;

	HttpResponseReader(DataInputStream in) {
		input = in;
	}
	/**
	 * <p>
	 * レスポンスからHTTPヘッダ部分を読み込む
	 * </p>
	 */
	final void readHeaders() {
		boolean wasReturn = false;
		StringBuilder responseBuilder = new StringBuilder(1000);
		try {
			char ch;
			while (true) {
				byte b = input.readByte();
				// Each byte becomes one char with the same value 0-255, so header text is read as
				// single-byte characters.
				ch = (char) (b & 0xFF);
				// A \r that comes right after \n marks the empty line ending the head; a \r inside
				// an ordinary line leaves wasReturn false and is kept in the text.
				if (ch == '\n') {
					wasReturn = true;
				} else if (ch == '\r') {
					if (wasReturn) {
						b = input.readByte(); // 2バイト目の\nを読み捨てる。
						break;
					}
				} else {
					wasReturn = false;
				}
				responseBuilder.append(ch);
			}
		} catch (EOFException eof) {
			//応答最後のCRLFを受信するところで、
			//タイミングによっては EOFException が発生する場合もある。
		} catch (Exception e) {
			System.out.println("# Read proxy socket data Exception");
			responseBuilder.setLength(0); // a head cut off by the failure is not parsed: no lines
		}
		rawResponse = responseBuilder.toString();
		headerLines = new Vector();
		// Both \r and \n act as delimiters and empty tokens are skipped, so each CRLF-ended line,
		// the status line included, becomes exactly one entry.
		StringTokenizer st = new StringTokenizer(rawResponse);
		try {
			while (true) {
				String line = st.nextToken("\r\n");
				headerLines.addElement(line);
			}
		} catch (NoSuchElementException eof) {
		}
		headerCount = headerLines.size();
		Enumeration e = headerLines.elements();
		String headerLine;
		while (e.hasMoreElements()) {
			headerLine = (String) e.nextElement();
			int cp;
			// Only "name: value" with a space after the colon is parsed, and names match
			// case-insensitively; the status line has no such separator and is skipped here.
			if ((cp = headerLine.indexOf(": ")) != -1) {
				String headerName = headerLine.substring(0, cp);
				String headerValue = headerLine.substring(cp + 2);
				headerName = headerName.toLowerCase(Locale.ROOT);
				if (headerName.equals("content-length")) {
					contentLength = Integer.parseInt(headerValue);
				} else if (headerName.equals("connection")) {
					connectionHeader = headerValue.toLowerCase(Locale.ROOT);
				}
			}
		}
	}
	/**
	 * <p>
	 * HTTPヘッダの次の一行を取得
	 * </p>
	 * 
	 * @return ヘッダの一行。もう無ければnullを返す。
	 */
	final String nextHeaderLine() {
		String nextLine;
		// Walks the stored lines, status line first, and returns null once every line has been
		// handed out.
		if (headerIndex < headerCount) {
			nextLine = (String) headerLines.get(headerIndex);
			headerIndex++;
		} else {
			nextLine = null;
		}
		return nextLine;
	}
	/**
	 * <p>
	 * レスポンスからHTTPボディ部分を読み込む
	 * <p>
	 * 
	 * @return 読み込んだバイト
	 */
	final Byte readBodyByte() {
		byte b;
		try {
			// Example: with Content-Length 3, the first three calls return bytes and the fourth
			// returns null; contentLength is then 0, so every later call also returns null.
			if (bodyBytesRead < contentLength) {
				b = input.readByte();
				bodyBytesRead++;
				return b;
			}
		} catch (Exception e) {
			contentLength = 0;
			System.out.println("# Proxy HTTP BODY read Exception.");
			return null;
		}
		contentLength = 0;
		System.out.println("# Proxy HTTP BODY read error.");
		return null;
	}
}
