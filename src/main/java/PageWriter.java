import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.zip.Adler32;

/**
 * Keeps no database state of its own; the three path fields are only read inside this class, so
 * one instance can render pages repeatedly.
 */
final class PageWriter {
	//URLフィルタの一覧を表示する。
	public final void printUrlFilter(final PrintStream out) {
		// 20000 is only the starting capacity; the builder grows if the rows need more room.
		final StringBuilder stringBuilder = new StringBuilder(20000);
			stringBuilder.append("<!DOCTYPE html>");
			stringBuilder.append("<head>");
			stringBuilder.append("<meta charset=\"UTF-8\">");
			stringBuilder.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
			stringBuilder.append("<title>UrlFilter</title>");
			stringBuilder.append("<style>");
			// The body rule is left open here, so the a and a:hover rules appended next are nested
			// inside body and the trailing font-family declaration closes it.
			stringBuilder.append("body{color-scheme:light dark;background:light-dark(#b0c4de,#102c3e);");
			stringBuilder.append("a{color:light-dark(#00f,#66aaff)}a:hover{color:light-dark(#399fcf,#b9edfd)}font-family:sans-serif}");
			stringBuilder.append("table{width:100%;border-collapse:collapse;background:light-dark(#57b3e8,#075388)}");
			// The column widths follow the order in which each row appends its cells: number,
			// registration date, last-used date, use count, priority buttons, URL and the Delete
			// button.
			stringBuilder.append("table th:nth-child(1){width:65px}");
			stringBuilder.append("table th:nth-child(2){width:255px}");
			stringBuilder.append("table th:nth-child(3){width:255px;background:light-dark(#649cdf,#036)}");
			stringBuilder.append("table th:nth-child(4){width:75pt;background:light-dark(#649cdf,#036)}");
			stringBuilder.append("table th:nth-child(5){width:110px}");
			stringBuilder.append("table th:nth-child(6){min-width:335px;word-break:break-all}");
			stringBuilder.append("table th:nth-child(7){width:82px}");
			stringBuilder.append("table th{color:light-dark(#fff,#cdd);border:solid 1px light-dark(#fff,#bbb);padding:6px 3px}");
			stringBuilder.append(".btn-priority-radius{");
			stringBuilder.append("position:relative;");
			stringBuilder.append("font-weight:bold;font-size:100%;");
			stringBuilder.append("padding:2px 15px;");
			stringBuilder.append("margin:0 0 0 2px;");
			stringBuilder.append("text-decoration:none;");
			stringBuilder.append("color:light-dark(#22e,#999);");
			stringBuilder.append("border-radius:15px 15px 15px 15px;");
			stringBuilder.append("transition:.2s");
			stringBuilder.append("}");
			stringBuilder.append(".btn-priority-radius:hover{");
			stringBuilder.append("background:#dddd10;");
			stringBuilder.append("color:#111");
			stringBuilder.append("}");
			stringBuilder.append(".btn-priority-radius:active{");
			stringBuilder.append("background:#fff;");
			stringBuilder.append("color:#fff");
			stringBuilder.append("}");
			stringBuilder.append(".btn-small-radius{");
			stringBuilder.append("position:relative;");
			stringBuilder.append("font-weight:bold;font-size:100%;");
			stringBuilder.append("padding:0 10px;");
			stringBuilder.append("margin:0 0 0 2px;");
			stringBuilder.append("text-decoration:none;");
			stringBuilder.append("color:light-dark(#22e,#999);");
			stringBuilder.append("border-radius:15px 15px 15px 15px;");
			stringBuilder.append("transition:.2s");
			stringBuilder.append("}");
			stringBuilder.append(".btn-small-radius:hover{");
			stringBuilder.append("background:#aa1010;");
			stringBuilder.append("color:#fff");
			stringBuilder.append("}");
			stringBuilder.append(".btn-small-radius:active{");
			stringBuilder.append("background:#fff;");
			stringBuilder.append("color:#fff");
			stringBuilder.append("}");
			stringBuilder.append(".margin1{margin-top:50px}");
			stringBuilder.append(".margin2{margin:16px}");
			stringBuilder.append(".margin3{margin-bottom:120%}");
			stringBuilder.append("</style>");
			stringBuilder.append("</head><body>\n");
			stringBuilder.append("<div class=\"margin1\"></div>");
			//ナビゲータ
			stringBuilder.append("　　　　　　　　　　　　　　　　　　　　&nbsp;&nbsp;");
			stringBuilder.append("<a href=\"");
			// The host and port come from FeelServer.acHost and FeelServer.receivePort, so every
			// link on the page targets the same server; httpHistoryPath adds "/HttpHistory;" with
			// nothing after it, which opens the latest history window.
			stringBuilder.append("http://" + FeelServer.acHost + ":" +FeelServer.receivePort + httpHistoryPath);
			stringBuilder.append("\" title=\"To HTTP History\">");
			stringBuilder.append("HTTP History");
			stringBuilder.append("</a>");
			stringBuilder.append("<a>&nbsp;&nbsp;&nbsp; </a>");
			stringBuilder.append("<a href=\"");
			// Appending "Print;" after "/ClipList;" gives "/ClipList;Print;", the same link the
			// clip page uses for its ALL button.
			stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + clipListPath + "Print;");
			stringBuilder.append("\" title=\"To Clip List\">");
			stringBuilder.append("Clip List");
			stringBuilder.append("</a>");
			stringBuilder.append("<div class=\"margin2\"></div>");
			//テーブル
			stringBuilder.append("<table id=\"stripe-table\">");
			stringBuilder.append("<tbody>");
			
