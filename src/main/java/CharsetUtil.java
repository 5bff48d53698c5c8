/*
 * Maps free-form content-type or charset text to a charset name by substring search. It also keeps
 * a synchronized reference count in which -1 marks the closed state, so acquire fails once
 * closeIfIdle has succeeded.
 */
import java.util.Locale;

class CharsetUtil {
	/**
	 * Counts acquire calls not yet released; -1 is the closed state, set only by closeIfIdle and
	 * cleared only by reset.
	 */
	private int refCount = 0;
	/**
	 * <p>
	 * Contentタイプ文字列を元にキャラセットを決定する。
	 * </p>
	 * 
	 * @param contentType
	 *            コンテントタイプ
	 * @return キャラセットタイプ
	 */
	static String mapCharset(String contentType) {
		String ret = "";
		String lowerType = contentType.toLowerCase(Locale.ROOT);
		// Checks run in this order and the first substring hit wins, so "text/html;
		// charset=Shift_JIS" lowercases to contain "shift_jis" and yields "Shift-JIS"; text naming
		// none of these is logged and gives the empty string, which callers treat as unknown.
		if (lowerType.indexOf("utf-8") != -1) {
			ret = "utf-8";
		} else if (lowerType.indexOf("utf8") != -1) {
			ret = "utf-8";
		} else if (lowerType.indexOf("euc-jp") != -1) {
			ret = "euc-jp";
		} else if (lowerType.indexOf("euc-kr") != -1) {
			ret = "EUC-KR";
		} else if (lowerType.indexOf("shift_jis") != -1) {
			ret = "Shift-JIS";
		} else if (lowerType.indexOf("shift-jis") != -1) {
			ret = "Shift-JIS";
		} else if (lowerType.indexOf("x-sjis") != -1) {
			ret = "Shift-JIS";
		} else if (lowerType.indexOf("ms932") != -1) {
			ret = "MS932";
		} else if (lowerType.indexOf("windows-31j") != -1) {
			ret = "windows-31j";
		} else if (lowerType.indexOf("iso-2022-jp") != -1) {
			ret = "ISO-2022-JP";
		} else if (lowerType.indexOf("iso2022jp") != -1) {
			ret = "ISO-2022-JP";
		} else if (lowerType.indexOf("iso-8859-1") != -1) {
			ret = "iso-8859-1";
		} else if (lowerType.indexOf("gb2312") != -1) {
			ret = "gb2312";
		} else if (lowerType.indexOf("big5") != -1) {
			ret = "big5";
		} else {
			System.out.println("...getCharset Not Hit:" + lowerType);
		}
		return ret;
	}
	/**
	 * <p>
	 * 参照設定
	 * </p>
	 */
	synchronized boolean acquire() {
		if (refCount == -1) {
			return false;
		}
		refCount++;
		return true;
	}
	/**
	 * <p>
	 * 参照解除
	 * </p>
	 */
	synchronized void release() {
		refCount--;
	}
	/**
	 * <p>
	 * 不要になったら解放
	 * </p>
	 * 
	 * @return 解放に成功すれば true
	 */
	synchronized boolean closeIfIdle() {
		// Closes only when every acquire has been released; from then on acquire returns false
		// until reset sets the count back to 0.
		if (refCount == 0) {
			refCount = -1;
			return true;
		}
		return false;
	}
	/**
	 * <p>
	 * 参照カウントをクリア
	 * </p>
	 */
	synchronized void reset() {
		refCount = 0;
	}
}
