/*
 * Keeps a browsing history, a clip list and a URL block list in the SQLite database feelClip.db,
 * and appends a plain-text record of most changes to one of three log files under log/. One
 * instance is built when the class is initialised. Its constructor creates the tables if absent,
 * loads the highest stored number of each table into counters, and fills FeelServer.blockList from
 * the BlockList table. handleRequest sends clip commands to rename, delete, priority or
 * registration code; logAccess records history; processBlockList counts, deletes, reprioritises or
 * adds block entries. Each change is run as SQL text on the shared connection, and then the
 * matching log file is reopened in append mode.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

final class RecordStore
{
	/**
	 * Highest number used in F_access. It is loaded at construction and pre-incremented by
	 * logAccess, so each new row gets the next value.
	 */
	static long lastAccessNumber = 0;
	/**
	 * Highest clip number in F_bookmark; registerClip pre-increments it for each new clip.
	 */
	static long lastClipNumber = 0;
	/**
	 * Highest number in BlockList; processBlockList advances it just before each insert.
	 */
	private static long lastBlockNumber = 0;
	/**
	 * The three log paths are relative to the working directory; every write method reopens its
	 * file in append mode and closes it again.
	 */
	private File historyLogFile;
	private File clipLogFile;
	private File urlFilterLogFile;
	/**
	 * Reassigned by every log write and closed right after, so no stream stays open between calls.
	 */
	private PrintWriter logWriter;
	/**
	 * Stays null if the driver or database can't be opened; later createStatement calls then
	 * throw, and each method's generic catch prints the error.
	 */
	Connection connection = null;

	/**
	 * Eager singleton: the file checks and database loading in the constructor run when the class
	 * is first initialised.
	 */
	private static final RecordStore instance = new RecordStore();
	public static RecordStore getInstance() { return instance; }

	private RecordStore()//コンストラクタ
	{
		try {
			/**ログファイルの存在を確認する **/
			historyLogFile = new File("log/" + "__record_HTTP-History.log");
			// Opening and closing a FileWriter in append mode confirms the file can be opened for
			// writing without changing its contents.
			if (ensureLogFile(historyLogFile)) {
				logWriter = new PrintWriter(new BufferedWriter(new FileWriter(historyLogFile, true)));
				logWriter.close();
			}
			else { System.out.println("ERROR:Cannot write to the log1"); }

			clipLogFile = new File("log/" + "__record_Clip-List.log");
			if (ensureLogFile(clipLogFile)) {
				logWriter = new PrintWriter(new BufferedWriter(new FileWriter(clipLogFile, true)));
				logWriter.close();
			}
			else { System.out.println("ERROR:Cannot write to the log2"); }

			urlFilterLogFile = new File("log/" + "__record_Url-Filter.log");
			if (ensureLogFile(urlFilterLogFile)) {
				logWriter = new PrintWriter(new BufferedWriter(new FileWriter(urlFilterLogFile, true)));
				logWriter.close();
			}
			else { System.out.println("ERROR:Cannot write to the log3"); }
		}
		catch (IOException e) { System.out.println("FileManager Exception " + e); }

		try {
			// If the SQLite driver class is absent, the ClassNotFoundException reaches the last
			// catch and connection stays null.
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:feelClip.db");/**データベースの取得**/
			Statement statement = connection.createStatement();
			// A new feelClip.db gets its three tables here, columns in the order of the inserts below.
			statement.executeUpdate("create table if not exists F_access (number integer, access_date text, title text, url text)");
			statement.executeUpdate("create table if not exists F_bookmark (number integer, u_title text, regist_date text, priority integer, url text, title_sum integer, url_sum integer, regist_time integer)");
			statement.executeUpdate("create table if not exists BlockList (number integer, regist_date text, lastused_date text, priority integer, used_count integer, url text)");
			// The subquery selects the row whose number equals the maximum. On an empty table no
			// row comes back and the counter keeps 0, so the first insert gets number 1.
			ResultSet rs = statement.executeQuery("select number from F_access where number=(select max(number)from F_access)");
			while (rs.next()) { lastAccessNumber = rs.getLong("number"); } System.out.println("Last number of HTTP-History  : " + lastAccessNumber);

			ResultSet rs2 = statement.executeQuery("select number from F_bookmark where number=(select max(number)from F_bookmark)");
			while (rs2.next()) { lastClipNumber = rs2.getLong("number"); } System.out.println("Last number of Clip-List     : " + lastClipNumber);

			ResultSet rs3 = statement.executeQuery("select number from BlockList where number=(select max(number)from BlockList)");
			while (rs3.next()) { lastBlockNumber = rs3.getLong("number"); } System.out.println("Last number of Url-Filter    : " + lastBlockNumber); System.out.println("");

			// Every stored block URL is appended to FeelServer.blockList in number order;
			// processBlockList later matches new URLs against this list and edits it.
			ResultSet rs4 = statement.executeQuery("select * from BlockList ORDER BY number");
			while (rs4.next()) {
				String url = rs4.getString("url");
				FeelServer.blockList.add(url);
			}
			statement.close();
		}
		catch (SQLException e) { for (SQLException ez = e; ez != null; ez = ez.getNextException()) System.err.printf("ERROR:%s: %s%n", ez.getSQLState(), ez.getMessage()); }
		catch (Exception e) { System.out.println("ERROR:Exception：" + e); }
	}

	/**
	 * Reads a whitespace-separated key/value file into p: each line is split on runs of spaces or
	 * tabs and the first two fields are put into the map, so "timeout 30 extra" stores timeout to
	 * 30 and a one-word line is skipped. A missing file returns at once without printing;
	 * otherwise the whole map, including entries already in it, is printed.
	 */
	static void loadPropertyFile(Map p, String propfile)
	{
		//** Propertyファイルを読み取る **/
		File inifile = new File(propfile);
		FileReader fileins = null;
		try {
			fileins = new FileReader(inifile);
			BufferedReader pp = new BufferedReader(fileins);
			String targetLine = null;
			String[] inidata = null;
			while ((targetLine = pp.readLine()) != null) {
				// Leading whitespace yields an empty first field, so " key value" stores "" mapped
				// to "key".
				inidata = targetLine.split("[ \t]+");
				if (inidata.length > 1) {/**書式（引数１．引数２）で読み取り、mapへセット**/
					p.put(inidata[0], inidata[1]);
				}
			}
		}
		catch (FileNotFoundException e) { return; }
		catch (ArrayIndexOutOfBoundsException e) { }
		catch (Exception e) { System.out.println("Exception PropFile"); }

		//+++++ propファイルの取り込み状況の表示　+++++
		System.out.println("─── " + propfile + " ───");
		// The raw Map type is what lets this cast to Set<Map.Entry> compile; print order follows
		// the map implementation.
		for (Map.Entry entry : (Set<Map.Entry>) p.entrySet()) {
			System.out.println(entry.getKey() + "  ─>  " + entry.getValue());
		}
		System.out.println("───");
		// The reader is closed only on this path; the FileNotFoundException return has nothing
		// open to close.
		if (fileins != null) {
			try { fileins.close(); }
			catch (Exception e) { System.out.println("close err."); }
		}
	}

	/**
	 * Records one page visit: stamps the current time, decodes entities in the title, cuts it to
	 * 512 chars, inserts a row into F_access and appends a five-line block to the history log.
	 * Insert and log failures are printed rather than thrown, and the method returns true when it
	 * reaches the end.
	 */
	final synchronized boolean logAccess(String requestURI, String pageTitle)//HistoryLog
	{
		GregorianCalendar cal = new GregorianCalendar();
		// Locale.US keeps the weekday abbreviation in English, giving stamps of the form
		// yyyy/MM/dd(Mon)HH:mm:ss.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd(EEE)HH:mm:ss", Locale.US);
		String date_now = dateFormat.format(cal.getTime());
		pageTitle = TitleFetcher.decodeEntities(pageTitle);//エンティティ文字を復元する
		int titleLength = pageTitle.length();
		// The 512 limit counts UTF-16 units and is applied before normalizeEntities. The stored
		// title can therefore grow past 512 when quotes or brackets expand into entities.
		if (titleLength > 512) {
			pageTitle = pageTitle.substring(0, 512);
			System.out.println("★AccessLog: Title length was too long. Changed Tilte =" + stripControlChars(pageTitle));
		}
		// The counter advances before the insert, so a failed insert leaves that number unused.
		lastAccessNumber++;
		//++++++++++　SQLiteのHistoryにaccess data レコードの追加　+++++++++++++
		try {
			Statement statement = connection.createStatement();
			StringBuilder builder = new StringBuilder(512);
			builder.append("insert into F_access values("); builder.append(lastAccessNumber);
			// The title passes through normalizeEntities and the URI through escapeHtml. Both
			// double each single quote, so it reads as one quote inside the SQL string literal.
			builder.append(", '"); builder.append(date_now); builder.append("', '"); builder.append(normalizeEntities(pageTitle));
			builder.append("' , '"); builder.append(escapeHtml(requestURI)); builder.append("')");/**DBへ格納する **/
			statement.execute(builder.toString());//** SQL文で取り込む **/
			statement.close();
		}
		catch (SQLException e) { for (SQLException ez = e; ez != null; ez = ez.getNextException()) System.err.printf("ERROR:HttpHistory %s: %s%n", ez.getSQLState(), ez.getMessage()); }
		catch (Exception e) { System.out.println("ERROR:HttpHistory Exception：" + e); }

		//+++++++++++　テキストログファイルの保存　+++++++++++++++++
		try {
			if (ensureLogFile(historyLogFile)) {
				logWriter = new PrintWriter(new BufferedWriter(new FileWriter(historyLogFile, true)));
				// The text log gets the raw requestURI, unlike the escaped copy stored in the
				// database.
				String s1 = "Number-{" + lastAccessNumber + "}";
				logWriter.println(s1);
				logWriter.println(normalizeEntities(pageTitle));
				logWriter.println(date_now);
				logWriter.println(requestURI);
				logWriter.println("---");
				logWriter.close();
			} else { System.out.println("ERROR:Cannot write to the log4:" + stripControlChars(pageTitle)); }
		}
		catch (IOException e) { System.out.println("ERROR:log4 Exception：" + e); }
		return true;
	}

	/**
	 * Handles "Rename;<number>". The text after the 7-char prefix is the clip number and must be 1
	 * to 10 digits. The row's u_title is set along with a fresh Adler-32 checksum of the title,
	 * and the change is logged only when a row was updated. Returns true on every path.
	 */
	private synchronized boolean renameClip(String command, String rTitle)
	{
		//:::::::: リネームReNameの場合 ::::::::::::::::::::::::::::::
		GregorianCalendar cal = new GregorianCalendar();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd(EEE)HH:mm:ss", Locale.US);
		String date_now = dateFormat.format(cal.getTime());

		//渡された[command]からクリップ番号を切り取る リネームデータのチェック
		String RNoText = command.substring(7);
		// An empty number, as in the command "Rename;", is ignored without a message.
		if (RNoText.length() == 0) return true;
		// The empty statement lets a match fall through. Anything other than 1 to 10 ASCII digits,
		// such as "12a", is printed and dropped.
		if (RNoText.matches("\\d{1,10}")) ;
		else {/**破棄 出力　数値ではない**/
			System.out.println("*** ClipList: Illegal RenameNumber=" + stripControlChars(RNoText)); return true;
		}
		// An empty title is stored as "*--*".
		if (rTitle.equals("")) rTitle = "*--*"; //タイトルがない場合の対処
		int titleLength = rTitle.length();

		if (titleLength > 512) {
			rTitle = rTitle.substring(0, 512);/**念のため・・。**/
			System.out.println("★Rename: Title length was too long. Changed Tilte =" + stripControlChars(rTitle));
		}//512文字を超える場合の対処
		// & becomes &amp; first, and then normalizeEntities replaces its named entities and
		// escapes quotes and brackets. Because & was already doubled, an input "&yen;" is now
		// "&amp;yen;" and is no longer turned into a character.
		String rTitle2 = rTitle.replace("&", "&amp;");
		String rTitle3 = normalizeEntities(rTitle2);
		// Collapsing '' back to ' gives the text as SQLite will store it from the rTitle3 literal.
		// For example, the four quotes that one input '' becomes collapse to two, matching what
		// the literal yields, so the checksum is taken over the stored form.
		String sqlTitl = rTitle3.replace("''", "'");//シングルクォートをエスケープ処理されている場合の対処
		byte[] bytes = null;
		try { bytes = sqlTitl.getBytes("UTF-8"); }
		catch (Exception e) { System.out.println("Exception"); }
		// Adler-32 over the UTF-8 bytes gives an unsigned 32-bit value held in a long, which goes
		// into title_sum.
		Adler32 adler = new Adler32();
		adler.update(bytes);
		long title_sum = adler.getValue();//タイトルからチェックサムを生成する

		try {
			Statement statement = connection.createStatement();
			StringBuilder stringBuilder = new StringBuilder(512);
			stringBuilder.append("update  F_bookmark set u_title = '"); stringBuilder.append(rTitle3);
			stringBuilder.append("' , title_sum = "); stringBuilder.append(title_sum);
			// RNoText holds only digits at this point, so escapeHtml leaves it unchanged.
			stringBuilder.append(" where (number = "); stringBuilder.append(escapeHtml(RNoText)); stringBuilder.append(")");

			int cnt = statement.executeUpdate(stringBuilder.toString());//** SQL文で取り込む **/
			statement.close();

			// cnt 0 means no clip has that number; nothing is logged.
			if (cnt == 0) { System.out.println("*** ClipList: Rename Failure"); return true; }

			if (ensureLogFile(clipLogFile)) {
				logWriter = new PrintWriter(new BufferedWriter(new FileWriter(clipLogFile, true)));
				String s1 = "Clip_Rename-{" + RNoText + "}";
				logWriter.println(s1);
				// Only &amp; is turned back into & for the log; brackets and double quotes stay as
				// entities, e.g. &lt;.
				String sqlTi2 = sqlTitl.replace("&amp;", "&");//元の文字列に戻す
				logWriter.println(sqlTi2);
				logWriter.println(date_now);
				logWriter.println("---");
				logWriter.close();
			} else { System.out.println("ERROR:Cannot write to the log5:" + RNoText); }
		}
		catch (SQLException e) { for (SQLException ez = e; ez != null; ez = ez.getNextException()) System.err.printf("ERROR:ClipList Rename %s: %s%n", ez.getSQLState(), ez.getMessage()); }
		catch (Exception e) { System.out.println("ERROR:ClipList Rename Exception：" + e); }
		return true;
	}

	/**
	 * Handles "Delete;<number>". The number is checked as in renameClip and printed zero-padded,
	 * then the F_bookmark row is deleted; the change is logged only if a row went away. Returns
	 * true on every path.
	 */
	private synchronized boolean deleteClip(String command)
	{
		//:::::::: 削除Deleteの場合 ::::::::::::::::::::::::::::::
		//新たなSQL　Statementの生成  操作SQL文をStatementから実行する
		GregorianCalendar cal = new GregorianCalendar();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd(EEE)HH:mm:ss", Locale.US);
		String date_now = dateFormat.format(cal.getTime());

		//渡された[command]からクリップ番号を切り取る 削除データのチェック
		String DNoText = command.substring(7);
		if (DNoText.length() == 0) return true;
		if (DNoText.matches("\\d{1,10}")) ;//セーフ
		else {/**破棄 出力　数値ではない**/
			System.out.println("*** ClipList: Illegal DeleteNumber=" + stripControlChars(DNoText)); return true;
		}
		//先頭に0をつけて出力する
		long number = Long.valueOf(DNoText);
		// %1$08d pads to at least 8 digits; longer numbers print in full.
		String numberText = String.format("%1$08d", number);//8桁の先頭を0で満たす
		System.out.println("【" + numberText + "】ClipList delete");
		try {
			Statement statement = connection.createStatement();
			StringBuilder stringBuilder = new StringBuilder(64);
			stringBuilder.append("delete from F_bookmark where (number = "); stringBuilder.append(escapeHtml(DNoText)); stringBuilder.append(")");

			int cnt = statement.executeUpdate(stringBuilder.toString());//** SQL文で取り込む **/
			statement.close();

			// cnt is the number of deleted rows; 0 means no clip had that number.
			if (cnt > 0) {
				if (ensureLogFile(clipLogFile)) {
					logWriter = new PrintWriter(new BufferedWriter(new FileWriter(clipLogFile, true)));
					String s1 = "Clip_Delete-{" + DNoText + "}";
					logWriter.println(s1);
					logWriter.println(date_now);
					logWriter.println("---");
					logWriter.close();
				} else { System.out.println("ERROR:Cannot write to the log6:" + DNoText); }
			}
			else { System.out.println("*** ClipList: Delete Failure"); }
		}
		catch (SQLException e) { for (SQLException ez = e; ez != null; ez = ez.getNextException()) System.err.printf("ERROR:ClipList Delete %s: %s%n", ez.getSQLState(), ez.getMessage()); }
		catch (Exception e) { System.out.println("ERROR:ClipList Delete Exception：" + e); }
		return true;
	}

	/**
	 * Handles "Priority;<number>" to raise and "Priority;-<number>" to lower a clip's priority by
	 * one. It reads the current value, clamps the new one to -1000..1000, writes it back and logs
	 * it. Returns true on every path.
	 */
	private synchronized boolean changeClipPriority(String command)
	{
		//:::::::: プライオリティの場合 ::::::::::::::::::::::::::::::
		GregorianCalendar cal = new GregorianCalendar();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd(EEE)HH:mm:ss", Locale.US);
		String date_now = dateFormat.format(cal.getTime());

		//渡された[command]の桁数をチェックし、クリップ番号を切り取る
		String PriText = "";
		int priValue = 1;//プライオリティの増減値
		// The minus form is tested first, since "Priority;-" also starts with "Priority;". Its
		// number starts after 10 chars, the plus form's after 9; e.g. "Priority;-17" gives PriText
		// "17" and priValue -1.
		if (command.startsWith("Priority;-")) {
			priValue = -1;//マイナス値
			PriText = command.substring(10);
		}
		else {
			PriText = command.substring(9);//プラス値
		}
		if (PriText.length() == 0) return true;
		//プライオリティデータのチェック
		if (PriText.matches("\\d{1,10}")) ;//セーフ 数値が10桁まで
		else {/**破棄 出力　数値ではない**/
			System.out.println("*** ClipList: Illegal PriorityNumber=" + stripControlChars(PriText)); return true;
		}
		try {
			Statement statement = connection.createStatement();
			StringBuilder stringBuilder = new StringBuilder(64);
			stringBuilder.append("select priority from  F_bookmark  where (number = "); stringBuilder.append(escapeHtml(PriText)); stringBuilder.append(")");

			ResultSet rs = statement.executeQuery(stringBuilder.toString()); //** SQL文で取り込む **/
			int rCount = 0;
			int priority = 0;
			// If several rows share the number, the last one read sets priority, and the update
			// below applies to all of them.
			while (rs.next()) {
				rCount++;
				priority = rs.getInt("priority");
			}
			statement.close();

			if (rCount == 0) {/**無いので破棄**/
				System.out.println("*** ClipList: Priority change Failure"); return true;
			}

			// Examples: 1000 with +1 stays 1000, -1000 with -1 stays -1000, and 5 with -1 becomes
			// 4.
			int priNumb = priority + priValue;//プライオリティの増減 -1000..1000の範囲に収める
			if (priNumb > 1000) priNumb = 1000;
			else if (priNumb < -1000) priNumb = -1000;

			long number = Long.valueOf(PriText);
			String numberText = String.format("%1$08d", number);//８桁の先頭を０で満たす
			System.out.println("【" + numberText + "】ClipList priority " + priority + " To " + priNumb);

			// A second statement runs the update after the select statement has been closed.
			Statement statement2 = connection.createStatement();
			StringBuilder stringBuilder2 = new StringBuilder(64);
			stringBuilder2.append("update  F_bookmark set priority = "); stringBuilder2.append(priNumb);
			stringBuilder2.append(" where (number = "); stringBuilder2.append(escapeHtml(PriText)); stringBuilder2.append(")");

			statement2.execute(stringBuilder2.toString());//** SQL文で取り込む **/
			statement2.close();

			if (ensureLogFile(clipLogFile)) {
				logWriter = new PrintWriter(new BufferedWriter(new FileWriter(clipLogFile, true)));
				String s1 = "Clip_Priority-{" + PriText + "}";
				logWriter.println(s1);
				logWriter.println(date_now);
				logWriter.println("New Priority=" + priNumb);
				logWriter.println("---");
				logWriter.close();
			} else { System.out.println("ERROR:Cannot write to the log7"); }
		}
		catch (SQLException e) { for (SQLException ez = e; ez != null; ez = ez.getNextException()) System.err.printf("ERROR:ClipList Priority %s: %s%n", ez.getSQLState(), ez.getMessage()); }
		catch (Exception e) { System.out.println("ERROR:ClipList Priority Exception：" + e); }
		return true;
	}

	/**
	 * Adds a clip row: it takes the next clip number, prints the title and padded number, and
	 * computes Adler-32 checksums of title and URI with doubled quotes collapsed. It then inserts
	 * pageTitle and requestURI exactly as passed, already escaped by handleRequest, and logs the
	 * clip. Returns false on every path, including success.
	 */
	private synchronized boolean registerClip(String requestURI, String pageTitle)
	{
		// ::::: 登録処理 SQLiteのF_bookmarkへのレコードの追加　 :::::::
		GregorianCalendar cal = new GregorianCalendar();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd(EEE)HH:mm:ss", Locale.US);
		String strtime = dateFormat.format(cal.getTime());
		// Dividing by 1000 drops the milliseconds for regist_time, e.g. 12345 ms becomes 12 s.
		long actTime = cal.getTimeInMillis();//UNIX時間 msec
		long eltime = actTime / 1000;//UNIX時間 sec
		// The counter advances before the insert, so a failed insert leaves a gap in clip numbers.
		long lastnum = ++lastClipNumber;//最終番号
		// These copies collapse doubled quotes for the console, checksums and log; the insert uses
		// the originals, so each quote stays doubled inside the literal.
		String title = pageTitle.replace("''", "'");
		String reqURI = requestURI.replace("''", "'");
		//++++++++++ タイトルとクリップ番号をコマンドコンソールに出力
		String numberText = String.format("%1$08d", lastnum);//８桁の先頭を０で満たす
		StringBuilder stringBuilder = new StringBuilder(512);
		stringBuilder.append("-------------------------------------------------------------------------------\n");
		stringBuilder.append(" [" + title + "]\n");//タイトル
		stringBuilder.append("-------------------------------------------------------------------------------\n");
		stringBuilder.append("【" + numberText + "】ClipList regist\n");
		System.out.print(stringBuilder);

		//++++++++++　タイトルからチェックサムを生成する
		byte[] b1 = null;
		byte[] b2 = null;
		try {
			b1 = title.getBytes("UTF-8");//タイトル
			b2 = reqURI.getBytes("UTF-8");
		}
		catch (Exception e) { System.out.println("Exception"); }
		Adler32 adler = new Adler32();
		adler.update(b1);
		long title_sum = adler.getValue();//タイトルからチェックサムを生成する
		// reset clears the title data so that url_sum covers only the URI bytes.
		adler.reset();
		adler.update(b2);
		long url_sum = adler.getValue();//URLからチェックサムを生成する

		//++++++++++　SQLiteのF_bookmarkへのレコードの追加　+++++++++++++
		try {
			Statement statement = connection.createStatement();
			StringBuilder stringBuilder2 = new StringBuilder(512);
			stringBuilder2.append("insert into F_bookmark values("); stringBuilder2.append(lastClipNumber);
			stringBuilder2.append(", '"); stringBuilder2.append(pageTitle); stringBuilder2.append("', '"); stringBuilder2.append(strtime);
			// A new clip starts with priority 0.
			stringBuilder2.append("' , "); stringBuilder2.append(0); stringBuilder2.append(", '"); stringBuilder2.append(requestURI);
			stringBuilder2.append("' ,"); stringBuilder2.append(title_sum); stringBuilder2.append(","); stringBuilder2.append(url_sum); stringBuilder2.append(",");
			stringBuilder2.append(eltime); stringBuilder2.append(")");

			statement.execute(stringBuilder2.toString());//** SQL文で取り込む **/
			statement.close();
		}
		catch (SQLException e) {
			for (SQLException ez = e; ez != null; ez = ez.getNextException()) System.err.printf("ERROR:ClipList add %s: %s%n", ez.getSQLState(), ez.getMessage());
			return false;
		}
		catch (Exception e) { System.out.println("ERROR:ClipList add Exception：" + e); return false; }
		try {
			if (ensureLogFile(clipLogFile)) {
				logWriter = new PrintWriter(new BufferedWriter(new FileWriter(clipLogFile, true)));
				String s1 = "Clip_Regist-{" + lastClipNumber + "}";
				logWriter.println(s1);
				// Only &amp; is turned back into & for the log; other entities remain.
				String title2 = title.replace("&amp;", "&");//元の文字列に戻す
				logWriter.println(title2);
				logWriter.println(strtime);
				String reqURI2 = reqURI.replace("&amp;", "&");//元の文字列に戻す
				logWriter.println(reqURI2);
				logWriter.println("---");
				logWriter.close();
			} else { System.out.println("ERROR:Cannot write to the log8:" + title); }
		}
		catch (IOException e) { System.out.println(e); }
		return false;
	}

	/**
	 * Routes a clip command. "Rename;", "Delete;" and "Priority;" go to their handlers and return
	 * true. Anything else is taken as a URL to register, and the method returns false once
	 * registerClip has run. requestTitle is used only for renames.
	 */
	final boolean handleRequest(String command, String requestTitle)// *** ClipList処理 ****
	{
		//:::::::: リネームReNameの場合 ::::::::::::::::::::::::::::::
		if (command.startsWith("Rename;")) {
			renameClip(command,requestTitle);			return true;
		}
		//:::::::: 削除Deleteの場合 :::::::::::::::::::::::::::::
		else if (command.startsWith("Delete;")) {
			deleteClip(command);			return true;
		}
		//:::::::: プライオリティの場合 ::::::::::::::::::::::::::::::
		else if (command.startsWith("Priority;")) {
			changeClipPriority(command);			return true;
		}

		// For file: URLs %23 stays encoded; for all others it becomes # here, before any title is
		// fetched.
		boolean isFile = false;
		if (command.startsWith("file:")) { isFile = true; }//file処理の場合は%23置換しない
		else { command = command.replace("%23", "#"); }

		String pageTitle = "";
		// Encoded square brackets are restored for every scheme.
		command = command.replace("%5B", "[");
		command = command.replace("%5D", "]");//エンコードされた[]を元に戻す

		if (command.startsWith("https:") || command.startsWith("http:")) {//http(s)スキームの場合
			int screenRepMode = command.indexOf("/ClipList;");
			int screenRepModeTest = command.indexOf("/ClipList:");

			if (screenRepMode != -1) {
				if (screenRepMode == command.indexOf("/ClipList;Print;")) {//Print指定の場合のみタイトルを取得する
					TitleFetcher titleSearch = new TitleFetcher();
					pageTitle = titleSearch.fetchTitle(command);//URLからタイトルを拾ってくる
				}
			}
			else if (screenRepModeTest != -1) {
				if (screenRepModeTest == command.indexOf("/ClipList:Print;")) {//Print指定の場合のみタイトルを取得する
					TitleFetcher titleSearch = new TitleFetcher();
					pageTitle = titleSearch.fetchTitle(command);//URLからタイトルを拾ってくる
				}
			}
			else {
				TitleFetcher titleSearch = new TitleFetcher();
				pageTitle = titleSearch.fetchTitle(command);//ここでURLからタイトルを拾ってくる 
			}
		}//URLに"file:"が渡されたら、タイトルをURLと同じにする
		// A malformed escape such as %zz makes URLDecoder throw; the title then keeps the %2B form
		// set just before.
		try {
			// With no title, the URL becomes the title: + is encoded as %2B so decoding keeps it
			// as a plus rather than a space, then & becomes &amp;. E.g. "file:/a+b%20c" gives
			// "file:/a+b c".
			if (pageTitle.equals("")) { pageTitle = command; //タイトルが無かった場合はURLをそのままタイトルにする
				pageTitle = command.replace("+", "%2B");//デコード後も+をそのまま残すため
				pageTitle = URLDecoder.decode(pageTitle, "utf-8"); //untitled pages will hold a URL
				pageTitle = pageTitle.replace("&", "&amp;");
				// "---blank---" covers an empty result, as from an empty command.
				if (pageTitle.equals("")) { pageTitle = "---blank---"; }
			}
		}
		catch (Exception e) { System.out.println("ERROR:URLDecoder"); }

		String fullTitle = pageTitle;//a file: URL is made from the title before it is cut
		int titleLength = pageTitle.length();
		// The cut is applied before normalizeEntities, which can lengthen the title again when it
		// escapes quotes and brackets.
		if (titleLength > 512) {
			pageTitle = pageTitle.substring(0, 512);/**念のため・・。**/
			System.out.println("★Regist: Title length was too long. Title shortened:" + stripControlChars(pageTitle));
		}//512文字を超える場合の対処
		pageTitle = normalizeEntities(pageTitle);//特殊エンティティ文字の置換
		String clipUrl;
		if (isFile == true) {//file:スキームの場合
			// For file: URLs the stored URL comes from the uncut title, which was decoded from
			// command. Entities are normalized, every % becomes %25, then each # becomes %23; e.g.
			// "a#b%c" becomes "a%23b%25c".
			String u1 = normalizeEntities(fullTitle).replace("%", "%25");//置換=を、復元の為、"%23"を"%2523"にする
			clipUrl = u1.replace("#", "%23");//file:スキームの場合は置換処理のみ
		}
		else { clipUrl = escapeHtml(command); }//URLをセーフティ文字に変換する

		// registerClip's result is ignored; every registration ends with false from this method.
		registerClip(clipUrl, pageTitle);
		return false;
	}

	/**
	 * Edits the URL block list according to action and the form of url0. Action "CountUp" bumps
	 * used_count and lastused_date on the row whose url matches. Otherwise "Delete;<n>" and
	 * "Priority;[-]<n>" work by row number like the clip commands, and any other url0 is added
	 * unless an entry already covers it. FeelServer.blockList is changed only after
	 * FeelServer.blockListLock.closeIfIdle() returns true, and reset() is called afterwards.
	 */
	final synchronized boolean processBlockList(String url0,String action)//ブロックリスト管理
	{
		GregorianCalendar cal = new GregorianCalendar();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd(EEE)HH:mm:ss", Locale.US);
		String date_now = dateFormat.format(cal.getTime());

		//カウントアップの場合
		if (action.equals("CountUp")) {
			try {
				long urlNumber = 0;
				long usedcount = 0;

				Statement statement = connection.createStatement();
				// The lookup uses escapeHtml(url0), the same form inserts store; if several rows
				// match, the last one read wins.
				ResultSet rs = statement.executeQuery("select * from  BlockList where url = '" + escapeHtml(url0) + "'");
				while (rs.next())
				{
					urlNumber = rs.getLong("number");
					usedcount = rs.getLong("used_count");
				}
				statement.close();
				// Stored numbers start at 1, so 0 means no row matched; CountUp writes no log in
				// either case.
				if (urlNumber == 0) {
					return true;
				}
				usedcount = usedcount + 1;
				Statement statement2 = connection.createStatement();
				StringBuilder stringBuilder2 = new StringBuilder(128);
				stringBuilder2.append("update  BlockList set used_count = "); stringBuilder2.append(usedcount); stringBuilder2.append(" ,lastused_date = '"); stringBuilder2.append(date_now);
				stringBuilder2.append("' where (number = "); stringBuilder2.append(urlNumber); stringBuilder2.append(")");
				statement2.execute(stringBuilder2.toString());//** SQL文で取り込む **/
				statement2.close();
			}
			catch (SQLException e) { for (SQLException ez = e; ez != null; ez = ez.getNextException()) System.err.printf("ERROR:UrlFilter countup %s: %s%n", ez.getSQLState(), ez.getMessage()); }
			catch (Exception e) { System.out.println("ERROR:UrlFilter countup Exception：" + e); }
			return true;
		}
		//:::::::: 削除Deleteの場合 :::::::::::::::::::::::::::::::::::::::::::
		if (url0.startsWith("Delete;")) {
			String DNoText = url0.substring(7);
			if (DNoText.length() == 0) return true;
			//URLデータのチェック
			if (DNoText.matches("\\d{1,10}")) ;//セーフ
			else { System.out.println("*** BlockList: Illegal DeleteNumber=" + stripControlChars(DNoText)); return true; }

			long number = Long.valueOf(DNoText);
			// %05d pads to five digits, e.g. 7 prints as 00007.
			String numberText = String.format("%1$05d", number);//５桁の先頭を０で満たす
			System.out.println("【" + numberText + "】UrlFilter delete");
			try {
				int urlcount = 0;
				String url1 = "";
				//URLを取得して、リストから対象のレコードを削除する。
				Statement statement1 = connection.createStatement();
				ResultSet rs2 = statement1.executeQuery("select url from  BlockList  where (number = " + escapeHtml(DNoText) + ")");
				while (rs2.next()) {
					url1 = rs2.getString("url");
				}
				statement1.close();

				Statement statement = connection.createStatement();
				String dlURL = "delete from BlockList where (number = " + escapeHtml(DNoText) + ")";//SQL文をString変数に代入する
				urlcount = statement.executeUpdate(dlURL);
				statement.close();

				if (urlcount > 0) {
					try {
						// Polls every 50 ms until closeIfIdle returns true; on interrupt it keeps
						// retrying with yield, then restores the thread's interrupt flag.
						while (!FeelServer.blockListLock.closeIfIdle()) { System.out.println("write sleep........(remove)"); Thread.sleep(50); }
					}
					catch (InterruptedException e) { System.out.println("Interrupt..."); while (!FeelServer.blockListLock.closeIfIdle()) { Thread.yield(); } Thread.currentThread().interrupt(); }//時間待ち: the lock is taken all the same
					// remove drops the first equal string. A false result releases the lock and
					// returns false without writing a log line.
					boolean judge = FeelServer.blockList.remove(url1);
					if (judge) {/**正しく削除された時の処理 ***/
						//blockListLock unlock
						FeelServer.blockListLock.reset();
					}
					else {/**正しく削除されなかった時の処理 ***/
						System.out.println("*** UrlFilter remove NG:" + url1);
						//blockListLock unlock
						FeelServer.blockListLock.reset();
						return false;
					}
					if (ensureLogFile(urlFilterLogFile)) {
						logWriter = new PrintWriter(new BufferedWriter(new FileWriter(urlFilterLogFile, true)));
						String s1 = "BlockList_Delete-{" + DNoText + "}";
						logWriter.println(s1);
						logWriter.println(date_now);
						logWriter.println("---");
						logWriter.close();
					} else { System.out.println("ERROR:Cannot write to the log9:" + DNoText); }
				}
				else { System.out.println("*** BlockList: Delete Failure"); }
			}
			catch (SQLException e) { for (SQLException ez = e; ez != null; ez = ez.getNextException()) System.err.printf("ERROR:UrlFilter delete %s: %s%n", ez.getSQLState(), ez.getMessage()); }
			catch (Exception e) { System.out.println("ERROR:UrlFilter delete Exception：" + e); }
			return true;
		}
		//:::::::: プライオリティの場合 ::::::::::::::::::::::::::::::
		if (url0.startsWith("Priority;")) {
			String PriText;
			int priValue = 1;//増減値
			// As with clips, the minus prefix is tested first and its number starts after 10
			// chars, the plus form's after 9.
			if (url0.startsWith("Priority;-")) {
				priValue = -1;//マイナス値
				PriText = url0.substring(10);
			}
			else {
				PriText = url0.substring(9);//プラス値
			}
			if (PriText.length() == 0) return true;
			//プライオリティデータのチェック
			if (PriText.matches("\\d{1,10}")) ;//セーフ
			else { System.out.println("*** BlockList: Illegal PriorityNumber=" + stripControlChars(PriText)); return true; }
			try {
				Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("select priority from  BlockList  where (number = " + escapeHtml(PriText) + ")");
				int rCount = 0;
				int priority = 0;
				while (rs.next()) {
					rCount++;
					priority = rs.getInt("priority");
				}
				statement.close();

				if (rCount == 0) {/**無いので破棄**/
					System.out.println("*** BlockList: Priority change Failure"); return true;
				}

				// Clamped to -1000..1000, e.g. 1000 with +1 stays 1000.
				int priNumb = priority + priValue;//プライオリティの増減
				if (priNumb > 1000) priNumb = 1000;
				else if (priNumb < -1000) priNumb = -1000;

				long number = Long.valueOf(PriText);
				String numberText = String.format("%1$05d", number);//５桁の先頭を０で満たす
				System.out.println("【" + numberText + "】UrlFilter priority " + priority + " To " + priNumb);

				Statement statement2 = connection.createStatement();
				statement2.execute("update  BlockList set priority = " + priNumb + " where (number = " + escapeHtml(PriText) + ")");//** SQL文で取り込む **/
				statement2.close();

				if (ensureLogFile(urlFilterLogFile)) {
					logWriter = new PrintWriter(new BufferedWriter(new FileWriter(urlFilterLogFile, true)));
					String s1 = "BlockList_priority-{" + PriText + "}";
					logWriter.println(s1);
					logWriter.println(date_now);
					logWriter.println("New Priority=" + priNumb);
					logWriter.println("---");
					logWriter.close();
				} else { System.out.println("ERROR:Cannot write to the log10"); }
			}
			catch (SQLException e) { for (SQLException ez = e; ez != null; ez = ez.getNextException()) System.err.printf("ERROR:UrlFilter Priority %s: %s%n", ez.getSQLState(), ez.getMessage()); }
			catch (Exception e) { System.out.println("ERROR:UrlFilter Priority Exception：" + e); }
			return true;
		}

		//登録の場合 //url0を最後 ;マークを外したものに差し替える
		if (url0.endsWith(";")) {// ;マークがURL最後にある場含
			int le = url0.length() - 1;
			url0 = url0.substring(0, le);
		}

		// :::::・・処理リストMapファイルの重複を調べる　:::::
		boolean matchFlag = false;
		int mapval = 0;
		int mapSize = FeelServer.blockList.size();
		// An entry covers url0 when url0 starts with it and one of these holds: url0 begins with
		// http: or *; the entry has no colon; the entry's first colon is its last char; or the
		// entry has an earlier colon and the same length as url0, so it is equal. E.g. entry "abc"
		// covers "abcd", "abc:" covers "abc:x", and "a:b" covers only "a:b".
		for (int i = 0; i < mapSize; i++) {
			String target = (String) FeelServer.blockList.get(i);//mapからの対象Stringを切り出す

			int mapLength = target.length();
			int colonPos = 0;
			// url0 is compared unescaped here, against list entries loaded or added earlier.
			if (url0.startsWith(target)) {//url0が対象Stringで始まるか
				if (url0.startsWith("http:")) { matchFlag = true; mapval = i; break; }//http:で始まる場合は一致とする

				else if (url0.startsWith("*")) { matchFlag = true; mapval = i; break; }//*で始まる場合は一致とする

				else {
					colonPos = target.indexOf(":");
					if (colonPos == -1) { matchFlag = true; mapval = i; break; }//対象にコロンなし

					else {
						if (colonPos < mapLength - 1) {
							if (mapLength != url0.length()) ;
							else { matchFlag = true; mapval = i; break; }
						}
						else { matchFlag = true; mapval = i; break; }//コロンが末尾
					}
				}
			}
		}
		// A covered URL is neither added, stored nor logged.
		if (matchFlag) {
			System.out.println("++++++++++++++++++++++++++++++ Already blockList 【" + FeelServer.blockList.get(mapval) + "】");
			return true;
		}/**同じURLがリストにあるので破棄**/

		//mapに対象のURLがないので、mapへ追加、DBへレコード作成
		try {
			while (!FeelServer.blockListLock.closeIfIdle()) { System.out.println("write sleep........(add)"); Thread.sleep(50); }
		}
		catch (InterruptedException e) { System.out.println("Interrupt..."); while (!FeelServer.blockListLock.closeIfIdle()) { Thread.yield(); } Thread.currentThread().interrupt(); }//時間待ち: the lock is taken all the same
		// The list gets url0 as given, while the database row below gets escapeHtml(url0).
		FeelServer.blockList.add(url0);
		//blockListLock unlock
		FeelServer.blockListLock.reset();

		//++++++++++　DB登録処理　+++++++++++
		lastBlockNumber++;
		// The list was updated and lastBlockNumber advanced before this insert, so both stay
		// changed even if the insert fails.
		try {
			Statement statement = connection.createStatement();
			StringBuilder stringBuilder3 = new StringBuilder(128);
			stringBuilder3.append("insert into BlockList values("); stringBuilder3.append(lastBlockNumber);//number
			stringBuilder3.append(", '"); stringBuilder3.append(date_now);
			stringBuilder3.append("' ,'"); stringBuilder3.append(date_now);
			// priority and used_count both start at 0, and both date columns get the current time.
			stringBuilder3.append("' , "); stringBuilder3.append(0);
			stringBuilder3.append(", "); stringBuilder3.append(0);
			stringBuilder3.append(", '"); stringBuilder3.append(escapeHtml(url0));//url
			stringBuilder3.append("')");
			statement.execute(stringBuilder3.toString());//** SQL文で取り込む **/
			statement.close();

			String numberText = String.format("%1$05d", lastBlockNumber);//５桁の先頭を０で満たす
			System.out.println("【" + numberText + "】UrlFilter regist");

			if (ensureLogFile(urlFilterLogFile)) {
				logWriter = new PrintWriter(new BufferedWriter(new FileWriter(urlFilterLogFile, true)));
				String s1 = "BlockList_insert-{" + lastBlockNumber + "}";
				logWriter.println(s1);
				logWriter.println(date_now);
				logWriter.println("url=" + url0);
				logWriter.println("---");
				logWriter.close();
			} else { System.out.println("ERROR:Cannot write to the log11"); }
		}
		catch (SQLException e) { for (SQLException ez = e; ez != null; ez = ez.getNextException()) System.err.printf("ERROR:UrlFilter registration %s: %s%n", ez.getSQLState(), ez.getMessage()); }
		catch (Exception e) { System.out.println("ERROR:UrlFilter registration Exception：" + e); }
		return true;
	}

	// ************　ログファイルの存在を確認する　************
	private static boolean ensureLogFile(File file) {
		// Returns true when the file exists as a writable regular file, or was just created. An
		// existing directory or read-only file gives false. createNewFile returns false if the
		// file appeared in the meantime, and a missing log folder makes it throw, which is printed
		// and gives false.
		if (file.exists() 
				) {
			if (!file.isFile() 
					|| !file.canWrite()
					) {
				return false;
			}
		} else {
			try {
				boolean creatFld = file.createNewFile();
				System.out.println("A logfile was created: " + file.getName());
				return creatFld;
			}
			catch (IOException e) {
				System.out.println("ERROR:A logfile could not be created: " + file.getPath());
				return false;
			}
		}
		return true;
	}

	/**
	 * 特定の文字をエスケープ処理して返却します。 
	 */
	public static String escapeHtml(String text) {

		// Null passes through as null. Control characters are removed first, then " < > become
		// &quot; &lt; &gt; and ' is doubled, while & is kept; e.g. a'<b becomes a''&lt;b.
		if (text == null) {
			return null;
		}
		text = stripControlChars(text);
		int length = text.length();
		// 出力結果が取り込み文字より大きくなることが多いので、余分にバッファを確保する
		StringBuilder builder = new StringBuilder(128);
		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '"':
				builder.append("&quot;");
				break;
			case '<':
				builder.append("&lt;");
				break;
			case '>':
				builder.append("&gt;");
				break;
			case '\'':
				builder.append("''");
				break;

			default:
				builder.append(ch);
				break;

			}
		}
		return builder.toString();
	}
	/**
	 * Replaces only the named entities yen, laquo, raquo and nbsp with their characters, then
	 * applies escapeHtml; other entities such as &amp; pass unchanged. E.g. "a&nbsp;'b" becomes a,
	 * a no-break space, then ''b.
	 */
	private static String normalizeEntities(String str) 
	{
		if (str == null) { return null; }
		String text = str.replace("&yen;", String.valueOf(Character.toChars(0x00A5)));
		text = text.replace("&laquo;", String.valueOf(Character.toChars(0x00AB)));//laquo
		text = text.replace("&raquo;", String.valueOf(Character.toChars(0x00BB)));//raquo
		text = text.replace("&nbsp;", String.valueOf(Character.toChars(0x00A0)));//nbsp
		text = escapeHtml(text);//シングルクォート等をエスケープ処理する
		return text;
	}

	/**
	 * 入力文字列から、制御文字を削除して返却します。
	 */
	public static String stripControlChars(final String input) {
		// Keeps chars from 0x20 to 0x7E and above 0x9F, so C0 controls, DEL and 0x80–0x9F are
		// dropped; e.g. "a\tb" becomes "ab" and newlines vanish.
		if (input == null) {
			return null;
		}
		final int length = input.length();
		final StringBuilder builder = new StringBuilder(64);
		for (int i = 0; i < length; i++) {
			final char ch = input.charAt(i);
			if (!((31 < ch) && (ch < 0x7f) || (ch > 0x9f))) {
				continue;
			}
			builder.append(ch);
		}
		return builder.toString();
	}
}