			//データベースに接続
			final RecordStore recordStore = RecordStore.getInstance();
			Statement stmt = null;
			try {
				final Connection con = recordStore.connection;
				stmt = con.createStatement();
				// Rows come out highest priority first, and within one priority the newest number
				// first, e.g. priorities 3,3,1 with numbers 7,9,2 list as 9,7,2.
				final String sql0 = "select * from BlockList ORDER BY priority DESC, number DESC";
				final ResultSet rs = stmt.executeQuery(sql0);
				while (rs.next()) {
					final long number = rs.getLong("number");
					// %1$05d pads with zeros to at least five digits, e.g. 42 becomes "00042"; a
					// number above 99999 is printed in full rather than cut.
					final String formatNO = String.format("%1$05d",number); //5桁に補正
					final String registDate = rs.getString("regist_date");
					final String lastusedDate = rs.getString("lastused_date");
					final int  priority = rs.getInt("priority");
					final long usedCount = rs.getLong("used_count");
					// Same padding to eight digits, e.g. a use count of 7 becomes "00000007".
					final String formatCount = String.format("%1$08d",usedCount); //8桁に補正
					final String url = rs.getString("url");
					// Each cell is a th rather than a td, which is what lets the th:nth-child
					// width rules above apply to every row.
					stringBuilder.append("\n<tr>\n");
					//番号
					stringBuilder.append(" <th class=\"col1\">");
					stringBuilder.append(formatNO);
					stringBuilder.append("</th>\n");
					//登録日付
					stringBuilder.append(" <th class=\"col2\">");
					stringBuilder.append(registDate);
					stringBuilder.append("</th>\n");
					//最終使用日付
					stringBuilder.append(" <th class=\"col3\">");
					stringBuilder.append(lastusedDate);
					stringBuilder.append("</th>\n");
					//使用回数
					stringBuilder.append(" <th class=\"col4\">");
					stringBuilder.append(formatCount);
					stringBuilder.append("</th>\n");
					//青色ボタン
					stringBuilder.append(" <th class=\"col5\">");
					stringBuilder.append("<a href=\"");
					// The up and down links differ only by the minus sign before the number, e.g.
					// number 42 gives "/UrlFilter;Priority;42" for up and
					// "/UrlFilter;Priority;-42" for down.
					stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + "/UrlFilter;Priority;" + number);
					stringBuilder.append("\" class=\"btn-priority-radius\" title=\"Priority up\" >");
					// The up button's label is the row's current priority, so the value and the
					// control to raise it share one button.
					stringBuilder.append(priority);
					stringBuilder.append("</a>");
					stringBuilder.append(" <a href=\"");
					stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + "/UrlFilter;Priority;-" + number);
					stringBuilder.append("\" class=\"btn-priority-radius\" title=\"Priority down\" >");
					stringBuilder.append("-");
					stringBuilder.append("</a>");
					stringBuilder.append("</th>\n");
					//URL
					stringBuilder.append(" <th class=\"col6\">");
					// The stored url is written into the cell as it is, with no padding or
					// shortening; the column's word-break rule wraps long values.
					stringBuilder.append(url);
					stringBuilder.append("</th>\n");
					//Deleteボタン
					stringBuilder.append(" <th class=\"col7\">");
					stringBuilder.append("<a href=\"");
					// Rows are addressed by their number column, the same key the priority links
					// use.
					stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + "/UrlFilter;Delete;" + number);
					stringBuilder.append("\" class=\"btn-small-radius\" >");
					stringBuilder.append("Delete");
					stringBuilder.append("</a>");
					stringBuilder.append("</th>\n");
					stringBuilder.append("</tr>");
				}
				// Closing here frees the Statement on the normal path; the finally block closes it
				// again, which JDBC treats as a no-op on an already closed Statement.
				stmt.close();
			//データベースアクセスが失敗した場合
			} catch (final SQLException se) {
				// SQLExceptions can be chained; the loop follows getNextException until null so
				// every SQLState and message in the chain reaches stderr, and then a single error
				// row is added to the table.
				for (SQLException sqlE = se; sqlE != null; sqlE = sqlE.getNextException()) {
					System.err.printf("UrlFilter ERROR:%s: %s%n", sqlE.getSQLState(), sqlE.getMessage());
				}
				stringBuilder.append(readErrorRow);
			} catch (final Exception e) {
				System.out.println("UrlFilter Exception");
				stringBuilder.append(readErrorRow);
			} finally {
				// Runs on every path; closing the Statement also closes its ResultSet, and a
				// failure to close is ignored so the page is still printed.
				try { if (stmt != null) stmt.close(); } catch (final SQLException se) { }
			}

			//テーブルの後ろ
			stringBuilder.append("</table>\n");
			//ナビゲータ
			stringBuilder.append("<div class=\"margin2\"></div>");
			stringBuilder.append("　　　　　　　　　　　　　　　　　　　　&nbsp;&nbsp;");
			stringBuilder.append("<a href=\"");
			stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + httpHistoryPath);
			stringBuilder.append("\" title=\"To HTTP History\">");
			stringBuilder.append("HTTP History");
			stringBuilder.append("</a>");
			stringBuilder.append("<a>&nbsp;&nbsp;&nbsp; </a>");
			stringBuilder.append("<a href=\"");
			stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + clipListPath + "Print;");
			stringBuilder.append("\" title=\"To Clip List\">");
			stringBuilder.append("Clip List");
			stringBuilder.append("</a>\n");
			// margin3 adds a bottom margin of 120%, leaving empty space below the last links so
			// the page can scroll past them.
			stringBuilder.append("<div class=\"margin3\"></div>");
			stringBuilder.append("----- End of the page. -----<br>　");
			stringBuilder.append("</body>\n");
		// The whole page is written with one print call; nothing is written to out before this
		// point.
		out.print(stringBuilder.toString());
	}

	//アクセス履歴から選択してクリップリストに登録します。
	public final void printHttpHistory(final PrintStream out, final String q) {
		// Renders the access history from f_access, with a search box, paging links and a Clip!
		// button per row. 75000 is the starting capacity, sized for up to 1000 rows.
		final StringBuilder stringBuilder = new StringBuilder(75000);
			stringBuilder.append("<!DOCTYPE html>");
			stringBuilder.append("<head>");
			stringBuilder.append("<meta charset=\"UTF-8\">");
			stringBuilder.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
			//受け取ったUrlエンコーダー文字列を表示用にデコードする。
			String searchWord = q;
			// URLDecoder turns '+' into a space, so plus signs are first rewritten as %2B to keep
			// them, e.g. "a+b" becomes "a%2Bb" and decodes back to "a+b".
			String searchWord2 = searchWord.replace("+", "%2B");
			try {
				// A malformed escape such as "%zz" throws IllegalArgumentException; the assignment
				// is then skipped and searchWord2 keeps the undecoded text with the %2B
				// substitutions already made.
				searchWord2 = URLDecoder.decode(searchWord2, "UTF-8");
			} catch (UnsupportedEncodingException uee) {
		        System.out.println("HttpHistory UnsupportedEncodingException...");
		        // This branch returns before anything is printed, so the caller gets no page at
		        // all; UTF-8 is a charset every Java platform must support.
		        return;
		    //数値以外の'%xx'がある場合はエラーとなる。
			} catch (IllegalArgumentException iae) {
		        System.out.println("*** IllegalArgument...'%xx'number is unjust.");
			}
			searchWord2 = searchWord2.replace("&", "&amp;");
			//htmlインジェクション処理
			searchWord2 = RecordStore.escapeHtml(searchWord2);
			// searchWord is the display copy for the title and the search box: a doubled quote ''
			// in the text is shown as one ', while searchWord2 keeps the pair for the query.
			searchWord = searchWord2.replace("''", "'");//サーチワードではシングルクォートは１つだけ
			// The empty test runs before the full-width space conversion, so a query of only
			// full-width spaces still gets a title with those spaces in it.
			if (searchWord2.equals("")) {
				stringBuilder.append("<title>HTTP_History</title>");//タイトル
			} else {
				stringBuilder.append("<title>HTTP_History-" + searchWord + "</title>");//タイトル
			}
			// Converting ideographic spaces to ASCII spaces lets the later split on " " and the "
			// " to "%" replacement treat both kinds of space alike; the display copy keeps the
			// original spaces.
			searchWord2 = searchWord2.replace("　", " ");//全角スペースを半角へ変換
			System.out.println("HttpHistory -> " + searchWord2);
			stringBuilder.append("<style>");
			stringBuilder.append("body{color-scheme:light dark;background:light-dark(#b0c4de,#355173);color:light-dark(#333,#ccc);");
			stringBuilder.append("a{color:light-dark(#00f,#66baff)}a:hover{color:light-dark(#399fcf,#b9edfd)}font-family:sans-serif}");
			stringBuilder.append("table{width:100%;border-collapse:collapse;background:light-dark(#ccc,#222)}");
			stringBuilder.append("table th:nth-child(1){width:95px}");
			stringBuilder.append("table th:nth-child(2){width:255px}");
			stringBuilder.append("table th:nth-child(3){min-width:335px;word-break:break-all}");
			stringBuilder.append("table th:nth-child(4){width:70px}");
			stringBuilder.append("table th{color:light-dark(#222,#ccc);border:solid 1px light-dark(#fff,#ccc);");
			stringBuilder.append("padding:6px 3px}");
			stringBuilder.append("input[type=search]{border-radius:4px;border:light-dark(#a9a9a9,#555) 1px solid;height:26px;padding:0 4px;box-sizing:border-box;background:light-dark(#c0faff,#012);color:light-dark(#003080,#ccc)}");
			stringBuilder.append("input[type=search]:focus{outline:none;border:1px solid light-dark(#222,#44a8ff);");
			stringBuilder.append("box-shadow:0 0 7px light-dark(#2488eb,#44a8ff)}");
			stringBuilder.append("input[type=search]:-webkit-autofill{box-shadow: 0 0 0 20px light-dark(#a0faff,#234) inset !important;-webkit-box-shadow: 0 0 0 20px light-dark(#a0faff,#234) inset !important}");
			stringBuilder.append("input{font-weight:bold;caret-color:#ff3232;font-size:100%;font-family:inherit}");
			stringBuilder.append(".btn-prioritychoice-radius:visited{color:light-dark(#22e,#999)}");
			stringBuilder.append(".btn-prioritychoice-radius{");
			stringBuilder.append("position:relative;");
			stringBuilder.append("display:inline-block;");
			stringBuilder.append("font-weight:bold;font-size:100%;");
			stringBuilder.append("padding:0 15px;");
			stringBuilder.append("margin:0 0 10px 2px;");
			stringBuilder.append("text-decoration:none;");
			stringBuilder.append("color:light-dark(#22e,#999);");
			stringBuilder.append("background:light-dark(#ddd,#012);");
			stringBuilder.append("border:solid 2px #777;");
			stringBuilder.append("border-radius:14px 14px 14px 14px;");
			stringBuilder.append("transition:.2s");
			stringBuilder.append("}");
			stringBuilder.append(".btn-prioritychoice-radius:hover{");
			stringBuilder.append("background:#dddd10;");
			stringBuilder.append("color:#111");
			stringBuilder.append("}");
			stringBuilder.append(".btn-prioritychoice-radius:active{");
			stringBuilder.append("background:#fff;");
			stringBuilder.append("color:#fff");
			stringBuilder.append("}");
			stringBuilder.append(".btn-clip-radius{");
			stringBuilder.append("position:relative;");
			stringBuilder.append("font-weight:bold;font-size:100%;");
			stringBuilder.append("padding:0 15px;");
			stringBuilder.append("margin:0 0 0 2px;");
			stringBuilder.append("text-decoration:none;");
			stringBuilder.append("color:light-dark(#22e,#66baff);");
			stringBuilder.append("background:light-dark(#ccc,#222);");
			stringBuilder.append("border-radius:15px 15px 15px 15px;");
			stringBuilder.append("transition:.2s");
			stringBuilder.append("}");
			stringBuilder.append(".btn-clip-radius:visited{");
			stringBuilder.append("color:#aaa;");
			stringBuilder.append("background:#ccc");
			stringBuilder.append("}");
			stringBuilder.append(".btn-clip-radius:hover{");
			stringBuilder.append("background:#dddd10;");
			stringBuilder.append("color:#111");
			stringBuilder.append("}");
			stringBuilder.append(".btn-clip-radius:active{");
			stringBuilder.append("background:#fff;");
			stringBuilder.append("color:#fff");
			stringBuilder.append("}");
			stringBuilder.append(".number-css{");
			stringBuilder.append("position:relative;");
			stringBuilder.append("font-weight:bold;font-size:100%;");
			stringBuilder.append("padding:2px 2px 0 2px;");
			stringBuilder.append("text-decoration:none;");
			stringBuilder.append("color:light-dark(#222,#ccc);");
			stringBuilder.append("border-radius:7px 7px 7px 7px;");
			stringBuilder.append("transition:.2s");
			stringBuilder.append("}");
			stringBuilder.append(".number-css:hover{");
			stringBuilder.append("background:#dddd10;");
			stringBuilder.append("color:#111");
			stringBuilder.append("}");
			stringBuilder.append(".number-css:active{");
			stringBuilder.append("background:#fff;");
			stringBuilder.append("color:#fff");
			stringBuilder.append("}");
			stringBuilder.append(".number-css:visited{color:light-dark(#222,#ccc)}");
			stringBuilder.append(".margin1{margin:5px}");
			//位置調整
			stringBuilder.append(".search-align{position:relative;display:flex}");
			stringBuilder.append(".search-align span{margin-right:5px;font-size:14px;color:light-dark(#333,#ccc);position:absolute;right:0px}");
			stringBuilder.append("@media(max-width:975px){.search-align span{display:none}}");//975px以下では非表示
			stringBuilder.append(".form-container{display:flex;flex-grow:1;align-items:center;justify-content:center}");//送信ボタン調整
			stringBuilder.append(".input-form{flex-grow:1;margin-right:15px;margin-left:22%;max-width:900px}");//入力フォーム調整
			stringBuilder.append(".submit-button{margin-right:22%}");
			stringBuilder.append(".margin2{margin-bottom:10px}");
			stringBuilder.append(".margin3{margin:5px}");
			stringBuilder.append(".margin4{margin-bottom:120%}");
			stringBuilder.append("</style>");
			stringBuilder.append("</head><body>");

			//開始ポイント
			final long start = System.nanoTime();
			final RecordStore recordStore = RecordStore.getInstance();
			//最新のアクセス番号を取得する。
			long number = RecordStore.lastAccessNumber;
			if (number < 1) {
				number = 1;
			}
			//バックページの戻り番号を work の先頭と同じ値にする。
			long workNo = number - 100;
			if (workNo < 1) {
				workNo = 1;
			}
			long forwardNumber = number + 100;
			long backNumber = workNo;
			int  hitCount = 0;
			//データベースに接続
			Statement stmt = null;
			try {
				String sql1;
				String sql2;
				String sql3;
				String sql0;
				final Connection con = recordStore.connection;
				stmt = con.createStatement();
				sql0 = "select * from f_access";
				// The pieces build a 100-number window that ends at the given number, e.g. number
				// > 250 and number <= 350 covers 251 to 350.
				sql1 = " where number > "; //バックページの戻り番号
				sql2 = " and number <= ";
				// GROUP BY url folds repeated visits to one URL into a single row of the listing.
				sql3 = " GROUP BY url  "; //同じURLはまとめる。
				//最新アクセス 100個以内表示。
				if (searchWord2.length() == 0) {
					// The window start uses number - 100 without the clamp, e.g. a latest number
					// of 1 gives "number > -99 and number <= 1", which still matches row 1.
					sql0 += sql1 + (number - 100) + sql2 + number + sql3 + "ORDER BY number DESC";
				//ページ移動
				} else if (searchWord2.startsWith("A[") && searchWord2.length() > 2) {
					final String pageNumber = searchWord2.substring(2);
					try {
						// If the text after "A[" is not a number, number keeps the latest access
						// number, so "A[xyz" shows the latest window.
						number = Long.parseLong(pageNumber);
					} catch (final NumberFormatException nfe) {
						System.out.println("HttpHistory Not number=" + pageNumber);
					}
					// Clamps negative or zero page numbers, e.g. "A[-5" shows the window ending at
					// 1.
					if (number < 1) {
						number = 1;
					}
					//バックページの戻り番号を work の先頭と同じ値にする。
					//前と次は100個単位、最新ボタン、前、次、0でも機能する。
					sql0 += (sql1 + (number - 100) + sql2 + number + sql3 + "ORDER BY number DESC");
					// workNo and forwardNumber are recomputed from the requested number, e.g.
					// "A[500" lists 401 to 500 with Back to A[400 and Next to A[600.
					workNo = number - 100;
					if (workNo < 1) {
						workNo = 1;
					}
					backNumber = workNo;
					forwardNumber = number + 100;
				//アクセス履歴のタイトルにフィルターをかけて絞り込む。
				} else {
					//バックスラッシュをエスケープする
					searchWord2 = searchWord2.replace("\\", "\\\\");
					//パーセントはそのまま検索させる。
					searchWord2 = searchWord2.replace("%", "\\%");
					//キャレットがあるかチェック^
					int caret = searchWord2.indexOf("^");
					String searchKey = "";
					try {
						// The include key is the text before the first caret; for a query of just
						// "^" split returns an empty array, get(0) throws and the key becomes "".
						searchKey = Arrays.asList(searchWord2.split("\\^")).get(0);//キャレットの前を取得
					} catch (final Exception e) {
						searchKey = "";
					}
					//半角スペースを'%'へ置き換え
					searchKey = searchKey.replace(" ", "%");
					//空白,1語のみ、複数AND 3種
					String[] searchLike = null;
					String antiKey = "";//NOTを使用するキーワード
					int antiKeyCount = 0;//NOTも半角スペースで区切られている。
					try {
						// The excluded words are the text after the first caret only, e.g. "a^b
						// c^d" gives "b c"; without a caret get(1) throws and antiKey stays empty.
						antiKey = Arrays.asList(searchWord2.split("\\^")).get(1);//キャレットの後ろを取得
						// Splitting on a single space leaves empty strings where spaces repeat or
						// lead, e.g. " x" gives "" and "x"; the loops below skip those.
						searchLike = antiKey.split(" ");//NOTをスペースで分割
						antiKeyCount = searchLike.length;
						// Text of only spaces after the caret splits into an empty array, because
						// split drops trailing empty strings, and is treated as no exclusion.
						if (searchLike.length == 0) {
							antiKey = "";
						}
					} catch (final Exception e) {
						antiKey = "";
					}
					// Four cases follow: neither key nor excluded words, excluded words only, key
					// only, and key with excluded words.
					if (searchKey.equals("")) {
						if (antiKey.equals("")) {
							// This case, reached for example by the query "^", lists a window
							// starting at the number instead of ending at it, e.g. 350 to 449.
							sql0 += " where number >= " + number + " and number < " + (number + 100) + sql3 + "ORDER BY number DESC";
						} else {
							//NOTを複数使った場合はAND条件になる。
							String searchNot = "";
							// leadSentence keeps "and" off the first condition, e.g. "^x y" gives
							// "where title not like '%x%' ESCAPE '\' and title not like '%y%'
							// ESCAPE '\'".
							boolean leadSentence = true;
							for (int i = 0; i < antiKeyCount; i++) {
								if (!searchLike[i].equals("")) {//半角スペースが連続している場合を考慮
									if (leadSentence) {
										searchNot += " title not like '%" + searchLike[i] + "%' ESCAPE '\\'";
										leadSentence = false;
									} else {
										searchNot += " and title not like '%" + searchLike[i] + "%' ESCAPE '\\'";
									}
								}
							}
							// searchNot holds at least one condition here, because a non-empty
							// split result always ends with a non-empty word.
							sql0 +=  " where" + searchNot + " GROUP BY url ORDER BY number DESC";
						}
					} else {
						if (antiKey.equals("")) {
							// Without a caret the search lists every matching visit, while "foo^"
							// adds GROUP BY url and shows each URL once.
							if (caret == -1) {
								//キャレットが無い場合は、同じURLもまとめずに表示する。
								sql0 +=  " where title like '%" + searchKey + "%' ESCAPE '\\' ORDER BY number DESC";
							} else {
								sql0 +=  " where title like '%" + searchKey + "%' ESCAPE '\\' GROUP BY url ORDER BY number DESC";
							}
						} else {
							String searchNot = "";
							for (int i = 0; i < antiKeyCount; i++) {
								if (!searchLike[i].equals("")) {//半角スペースが連続している場合を考慮
									// Each excluded word becomes a further "and title not like"
									// condition after the include key.
									searchNot += " and title not like '%" + searchLike[i] + "%' ESCAPE '\\'";
								}
							}
							sql0 +=  " where title like '%" + searchKey + "%' ESCAPE '\\'" + searchNot + " GROUP BY url ORDER BY number DESC";
						}
					}
				}

				// Everything from here to the table header is appended inside the try block, after
				// sql0 is built and before the query runs.
				stringBuilder.append("<div class=\"margin1\"></div>");
				//入力フォーム
				final StringBuilder timeBuilder = new StringBuilder(24);
				// The timestamp goes into a span that the CSS above hides on screens 975px wide or
				// narrower.
				appendTimestamp(timeBuilder);
				// The search form posts the field HHSearchWord to "/postUrl:" on the same host and
				// port.
				stringBuilder.append("<form action=\"http://" + FeelServer.acHost + ":" +FeelServer.receivePort + "/postUrl:\" method=\"post\" accept-charset=\"UTF-8\">");
				stringBuilder.append("<div class=\"search-align\">");//配置調整
				stringBuilder.append("<div class=\"form-container\">");//送信ボタン調整
				stringBuilder.append("<input type=\"search\" ");//検索ボックス
				stringBuilder.append("value=\"");
				// The box is filled with the display copy, so a search is shown again as typed,
				// with its full-width spaces and single quotes.
				stringBuilder.append(searchWord);
				stringBuilder.append("\" ");
				stringBuilder.append("name=\"HHSearchWord\" maxlength=\"100\" class=\"input-form\" placeholder=\"wordA wordB^wordY wordZ\">");
				stringBuilder.append("<input type=\"submit\" class=\"submit-button\" value=\"Search\" tabindex=\"-1\">");
				stringBuilder.append("</div>");
				stringBuilder.append("<span>" + timeBuilder + "</span>");//タイムスタンプ
				stringBuilder.append("</div>");
				stringBuilder.append("</form>");
				stringBuilder.append("<div class=\"margin2\"></div>");
				//最新ページ
				stringBuilder.append("<a href=\"");
				stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + httpHistoryPath);
				stringBuilder.append("\" class=\"btn-prioritychoice-radius\" title=\"Latest page\" tabindex=\"-1\">");
				stringBuilder.append("Latest page");
				stringBuilder.append("</a><a>&nbsp;&nbsp;</a>");
				//バックページ
				stringBuilder.append(" <a href=\"");
				// backNumber and forwardNumber come from the default window or from an "A["
				// request, and every other search leaves them at the default.
				stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + httpHistoryPath + "A[" + backNumber);
				stringBuilder.append("\" class=\"btn-prioritychoice-radius\" title=\"Back page\" tabindex=\"-1\">");
				stringBuilder.append("&lt;&lt;");
				stringBuilder.append("</a>");
				//次ページ
				stringBuilder.append(" <a href=\"");
				stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + httpHistoryPath + "A[" + forwardNumber);
				stringBuilder.append("\" class=\"btn-prioritychoice-radius\" title=\"Next page\" tabindex=\"-1\">");
				stringBuilder.append("&gt;&gt;");
				stringBuilder.append("</a>");
				stringBuilder.append("<a>　　　</a>");
				//フォントタグ
				stringBuilder.append("<font size=\"3\">");
				stringBuilder.append("<a href=\"");
				stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + clipListPath + "Print;");
				stringBuilder.append("\" title=\"To Clip List\" tabindex=\"-1\">");
				stringBuilder.append("Clip List");
				stringBuilder.append("</a><a>&nbsp;&nbsp;&nbsp;</a>");
				stringBuilder.append(" <a href=\"");
				stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + urlFilterPath + "Print;");
				stringBuilder.append("\" title=\"To Url Filter\" tabindex=\"-1\">");
				stringBuilder.append("Url Filter");
				stringBuilder.append("</a><br>");
				stringBuilder.append("</font>");
				stringBuilder.append("<div class=\"margin3\"></div>");
				//テーブル
				stringBuilder.append("<table id=\"stripe-table\">");
				stringBuilder.append("<tbody>");
				// The query runs only after the header and links are in the builder, so on a
				// failure they are already on the page and the error row lands inside the table.
				final ResultSet rs = stmt.executeQuery(sql0);
				while (rs.next()) {
					// hitCount is raised before the check, so when a 1001st row exists the count
					// becomes 1001 and the loop stops; the summary below uses "> 1000" to tell
					// that the list was cut at 1000 rows.
					hitCount++;
					if (hitCount > 1000) {
						break;
					}
					final long accessNumber = rs.getLong("number");//アクセス履歴記録順位
					// Pads to eight digits, e.g. 342 becomes "00000342".
					final String accessNumberText = String.format("%1$08d",accessNumber);//8桁に補正し記録順位を文字列に代入
					final String accessDate = rs.getString("access_date");//アクセス日付
					String accessTitle = rs.getString("title");//表示タイトル
					// An empty title is replaced by "*--*" so the link still has visible text to
					// click.
					if (accessTitle.length() == 0) {
						accessTitle = "*--*";
					}
					final String accessUrl = rs.getString("url");//URL

					//8桁に補正してテーブルに表示する。
					stringBuilder.append("\n<tr>\n");
					//番号
					stringBuilder.append("<th>");
					//移動先ナンバー
					long toNo = accessNumber;
					if (accessNumber < 1) {
						toNo = 1;
					}
					stringBuilder.append("<a href=\"");
					stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + httpHistoryPath + "A[" + toNo);
					stringBuilder.append("\" class=\"number-css\" title=\"Move to\" tabindex=\"-1\">");
					stringBuilder.append(accessNumberText);
					stringBuilder.append("</a>");
					stringBuilder.append("</th>\n");
					//アクセス時間
					stringBuilder.append("<th>");
					stringBuilder.append(accessDate);
					stringBuilder.append("</th>");
					//タイトル
					stringBuilder.append("<th>");
					stringBuilder.append("<a href=\"");
					// The stored URL is used as the link target and as its tooltip without change.
					stringBuilder.append(accessUrl);
					stringBuilder.append("\" rel=\"noreferrer\" title=\"" + accessUrl + "\" >");
					stringBuilder.append(accessTitle);
					stringBuilder.append("</a>");
					stringBuilder.append("</th>");
					//青色ボタン
					stringBuilder.append("<th>");
					stringBuilder.append("<a href=\"");
					// The stored URL is appended straight after "/ClipList;", so the address to
					// clip travels in the request path.
					stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + clipListPath + accessUrl);
					stringBuilder.append("\" class=\"btn-clip-radius\" tabindex=\"-1\">");
					stringBuilder.append("Clip!");
					stringBuilder.append("</a>");
					stringBuilder.append("</th>");
					stringBuilder.append("</tr>");
				}
				// As on the filter page, the finally block closes the Statement again without
				// effect.
				stmt.close();
			//データベースアクセスが失敗した場合
			} catch (final SQLException se) {
				for (SQLException sqlE = se; sqlE != null; sqlE = sqlE.getNextException()) {
					System.err.printf("HttpHistory ERROR:%s: %s%n", sqlE.getSQLState(), sqlE.getMessage());
				}
				stringBuilder.append(readErrorRow);
			} catch (final Exception e) {
				System.out.println("HttpHistory Exception");
				stringBuilder.append(readErrorRow);
			} finally {
				try { if (stmt != null) stmt.close(); } catch (final SQLException se) { }
			}
			stringBuilder.append("\n</table>");
			//時間計測
			final float estimatedTime = (System.nanoTime() - start) / 1000000f;
			stringBuilder.append("<font size=\"2\">");//文字を小さくする
			//表示組数が1000を超えない件数のみ表示することにする。
			if (hitCount > 1000) {
				System.out.println("--- The limit has been exceeded.(HTTP History page)  :1000");
				stringBuilder.append("--- The limit has been exceeded.(HTTP History page)  :1000");
				stringBuilder.append("　(" + estimatedTime + "ms)");
			} else {
				System.out.println("--- Hit:" + hitCount);
				stringBuilder.append("--- Hit:" + hitCount + " ---");
				stringBuilder.append("　(" + estimatedTime + "ms)");
			}
			stringBuilder.append("</font>");
			// Prints the same timing to the console as a separate line from the hit count.
			System.out.println("★★★：" + estimatedTime + "ms");
			stringBuilder.append("<br>");
			//最新ページ
			stringBuilder.append("<a href=\"");
			// The lower navigation repeats the three paging links with the same backNumber and
			// forwardNumber but without tabindex="-1".
			stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + httpHistoryPath);
			stringBuilder.append("\" class=\"btn-prioritychoice-radius\" title=\"Latest page\">");
			stringBuilder.append("Latest page");
			stringBuilder.append("</a><a>&nbsp;&nbsp;</a>");
			//バックページ
			stringBuilder.append(" <a href=\"");
			stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + httpHistoryPath + "A[" + backNumber);
			stringBuilder.append("\" class=\"btn-prioritychoice-radius\" title=\"Back page\">");
			stringBuilder.append("&lt;&lt;");
			stringBuilder.append("</a><a> </a>");
			//次ページ
			stringBuilder.append(" <a href=\"");
			stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + httpHistoryPath + "A[" + forwardNumber);
			stringBuilder.append("\" class=\"btn-prioritychoice-radius\" title=\"Next page\">");
			stringBuilder.append("&gt;&gt;");
			stringBuilder.append("</a>");
			stringBuilder.append("<a>　　　</a>");
			//下の余白
			stringBuilder.append("<div class=\"margin4\"></div>");
			stringBuilder.append("----- End of the page. -----<br>　");
			stringBuilder.append("</body>");
		out.print(stringBuilder.toString());
	}
	/**
	 * Each path ends in ';' so a command can be appended directly, e.g. clipListPath + "Print;"
	 * gives "/ClipList;Print;".
	 */
	private String httpHistoryPath = "/HttpHistory;";
	private String clipListPath = "/ClipList;";
	private String urlFilterPath = "/UrlFilter;";
	//a list that could not be read in full says so
	private static final String readErrorRow = "\n<tr><th>--- ERROR: the list could not be read in full. ---</th></tr>";

	//引数無しの場合
	public final void printClipList(final PrintStream out) {
		// An empty query takes the default branch and lists the 100 clips ending at the latest
		// clip number.
		printClipList(out, "");
	}

	//登録済みの情報を表示したり絞り込んだりする
	public final void printClipList(final PrintStream out, final String q) {
		// Renders the clip list from F_bookmark with paging, priority filters, title search,
		// checksum checks and per-row rename, priority and delete controls. 150000 is the starting
		// capacity for up to 1000 rows.
		final StringBuilder stringBuilder = new StringBuilder(150000);
			stringBuilder.append("<!DOCTYPE html>");
			stringBuilder.append("<head>");
			stringBuilder.append("<meta charset=\"UTF-8\">");
			stringBuilder.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
			//受け取ったUrlエンコーダー文字列を表示用にデコードする。
			final String rawQuery = q;
			String searchWord = q;
			//まずはデコードを失敗しないように'+'を'%2B'に変換しあとでデコードする。
			searchWord = searchWord.replace("+", "%2B");
			try {
				//デコードに失敗する'%'の文字は書き換えられない。
				searchWord = URLDecoder.decode(searchWord, "UTF-8");
			} catch (UnsupportedEncodingException uee) {
		        System.out.println("ClipList UnsupportedEncodingException...");
		        return;
		    //数値以外の'%xx'がある場合はエラーとなる。
			} catch (IllegalArgumentException iae) {
		        System.out.println("*** IllegalArgument...'%xx'number is unjust.");
			}
			// ブラウザで表示できるようにする。
			searchWord = searchWord.replace("&", "&amp;");
			//htmlインジェクション処理
			String searchWord2 = RecordStore.escapeHtml(searchWord);
			// As on the history page, searchWord is the display copy with '' shown as ' and
			// searchWord2 keeps the pair for SQL.
			searchWord = searchWord2.replace("''", "'");//サーチワードではシングルクォートは１つだけ可能にする
			if (searchWord2.equals("")) {
				stringBuilder.append("<title>Clip</title>");//タイトル
			} else {
				stringBuilder.append("<title>Clip-" + searchWord + "</title>");//タイトル
			}
			//検索条件は半角スペースならなんでも良いようにする
			searchWord2 = searchWord2.replace("　", " ");//全角スペースを半角へ変換
			System.out.println("ClipList -> " + searchWord2);
			stringBuilder.append("<style>");
			stringBuilder.append("body{color-scheme:light dark;background:light-dark(#78b9bb,#202020);color:light-dark(#111,#bbb);");
			stringBuilder.append("a{color:light-dark(#00f,#66aaff)}a:hover{color:light-dark(#399fcf,#b9edfd)}font-family:sans-serif}");
			stringBuilder.append("table{width:100%;border-collapse:collapse;background:light-dark(#dbbd8d,#050505)}");
			// Rows 11 to 20 of every 20 get a second background, so the list alternates in bands
			// of ten rows.
			stringBuilder.append("tr:nth-child(20n+11),tr:nth-child(20n+12),tr:nth-child(20n+13),tr:nth-child(20n+14),tr:nth-child(20n+15),tr:nth-child(20n+16),tr:nth-child(20n+17),tr:nth-child(20n+18),tr:nth-child(20n+19),tr:nth-child(20n+20){");
			stringBuilder.append("background-color:light-dark(#d0ab70,#191919)}");

			stringBuilder.append("table th:nth-child(1){width:50px}");
			stringBuilder.append("table th:nth-child(2){width:165px;min-width:165px;text-align:center}");
			stringBuilder.append("table th:nth-child(3){width:110px}");
			stringBuilder.append("table th:nth-child(5){width:82px}");
			stringBuilder.append("table th,table td{color:light-dark(#222,#bd955b);border:solid 1px light-dark(#fff,#b98620);");
			stringBuilder.append("text-align:left;padding:3px}");
			stringBuilder.append("input[type=search]{height:26px;padding:0 4px;background:light-dark(#c0faff,#050505);color:light-dark(#003080,#bbb)}");
			stringBuilder.append("input[type=search]:focus{outline:none;border:1px solid light-dark(#222,#3498fb);");
			stringBuilder.append("box-shadow:0 0 7px light-dark(#2488eb,#3498fb)}");
			stringBuilder.append("input[type=search],input[type=text]{border-radius:4px;border:light-dark(#998989,#555) 1px solid;box-sizing:border-box}");
			stringBuilder.append("input[type=text]{box-shadow:inset 0 0 4px rgba(0,0,0,.2),0 0 2px rgba(0,0,0,.3);width:100%;min-width:750pt;background:light-dark(#f9e2b2,#001200);height:25px;padding:0 3px}");
			stringBuilder.append("input[type=text]:focus{box-shadow:0 0 7px #3498fb;border:1px solid #3498fb}");
			stringBuilder.append("input[type=text],select{outline:0}");
			stringBuilder.append("input{font-weight:bold;color:light-dark(#222,#bd955b);caret-color:#ff3232;font-size:100%;font-family:inherit}");
			stringBuilder.append(".btn-top-radius{");
			stringBuilder.append("display:flex;");
			stringBuilder.append("font-weight:bold;font-size:78%;");
			// The 815px right padding makes the "Go to" and "Open" links wide click targets across
			// the cell.
			stringBuilder.append("padding:0 815px 0 75pt;");
			stringBuilder.append("margin:0 10px 4px;");
			stringBuilder.append("text-decoration:none;");
			stringBuilder.append("color:light-dark(#f9e2b2,#440);");
			stringBuilder.append("border-radius:15px 15px 0 0;");
			stringBuilder.append("transition:.2s");
			stringBuilder.append("}");
			stringBuilder.append(".btn-top-radius:hover{");
			stringBuilder.append("background:#ffc25c;");
			stringBuilder.append("color:#333");
			stringBuilder.append("}");
			stringBuilder.append(".btn-top-radius:active{");
			stringBuilder.append("background:#fff;");
			stringBuilder.append("color:#fff");
			stringBuilder.append("}");
			stringBuilder.append(".btn-top-radius:focus-visible{");
			stringBuilder.append("outline:4px solid #f47f3f");
			stringBuilder.append("}");
			stringBuilder.append(".btn-top-radius2{");//ファイルを開く場合
			stringBuilder.append("display:flex;");
			stringBuilder.append("font-weight:bold;font-size:78%;");
			stringBuilder.append("padding:0 815px 0 75pt;");
			stringBuilder.append("margin:0 10px 4px;");
			stringBuilder.append("text-decoration:none;");
			stringBuilder.append("color:light-dark(#56ad9a,#574);");
			stringBuilder.append("border-radius:15px 15px 0 0;");
			stringBuilder.append("transition:.2s");
			stringBuilder.append("}");
			stringBuilder.append(".btn-top-radius2:hover{");
			stringBuilder.append("background:#66cdaa;");
			stringBuilder.append("color:#333");
			stringBuilder.append("}");
			stringBuilder.append(".btn-top-radius2:active{");
			stringBuilder.append("background:#fff;");
			stringBuilder.append("color:#fff");
			stringBuilder.append("}");
			stringBuilder.append(".btn-top-radius2:focus-visible{");
			stringBuilder.append("outline:4px solid teal");
			stringBuilder.append("}");
			//保安用タイトル
			stringBuilder.append(".btn-top-radius3{");
			stringBuilder.append("display:flex;");
			stringBuilder.append("font-weight:bold;font-size:78%;");
			stringBuilder.append("margin:0 10px 4px;");
			stringBuilder.append("text-decoration:none;");
			stringBuilder.append("color:red;");
			stringBuilder.append("border-radius:15px 15px 0 0;");
			stringBuilder.append("transition:.2s");
			stringBuilder.append("}");
			stringBuilder.append(".btn-top-radius3:hover{");
			stringBuilder.append("background:#ffc25c;");
			stringBuilder.append("color:#333");
			stringBuilder.append("}");
			stringBuilder.append(".btn-top-radius3:active{");
			stringBuilder.append("background:#fff;");
			stringBuilder.append("color:#fff");
			stringBuilder.append("}");
			stringBuilder.append(".btn-top-radius4{");//ファイルを開く場合
			stringBuilder.append("display:flex;");
			stringBuilder.append("font-weight:bold;font-size:78%;");
			stringBuilder.append("margin:0 10px 4px;");
			stringBuilder.append("text-decoration:none;");
			stringBuilder.append("color:#9a0000;");
			stringBuilder.append("border-radius:15px 15px 0 0;");
			stringBuilder.append("transition:.2s");
			stringBuilder.append("}");
			stringBuilder.append(".btn-top-radius4:hover{");
			stringBuilder.append("background:#66cdaa;");
			stringBuilder.append("color:#333");
			stringBuilder.append("}");
			stringBuilder.append(".btn-top-radius4:active{");
			stringBuilder.append("background:#fff;");
			stringBuilder.append("color:#fff");
			stringBuilder.append("}");
			stringBuilder.append(".btn-small-radius{");
			stringBuilder.append("position:relative;");
			stringBuilder.append("font-weight:bold;font-size:100%;");
			stringBuilder.append("padding:0 10px;");
			stringBuilder.append("margin:0 0 0 2px;");
			stringBuilder.append("text-decoration:none;");
			stringBuilder.append("color:light-dark(#22e,#777);");
			stringBuilder.append("border-radius:15px 15px 15px 15px;");
			stringBuilder.append("transition:.2s");
			stringBuilder.append("}");
			stringBuilder.append(".btn-small-radius:hover{");
			stringBuilder.append("background:#aa1010;");
			stringBuilder.append("color:#fff");
			stringBuilder.append("}");
			stringBuilder.append(".btn-small-radius:active{");
			stringBuilder.append("background:#fff;");
			stringBuilder.append("color:#fff");
			stringBuilder.append("}");
			stringBuilder.append(".btn-priority-radius{");
			stringBuilder.append("position:relative;");
			stringBuilder.append("font-weight:bold;font-size:100%;");
			stringBuilder.append("padding:2px 15px;");
			stringBuilder.append("margin:0 0 0 2px;");
			stringBuilder.append("text-decoration:none;");
			stringBuilder.append("color:light-dark(#22e,#777);");
			stringBuilder.append("border-radius:15px 15px 15px 15px;");
			stringBuilder.append("transition:.2s");
			stringBuilder.append("}");
			stringBuilder.append(".btn-priority-radius:hover{");
			stringBuilder.append("background:#dddd10;");
			stringBuilder.append("color:#111");
			stringBuilder.append("}");
			stringBuilder.append(".btn-priority-radius:active{");
			stringBuilder.append("background:#fff;");
			stringBuilder.append("color:#fff");
			stringBuilder.append("}");
			stringBuilder.append(".btn-prioritychoice-radius{");
			stringBuilder.append("position:relative;");
			stringBuilder.append("display:inline-block;");
			stringBuilder.append("font-weight:bold;font-size:100%;");
			stringBuilder.append("padding:0 15px;");
			stringBuilder.append("margin:0 0 10px 2px;");
			stringBuilder.append("text-decoration:none;");
			stringBuilder.append("color:light-dark(#22e,#999);");
			stringBuilder.append("background:light-dark(#ddd,#111);");
			stringBuilder.append("border:solid 2px #777;");
			stringBuilder.append("border-radius:14px 14px 14px 14px;");
			stringBuilder.append("transition:.2s");
			stringBuilder.append("}");
			stringBuilder.append(".btn-prioritychoice-radius:hover{");
			stringBuilder.append("background:#dddd10;");
			stringBuilder.append("color:#111");
			stringBuilder.append("}");
			stringBuilder.append(".btn-prioritychoice-radius:active{");
			stringBuilder.append("background:#fff;");
			stringBuilder.append("color:#fff");
			stringBuilder.append("}");
			stringBuilder.append(".number-css{");
			stringBuilder.append("position:relative;");
			stringBuilder.append("display:inline-block;");
			stringBuilder.append("font-weight:bold;font-size:100%;");
			stringBuilder.append("padding:2px 4px 0px;");
			stringBuilder.append("text-decoration:none;");
			stringBuilder.append("color:light-dark(#222,#bd955b);");
			stringBuilder.append("border-radius:7px 7px 7px 7px;");
			stringBuilder.append("transition:.2s");
			stringBuilder.append("}");
			stringBuilder.append(".number-css:hover{");
			stringBuilder.append("background:#dddd10;");
			stringBuilder.append("color:#111");
			stringBuilder.append("}");
			stringBuilder.append(".number-css:active{");
			stringBuilder.append("background:#fff;");
			stringBuilder.append("color:#fff");
			stringBuilder.append("}");
			stringBuilder.append(".margin1{margin:5px}");
			//位置調整
			stringBuilder.append(".search-align{position:relative;display:flex}");
			stringBuilder.append(".search-align span{margin-right:5px;font-size:14px;color:light-dark(#111,#bbb);position:absolute;right:0px}");
			stringBuilder.append("@media(max-width:975px){.search-align span{display:none}}");//975px以下では非表示
			stringBuilder.append(".form-container{display:flex;flex-grow:1;align-items:center;justify-content:center}");//送信ボタン調整
			stringBuilder.append(".input-form{flex-grow:1;margin-right:15px;margin-left:22%;max-width:900px}");//入力フォーム調整
			stringBuilder.append(".submit-button{margin-right:22%}");
			stringBuilder.append(".margin2{margin-bottom:10px}");
			stringBuilder.append(".margin3{margin:5px}");
			stringBuilder.append(".margin4{margin-bottom:120%}");
			stringBuilder.append("</style>");
			stringBuilder.append("</head><body>");

			//開始ポイント
			final long start = System.nanoTime();
			final RecordStore recordStore = RecordStore.getInstance();
			//最新のクリップ番号を取得する。
			long number = RecordStore.lastClipNumber;
			if (number < 1) {
				number = 1;
			}
			//バックページの戻り番号を work の先頭と同じ値にする。
			long workNo = number - 100;
			if (workNo < 1) {
				workNo = 1;
			}
			// Only the Back target is kept as a variable; Next is computed as number + 100 where
			// the links are written.
			long backNumber = workNo;
			String searchKey = "";
			String antiKey = "";
			String[] searchLike = null;
			int antiKeyCount = 0;
			// phraseSearch starts true and each branch that writes a complete sql0 clears it; the
			// title search below runs only when it is still true.
			boolean phraseSearch = true;
			int hitCount = 0;

			//データベースに接続
			Statement stmt = null;
			try {
					final Connection con = recordStore.connection;
					stmt = con.createStatement();
					// sql3 here is the "and number <=" piece, unlike the history page where sql3
					// is the GROUP BY clause.
					String sql0 = "select * from F_bookmark";
					String sql1 = " where number > "; //バックページの戻り番号
					final String sql3 = " and number <= ";
					String priSQL = "";//優先順位選択表示のための文
					//最新アクセス 100個以内表示。
					if (searchWord2.length() == 0) {
						// The default window covers 100 clip numbers ending at the latest, e.g.
						// 251 to 350, with no grouping.
						sql0 = sql0 + sql1 + (number - 100) + sql3 + number + " ORDER BY number DESC";
						phraseSearch = false;
					} else if (searchWord2.startsWith("P[") && searchWord2.length() > 2) {
						//半角スペースがあるかどうか
						boolean priorityA = false;
						// "P[5" and "P[5 " filter by priority alone, "P[5 foo" filters by priority
						// and title, and a space before index 3, as in "P[ 5", leaves priorityA
						// false so the whole text goes to the title search.
						final int spacePos = searchWord2.indexOf(" ");
						if (spacePos != -1) {
							//優先順位の後ろに半角スペースで区切って絞り込みの語句を続ける。
							if (spacePos >= 3) {
								if (spacePos + 1 < searchWord2.length()) {
									priorityA = true;
								} else {
									phraseSearch = false;
									priorityA = true;
								}
							}
						} else {
							phraseSearch = false;
							priorityA = true;
						}
						if (priorityA) {
							//優先順位
							String priText = searchWord2.substring(2);
							boolean priorityError = false;
							final int targetWord = priText.indexOf(" ");
							if (targetWord > 0) {
								priText = priText.substring(0, targetWord);
							}
							if (phraseSearch) {
								//絞り込みをする場合の語句を分離する。
								searchWord2 = searchWord2.substring(targetWord + 3);
							}
							int valuePri = 0;
							int minPri =  0;//数値範囲の最小値
							int maxPri =  0;//数値範囲の最大値
							//全角のチルダでも半角のチルダとカウントする。
							int tilde = priText.indexOf("~");
							if (tilde == -1) {
								tilde = priText.indexOf("～");
							}
							// A tilde at position 0, as in "P[~5", skips the range branch; the
							// single-value parse below then fails and the default window is shown.
							if (tilde > 0) {
								// A range needs text after the tilde; "P[2~" is logged and shows
								// the window starting at the latest number.
								if (priText.length() > tilde + 1) {
									final String priStr0 = priText.substring(0, tilde);
									final String priStr1 = priText.substring(tilde + 1);
									try {
										minPri = Integer.parseInt(priStr0);
										maxPri = Integer.parseInt(priStr1);
									} catch (final NumberFormatException nfe) {
										System.out.println("ClipList Not number error =" + priText);
										// If either end is not a number, the page shows the 100
										// numbers from the latest upward and skips any title
										// words.
										sql0 = sql0 + " where number >= " + number + " and number < " + (number + 100) + " ORDER BY number DESC";
										priorityError = true;
										phraseSearch = false;
									}
									if (!priorityError) {
										//Priority 2~5 で検索
										if (phraseSearch) {
											// Each priority condition ends in "and", so priSQL can
											// be placed directly before a title condition, e.g.
											// "where priority >= 2 and priority <= 5 and u_title
											// like '%foo%'".
											priSQL += " priority >= " + minPri + " and";
											priSQL += " priority <= " + maxPri + " and";
										} else {
											// With no title words the range alone forms the query,
											// sorted by priority then newest number.
											sql0 = sql0 + " where priority >= " + minPri + " and priority <= " + maxPri + " ORDER BY priority DESC, number DESC";
										}
									}
								} else {
									System.out.println("ClipList Parameter error =" + priText);
									sql0 = sql0 + " where number >= " + number + " and number < " + (number + 100) + " ORDER BY number DESC";
									phraseSearch = false;
								}
							} else {
								// A trailing "u" means this priority or higher and "d" this
								// priority or lower, e.g. "P[10u" gives priority >= 10; a letter
								// at index 0 is not treated as a suffix.
								int priPls = priText.indexOf("u");//u plus
								if (priPls > 0) {
									priText = priText.substring(0, priPls);
								}
								int priMns = priText.indexOf("d");
								if (priMns > 0) {
									priText = priText.substring(0, priMns);
								}
								try {
									// A value that is not a number falls back to the window
									// starting at the latest number, with the title words dropped.
									valuePri = Integer.parseInt(priText);
								} catch (final NumberFormatException nfe) {
									System.out.println("ClipList Not number =" + priText);
									sql0 = sql0 + " where number >= " + number + " and number < " + (number + 100) + " ORDER BY number DESC";
									priorityError = true;
									phraseSearch = false;
							    }
								if (!priorityError) {
									if (phraseSearch) {
										if (priPls > 0) {
											//Priority 5以上 で検索
											priSQL += " priority >= " + valuePri + " and";
										} else if (priMns > 0) {
											//Priority 5以下 で検索
											priSQL += " priority <= " + valuePri + " and";
										} else {
											// Without a suffix the filter is an exact priority
											// match.
											priSQL += " priority == " + valuePri + " and";
										}
									} else {
										if (priPls > 0) {
											//Priority 5以上 で検索
											sql0 = sql0 + " where priority >= " + valuePri + " ORDER BY priority DESC, number DESC";
										} else if (priMns > 0) {
											//Priority 5以下 で検索
											sql0 = sql0 + " where priority <= " + valuePri + " ORDER BY priority DESC, number DESC";
										} else {
											sql0 = sql0 + " where priority == " + valuePri + " ORDER BY priority DESC, number DESC";
										}
									}
								}
							}
						}
					//ページ移動
					} else if (searchWord2.startsWith("A[") && searchWord2.length() > 2) {
						// Same page handling as on the history page, with the number link and Back
						// link using the clip numbers.
						final String pageNumber = searchWord2.substring(2);
						try {
							number = Long.parseLong(pageNumber);
						} catch (final NumberFormatException nfe) {
							System.out.println("ClipList Not number=" + pageNumber);
						}
						if (number < 1) {
							number = 1;
						}
						// The SQL window start is not clamped, so "A[30" matches numbers 1 to 30
						// through "number > -70".
						sql0 = sql0 + sql1 + (number - 100) + sql3 + number + " ORDER BY number DESC";
						//バックページの戻り番号を work の先頭と同じ値にする。
						//前と次は100個単位、最新ボタン、前、次、0でも機能する。
						workNo = number - 100;
						if (workNo < 1) {
							workNo = 1;
						}
						backNumber = workNo;
						phraseSearch = false;
					//指定URLで検索
					} else if (searchWord2.startsWith("U--") && searchWord2.length() > 3) {
						//エスケープ文字がそのまま表示されていたときは置き換える。
						String ampEscaped = rawQuery.substring(3);
						// Only the bracket escapes are turned back for every scheme before the
						// scheme test.
						ampEscaped = ampEscaped.replace("%5B", "[");
						ampEscaped = ampEscaped.replace("%5D", "]");
						String deURL = ampEscaped;
						boolean isFile = false;
						if (ampEscaped.startsWith("file:")) {
							//Fileスキームはデコードした後に'%'と'#'を元に戻す。
							isFile = true;
							deURL = ampEscaped.replace("+", "%2B");
						} else {
							deURL = ampEscaped.replace("%23", "#");
						}
						try {
							if (isFile) {
								deURL = URLDecoder.decode(deURL, "UTF-8");
								// Ampersands are turned into &amp; before % and # are re-escaped,
								// so the %25 and %23 added after it stay as written.
								deURL = deURL.replace("&", "&amp;");//htmlインジェクション対策
								deURL = deURL.replace("%", "%25");
								deURL = deURL.replace("#", "%23");
							}
						} catch (UnsupportedEncodingException uee) {
					        System.out.println("ClipList UnsupportedEncodingException...");
					        return;
					    //数値以外の'%xx'がある場合はエラーとなる。
						} catch (IllegalArgumentException iae) {
					        // On a malformed escape, deURL keeps the text with '+' already
					        // replaced by %2B but with nothing decoded.
					        System.out.println("*** IllegalArgument...'%xx'number is unjust.");
						}

						// The URL has to match exactly, after passing through
						// RecordStore.escapeHtml; matches are listed by priority, then newest
						// number.
						sql0 = sql0 + " where url = '" + RecordStore.escapeHtml(deURL) + "'" + " ORDER BY priority DESC, number DESC";
						phraseSearch = false;
						// The search box is left empty so the long URL does not fill the search
						// field on the result page.
						searchWord = "";//検索バーは空にする
					}
					if (phraseSearch) {
						//バックスラッシュをエスケープする
						searchWord2 = searchWord2.replace("\\", "\\\\");
						//パーセントはそのまま検索させる。
						searchWord2 = searchWord2.replace("%", "\\%");
						//キャレットがあるかチェック
						final int caret = searchWord2.indexOf("^");
						searchKey = "";
						try {
							searchKey = Arrays.asList(searchWord2.split("\\^")).get(0);//キャレットの前を取得
						} catch (final Exception e) {
							searchKey = "";
						}
						//半角スペースを'%'へ置き換え
						searchKey = searchKey.replace(" ", "%");
						//空白,1語のみ、複数AND 3種
						searchLike = null;
						antiKey = "";
						antiKeyCount = 0;
						try {
							// Only the text between the first and second caret is used for
							// excluded words, as on the history page.
							antiKey = Arrays.asList(searchWord2.split("\\^")).get(1);//キャレットの後ろを取得
							searchLike = antiKey.split(" ");//半角スペースで分割
							antiKeyCount = searchLike.length;
							if (searchLike.length == 0) {
								antiKey = "";
							}
						} catch (final Exception e) {
							antiKey = "";
						}
						if (searchKey.equals("")) {
							if (antiKey.equals("")) {
								// Key and excluded words both empty, e.g. after "P[5 ^", gives a
								// window starting at the latest number and drops the priority
								// filter.
								sql0 += (" where number >= " + number + " and number < " + (number + 100) + " ORDER BY number DESC");
							} else {
								//NOTを複数使った場合はAND条件になる。
								String searchNot = "";
								boolean leadSentence = true;
								for (int i = 0; i < antiKeyCount; i++) {
									if (!searchLike[i].equals("")) {//半角スペースが連続している場合を考慮
										if (leadSentence) {
											// Plain assignment is enough for the first term
											// because searchNot is still empty at that point.
											searchNot = " u_title not like '%" + searchLike[i] + "%' ESCAPE '\\'";
											leadSentence = false;
										} else {
											searchNot += " and u_title not like '%" + searchLike[i] + "%' ESCAPE '\\'";
										}
									}
								}
								// sql0 is rebuilt from scratch here, so priSQL from a "P[" query
								// leads the where clause and its trailing "and" joins the
								// exclusions.
								sql0 =  "select * from F_bookmark where" + priSQL + searchNot + " ORDER BY priority DESC, number DESC";
							}
						} else {
							if (antiKey.equals("")) {
								//タイトルで検索する。
								if (caret == -1) {
									sql0 =  "select * from F_bookmark where" + priSQL + " u_title like '%" + searchKey + "%' ESCAPE '\\'" + " ORDER BY priority DESC, number DESC";
								} else {
									sql0 =  "select * from F_bookmark where" + priSQL + " u_title like '%" + searchKey + "%' ESCAPE '\\'" + " ORDER BY priority DESC, number DESC";
								}
							} else {
								String searchNot = "";
								for (int i = 0; i < antiKeyCount; i++) {
									if (!searchLike[i].equals("")) {//半角スペースが連続している場合を考慮
										// Each excluded word adds another "and u_title not like"
										// condition after the include key.
										searchNot += " and u_title not like '%" + searchLike[i] + "%' ESCAPE '\\'";
									}
								}
								sql0 =  "select * from F_bookmark where" + priSQL + " u_title like '%" + searchKey + "%' ESCAPE '\\'" + searchNot + " ORDER BY priority DESC, number DESC";
							}
						}
					}

					//入力フォーム
					stringBuilder.append("<div class=\"margin1\"></div>");
					//日時表示
					final StringBuilder timeBuilder = new StringBuilder(24);
					appendTimestamp(timeBuilder);
					stringBuilder.append("<form action=\"http://" + FeelServer.acHost + ":" + FeelServer.receivePort + "/postUrl:\" method=\"post\" accept-charset=\"UTF-8\">");
					stringBuilder.append("<div class=\"search-align\">");//配置調整
					stringBuilder.append("<div class=\"form-container\">");//送信ボタン調整
					stringBuilder.append("<input type=\"search\" ");//検索ボックス
					stringBuilder.append("value=\"");
					stringBuilder.append(searchWord);
					stringBuilder.append("\" ");
					// The clip page's search field is named SearchWord, while the history page
					// posts HHSearchWord to the same address.
					stringBuilder.append("name=\"SearchWord\" maxlength=\"100\" class=\"input-form\" placeholder=\"wordA wordB^wordY wordZ\">");
					stringBuilder.append("<input type=\"submit\" class=\"submit-button\" value=\"Search\" tabindex=\"-1\">");
					stringBuilder.append("</div>");
					stringBuilder.append("<span>" + timeBuilder + "</span>");//タイムスタンプ
					stringBuilder.append("</div>");
					stringBuilder.append("</form>");
					stringBuilder.append("<div class=\"margin2\"></div>");
					//ALLボタン
					stringBuilder.append("<a href=\"");
					stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + clipListPath + "Print;");
					stringBuilder.append("\" class=\"btn-prioritychoice-radius\" title=\"Priority ALL\" tabindex=\"-1\">");
					stringBuilder.append("　　ALL　　");
					stringBuilder.append("</a><a>&nbsp;&nbsp;&nbsp;</a>");
					//バックページ
					stringBuilder.append("<a href=\"");
					stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + clipListPath + "Print;A[" + backNumber);
					stringBuilder.append("\" class=\"btn-prioritychoice-radius\" title=\"Priority ALL-back\" tabindex=\"-1\">");
					stringBuilder.append("&lt;&lt;");
					stringBuilder.append("</a>");
					//次ページ
					stringBuilder.append(" <a href=\"");
					// Next is always number + 100 from the current window, e.g. a latest number of
					// 350 links to A[450.
					stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + clipListPath + "Print;A[" + (number + 100));
					stringBuilder.append("\" class=\"btn-prioritychoice-radius\" title=\"Priority ALL-next\" tabindex=\"-1\">");
					stringBuilder.append("&gt;&gt;");
					stringBuilder.append("</a>");
					stringBuilder.append("<a>　　　 </a>");
					//HTTP Historyリンク
					stringBuilder.append("<a href=\"");
					stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + httpHistoryPath);
					stringBuilder.append("\" title=\"To HTTP History\" tabindex=\"-1\">");
					stringBuilder.append("HTTP History");
					stringBuilder.append("</a><a>&nbsp;&nbsp;&nbsp;</a>");
					//URL Filter
					stringBuilder.append(" <a href=\"");
					stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + urlFilterPath + "Print;");
					stringBuilder.append("\" title=\"To Url Filter\" tabindex=\"-1\">");
					stringBuilder.append("Url Filter");
					stringBuilder.append("</a>　　　");

					//表示優先順位
					for (int i = 1; i < 11; i++) {
						stringBuilder.append(" <a href=\"");
						stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + clipListPath + "Print;P[" + i);
						if (i == 10) {
							//10以上を表す
							stringBuilder.append("u");
						}
						stringBuilder.append("\" class=\"btn-prioritychoice-radius\" title=\"Select priority\" tabindex=\"-1\">");
						if (i < 10) {
							stringBuilder.append(i);
						} else {
							stringBuilder.append("10+");
						}
						stringBuilder.append("</a><a>&nbsp;&nbsp;&nbsp;</a>");
					}
					stringBuilder.append("<div class=\"margin3\"></div>");
					//テーブル
					stringBuilder.append("<table id=\"stripe-table\">");
					stringBuilder.append("<tbody>");
					// Only the header, search form and buttons are in the builder at this point,
					// so a failure leaves them on the page above the error row.
					final ResultSet rs = stmt.executeQuery(sql0);
					while (rs.next()) {
						//表示組数を数える。
						hitCount++;
						// Same 1000-row cap as the history page; a count of 1001 means the list
						// was cut.
						if (hitCount > 1000) {
							break;
						}
						final long clipNumber = rs.getLong("number");//通し番号
						final String clipNumberText = String.format("%1$08d",clipNumber);//8桁に補正(目的のリンクへジャンプ)
						final String  titleText = rs.getString("u_title");
						String registDate = rs.getString("regist_date");
						//日付フォーマットを整える
						final String rDate = registDate.substring(0, 15);
						final String eDate = registDate.substring(15);
						//登録時間を改行して表示する。
						registDate = rDate + "<br>" + eDate;
						final int priority = rs.getInt("priority");
						final String  targetURL  = rs.getString("url");
						final long titleSum = rs.getLong("title_sum");
						final long urlSum = rs.getLong("url_sum");
						//チェックサムの確認
						byte[] titleByt = null;
						byte[] urlByt = null;
						try {
							// Each row's title and URL are encoded as UTF-8 so the checksums below
							// are taken over the same bytes on every run.
							titleByt = titleText.getBytes("UTF-8");
							urlByt = targetURL.getBytes("UTF-8");
						} catch (final Exception e) {
							System.out.println("ClipList Exception1");
						}
						// The Adler32 sum of the title is compared with title_sum and that of the
						// URL with url_sum; reset() between the two keeps the URL sum from
						// continuing on the title bytes.
						final Adler32 adler = new Adler32();
						adler.update(titleByt);
						final long titleVal = adler.getValue();
						adler.reset();
						adler.update(urlByt);
						final long urlVal = adler.getValue();
						String  showTitle  = titleText;
						// The placeholder only fills the rename box; the checksum above was
						// already taken over the real, empty title.
						if (showTitle.length() == 0) {
							showTitle = "(*--*)";
						}
						boolean urlSumMatches = true;
						boolean titleSumMatches = true;
						if (urlSum != urlVal) {
							System.out.println("========== 【" + clipNumberText + " URL checksum NG.】==========");
							urlSumMatches = false;
						}
						if (titleSum != titleVal) {
							System.out.println("========== 【" + clipNumberText + " Title checksum NG.】==========");
							titleSumMatches = false;
						}
						// The same "lineN" value ends this row's Priority and Delete links as a
						// #fragment and is posted in the hidden hitCount field; it gives the row's
						// position in this listing, not its clip number.
						stringBuilder.append("\n<tr id=\"");
						stringBuilder.append("line" + hitCount);
						stringBuilder.append("\">\n");
						//番号
						stringBuilder.append(" <th>");
						//移動先ナンバー
						long toNo = clipNumber;
						if (clipNumber < 1) {
							toNo = 1;
						}
						stringBuilder.append("<a href=\"");
						stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + clipListPath + "Print;A[" + toNo);
						stringBuilder.append("\" class=\"number-css\" title=\"Move to\" tabindex=\"-1\">");
						stringBuilder.append(clipNumberText);
						stringBuilder.append("</a>");
						stringBuilder.append("</th>\n");
						//登録日付
						stringBuilder.append(" <th>");
						stringBuilder.append(registDate);
						stringBuilder.append("</th>");
						//ボタングループ(上、下ボタン)
						stringBuilder.append("<th>");
						stringBuilder.append("<a href=\"");
						// As on the filter page, a leading minus is the only difference between
						// the up link and the down link.
						stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + clipListPath + "Priority;" + clipNumber);
						stringBuilder.append("#line" + hitCount);
						stringBuilder.append("\" class=\"btn-priority-radius\" title=\"Priority up\" tabindex=\"-1\">");
						stringBuilder.append(priority);
						stringBuilder.append("</a>");
						stringBuilder.append(" <a href=\"");
						stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + clipListPath + "Priority;-" + clipNumber);
						stringBuilder.append("#line" + hitCount);
						stringBuilder.append("\" class=\"btn-priority-radius\" title=\"Priority down\" tabindex=\"-1\">");
						stringBuilder.append("-");
						stringBuilder.append("</a>");
						stringBuilder.append("</th>");
						//テキストボックス 入力用
						stringBuilder.append("<th>");
						stringBuilder.append("<a href=\"");
						stringBuilder.append(targetURL);
						stringBuilder.append("\" ");
						// One of four link classes is chosen from the scheme and the checksum
						// result; on a mismatch the link text names the failing sums, e.g. "'URL'
						// 'Title'", before "Open" or "Go to".
						if (targetURL.startsWith("file:")) {
							if (urlSumMatches && titleSumMatches) {
								stringBuilder.append("class=\"btn-top-radius2\" title=\"" + targetURL + "\" >");
							} else {
								stringBuilder.append("class=\"btn-top-radius4\" title=\"" + targetURL + "\" >");
								if (!urlSumMatches) {
									stringBuilder.append("'URL' ");
								}
								if (!titleSumMatches) {
									stringBuilder.append("'Title' ");
								}
								stringBuilder.append("---Checksum does not match.---　　　");
							}
							stringBuilder.append("Open");
						} else {
							if (urlSumMatches && titleSumMatches) {
								stringBuilder.append("rel=\"noreferrer\" class=\"btn-top-radius\" title=\"" + targetURL + "\" >");
							} else {
								stringBuilder.append("rel=\"noreferrer\" class=\"btn-top-radius3\" title=\"" + targetURL + "\" >");
								if (!urlSumMatches) {
									stringBuilder.append("'URL' ");
								}
								if (!titleSumMatches) {
									stringBuilder.append("'Title' ");
								}
								stringBuilder.append("---Checksum does not match.---　　　");
							}
							stringBuilder.append("Go to");
						}
						stringBuilder.append("</a>");
						// Each row carries its own rename form posting Rename, number and
						// hitCount; with a single text field, pressing Enter submits it.
						stringBuilder.append("<form action=\"http://" + FeelServer.acHost + ":" + FeelServer.receivePort + "/postUrl:\"");
						stringBuilder.append(" method=\"post\" accept-charset=\"UTF-8\">");
						stringBuilder.append("<input type=\"text\" value=\"");
						stringBuilder.append(showTitle);
						stringBuilder.append("\" name=\"Rename\" maxlength=\"512\" tabindex=\"-1\">");
						stringBuilder.append("<input type=\"hidden\" name=\"number\" value=\"");
						stringBuilder.append(clipNumber);
						stringBuilder.append("\">");
						stringBuilder.append("<input type=\"hidden\" name=\"hitCount\" value=\"");
						stringBuilder.append("line" + hitCount);
						stringBuilder.append("\">");
						stringBuilder.append("</form>");
						stringBuilder.append("</th>");
						//削除ボタン
						stringBuilder.append("<th>");
						stringBuilder.append("<a href=\"");
						stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + clipListPath + "Delete;" + clipNumber);
						stringBuilder.append("#line" + hitCount);
						stringBuilder.append("\" class=\"btn-small-radius\" tabindex=\"-1\">");
						stringBuilder.append("Delete");
						stringBuilder.append("</a><br>");
						stringBuilder.append("</th>");
						stringBuilder.append("\n</tr>");
					}
					// The finally block closes the Statement again without effect.
					stmt.close();
			//データベースアクセスが失敗した場合
			} catch (final SQLException se) {
				for (SQLException sqlE = se; sqlE != null; sqlE = sqlE.getNextException()) {
					System.err.printf("ClipList ERROR:%s: %s%n", sqlE.getSQLState(), sqlE.getMessage());
				}
				stringBuilder.append(readErrorRow);
			} catch (final Exception e) {
				System.out.println("ClipList Exception2");
				stringBuilder.append(readErrorRow);
			} finally {
				try { if (stmt != null) stmt.close(); } catch (final SQLException se) { }
			}
			stringBuilder.append("\n</table>");
			//時間計測
			final float estimatedTime = (System.nanoTime() - start) / 1000000f;
			stringBuilder.append("<font size=\"2\">");//文字を小さくする

			//表示組数が1000を超えない件数のみ表示することにする。
			if (hitCount > 1000) {
				System.out.println("--- The limit has been exceeded.(Clip List page)  :1000");
				stringBuilder.append("--- The limit has been exceeded.(Clip List page)  :1000");
				stringBuilder.append("　(" + estimatedTime + "ms)");
			} else {
				System.out.println("--- Hit:" + hitCount);
				stringBuilder.append("--- Hit:" + hitCount + " ---");
				stringBuilder.append("　(" + estimatedTime + "ms)");
			}
			stringBuilder.append("</font>");
			System.out.println("★★★：" + estimatedTime + "ms");
			stringBuilder.append("<br>");

			//ALLボタン
			stringBuilder.append("<a href=\"");
			// The lower links repeat ALL, Back and Next with the same targets as the top of the
			// page, without tabindex="-1".
			stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + clipListPath + "Print;");
			stringBuilder.append("\" class=\"btn-prioritychoice-radius\" title=\"Priority ALL\">");
			stringBuilder.append("　　ALL　　");
			stringBuilder.append("</a><a>&nbsp;&nbsp;&nbsp;</a>");
			//バックページ
			stringBuilder.append("<a href=\"");
			stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + clipListPath + "Print;A[" + backNumber);
			stringBuilder.append("\" class=\"btn-prioritychoice-radius\" title=\"Priority ALL-back\">");
			stringBuilder.append("&lt;&lt;");
			stringBuilder.append("</a>");
			//次ページ
			stringBuilder.append(" <a href=\"");
			stringBuilder.append("http://" + FeelServer.acHost + ":" + FeelServer.receivePort + clipListPath + "Print;A[" + (number + 100));
			stringBuilder.append("\" class=\"btn-prioritychoice-radius\" title=\"Priority ALL-next\">");
			stringBuilder.append("&gt;&gt;");
			stringBuilder.append("</a>");
			stringBuilder.append("<div class=\"margin4\"></div>");
			stringBuilder.append("----- End of the page. -----<br>　");
			stringBuilder.append("</body>");
		out.print(stringBuilder.toString());
	}

	//現在日時を書き込む
	private static void appendTimestamp(StringBuilder sb) {
		// A new GregorianCalendar holds the current time in the default time zone; Locale.US makes
		// the weekday in (EEE) an English abbreviation whatever the default locale is.
		final GregorianCalendar gCalender = new GregorianCalendar();
		sb.append(new SimpleDateFormat("yyyy/MM/dd(EEE) HH:mm:ss", Locale.US).format(gCalender.getTime()));
	}
}
