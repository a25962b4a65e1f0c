package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The Class MangaDatabase.
 */
public class MangaDatabase {

	/** The Constant TABLE_NAMES. */
	private final static String[] TABLE_NAMES = new String[] { "following_serie", "read_chapter", "recent_chapter" };

	/** The Constant CREATE_STATEMENTS. */
	private final static String[] CREATE_STATEMENTS = new String[] {
	/**
	 * table following_serie<br>
	 * record containing the mapping url_serie/name_serie for every user series
	 */
	"CREATE TABLE following_serie " + "(id integer primary key autoincrement, "
			+ "serie text not null, "
			+ "url text not null, "
			+ "date date default CURRENT_TIMESTAMP not null, "
			+ "batoto_id text null, "
			+ "url_last_chapter text null);",
	/**
	 * table read_chapter<br>
	 * record containing every chapter the user has viewed
	 */
			"CREATE TABLE read_chapter "
					+ "(url_chapter_hash integer primary key, "
					+ "date date default CURRENT_TIMESTAMP not null, "
					+ "last_page integer, "
					+ "page_count integer not null, "
					+ "marked_as_read integer default 0);",
	/**
	 * table recent_chapter<br>
	 * record containing the recent chapters
	 */
			"CREATE TABLE recent_chapter "
					+ "(id integer primary key autoincrement,"
					+ "url_chapter_hash integer not null unique, url text not null, batoto_id text null, date integer not null, name text not null);", };

	/** The helper. */
	private final DatabaseHelper helper;

	/** The context. */
	private final Context context;

	/** The database. */
	private SQLiteDatabase database;

	/**
	 * Instantiates a new manga database.
	 *
	 * @param context the context
	 */
	public MangaDatabase(Context context) {
		this.context = context;
		helper = new DatabaseHelper(this.context);
	}

	/**
	 * Open.
	 *
	 * @return the manga database
	 * @throws SQLException the SQL exception
	 */
	public MangaDatabase open() throws SQLException {
		database = helper.getWritableDatabase();
		return this;
	}

	/**
	 * Close.
	 */
	public void close() {
		database.close();
	}

	/**
	 * Begin transaction.
	 */
	public void beginTransaction() {
		database.beginTransaction();
	}

	/**
	 * End transaction.
	 */
	public void endTransaction() {
		database.endTransaction();
	}

	/**
	 * Vacuum.
	 */
	public void vacuum() {
		database.execSQL("VACUUM");
	}

	/**
	 * Sets the transaction successful.
	 */
	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	/**
	 * Clear all the tables.
	 */
	public void resetTables() {
		database.delete("following_serie", null, null);
		database.delete("read_chapter", null, null);
		database.delete("recent_chapter", null, null);
	}

	/**
	 * Insert bookmark.
	 *
	 * @param serieName the serie name
	 * @param serieUrl the serie url
	 * @param batotoId the batoto id
	 * @param lastChapterUrl the last chapter url
	 * @return the long
	 */
	public long insertBookmark(String serieName, String serieUrl, String batotoId,
			String lastChapterUrl) {
		ContentValues values = new ContentValues();
		values.put("serie", serieName);
		values.put("url", serieUrl);
		values.put("batoto_id", batotoId);
		values.put("url_last_chapter", lastChapterUrl);
		return database.insert("following_serie", null, values);
	}

	/**
	 * Delete bookmark.
	 *
	 * @param batotoId the batoto id of the serie
	 * @return the int
	 */
	public int deleteBookmark(String batotoId) {
		return database.delete("following_serie", "batoto_id = ?", new String[] { batotoId });
	}

	/**
	 * Gets the cursor with every bookmark, ordered by name.
	 *
	 * @return the all bookmarks
	 */
	public Cursor getAllBookmarks() {
		return database.query("following_serie", new String[] { "serie", "url", "date",
				"batoto_id", "url_last_chapter" }, null, null, null, null, "serie asc");
	}

	/**
	 * Gets the bookmarks.
	 *
	 * @return the bookmarks
	 */
	public ArrayList<String[]> getBookmarks() {
		Cursor c = database.query("following_serie", new String[] { "serie", "url", "batoto_id",
				"url_last_chapter" }, null, null, null, null, "serie asc");
		ArrayList<String[]> results = new ArrayList<String[]>();
		if (c.moveToFirst()) {
			results.add(new String[] { c.getString(0), c.getString(1), c.getString(2),
					c.getString(3) });
			while (c.moveToNext()) {
				results.add(new String[] { c.getString(0), c.getString(1), c.getString(2),
						c.getString(3) });
			}
		}
		c.close();
		return results;
	}

	/**
	 * Checks if is url serie bookmarked.
	 *
	 * @param url the url
	 * @return true, if is url serie bookmarked
	 */
	public boolean isUrlSerieBookmarked(String url) {
		boolean result = false;
		String batotoId = AppUtils.getBatotoId(url);

		Cursor c = database.rawQuery(
				"select count(*) from following_serie where batoto_id = ?",
				new String[] { batotoId });

		if (c.moveToFirst()) {
			result = c.getInt(0) > 0;
			c.close();
		} else {
			c.close();
		}
		return result;
	}

	/**
	 * Update last chapter bookmark.
	 *
	 * @param serieName the serie name
	 * @param lastChapterUrl the last chapter url
	 */
	public void setLastChapterBookmark(String serieName, String lastChapterUrl) {
		ContentValues values = new ContentValues();
		values.put("url_last_chapter", lastChapterUrl);
		database.update("following_serie", values, "serie = ?", new String[] { serieName });
	}

	/**
	 * Store page count & last page.
	 *
	 * @param chapterUrl the chapter url
	 * @param lastPage the last page
	 * @param count the count
	 * @param markedAsRead the marked as read
	 * @return the long
	 */
	public long setChapterProgression(String chapterUrl, int lastPage, int count,
			boolean markedAsRead) {
		boolean recordExists = false;
		// Rows are keyed by the String hash of the URL, so two URLs with the same hash share one
		// progress row.
		String key = "" + chapterUrl.hashCode();

		Cursor c = database.rawQuery(
				"select count(*) from read_chapter where url_chapter_hash = ?",
				new String[] { key });
		if (c.moveToFirst()) {
			recordExists = c.getInt(0) > 0;
		}
		c.close();

		ContentValues values = new ContentValues();
		values.put("last_page", lastPage);
		values.put("page_count", count);
		values.put("marked_as_read", markedAsRead ? 1 : 0);

		if (recordExists) {
			return database.update("read_chapter", values, "url_chapter_hash = ?",
					new String[] { key });
		} else {
			// The key is stored only on insert; an update never changes the key column.
			values.put("url_chapter_hash", key);
			return database.insert("read_chapter", null, values);
		}
	}

	/**
	 * Store page count & last page.
	 *
	 * @param key the key
	 * @param lastPage the last page
	 * @param count the count
	 * @param markedAsRead the marked as read
	 * @return the long
	 */
	public long setChapterProgressionKey(int key, int lastPage, int count, int markedAsRead) {
		boolean recordExists = false;
		String newKey = "" + key;

		Cursor c = database.rawQuery(
				"select count(*) from read_chapter where url_chapter_hash = ?",
				new String[] { newKey });
		if (c.moveToFirst()) {
			recordExists = c.getInt(0) > 0;
		}
		c.close();

		ContentValues values = new ContentValues();
		values.put("last_page", lastPage);
		values.put("page_count", count);
		// The caller's read mark is stored as given, with no mapping to 0 or 1.
		values.put("marked_as_read", markedAsRead);

		if (recordExists) {
			return database.update("read_chapter", values, "url_chapter_hash = ?",
					new String[] { newKey });
		} else {
			values.put("url_chapter_hash", newKey);
			return database.insert("read_chapter", null, values);
		}
	}

	/**
	 * Store the read mark of a chapter.
	 *
	 * @param chapterUrl the chapter url
	 * @param markedAsRead the marked as read
	 * @return the long
	 */
	public long setChapterProgression(String chapterUrl, boolean markedAsRead) {
		boolean recordExists = false;
		String key = "" + chapterUrl.hashCode();

		Cursor c = database.rawQuery(
				"select count(*) from read_chapter where url_chapter_hash = ?",
				new String[] { key });
		if (c.moveToFirst()) {
			recordExists = c.getInt(0) > 0;
		}
		c.close();

		ContentValues values = new ContentValues();
		values.put("marked_as_read", markedAsRead ? 1 : 0);

		// 2 cases
		// row doesn't exist -> insert row with last_page = 0, page_count = 0
		// row exists -> update the read mark only

		if (!recordExists) {
			// A new row needs page_count because the column is not null; 0 also makes the
			// percentage read come out as 0.
			values.put("last_page", 0);
			values.put("page_count", 0);
		}

		if (recordExists) {
			return database.update("read_chapter", values, "url_chapter_hash = ?",
					new String[] { key });
		} else {
			values.put("url_chapter_hash", key);
			return database.insert("read_chapter", null, values);
		}
	}

	/**
	 * get last page, page count, read mark and percentage read.
	 *
	 * @param chapterUrl the chapter url
	 * @return the chapter progressions
	 */
	public Object[] getChapterProgressions(String chapterUrl) {
		Cursor c = database.query("read_chapter", new String[] { "last_page", "page_count",
				"marked_as_read" },
				"url_chapter_hash = " + chapterUrl.hashCode(), null, null, null, null);
		if (c.moveToFirst()) {
			int values[] = new int[] { c.getInt(0), c.getInt(1), c.getInt(2) };
			c.close();
			// Dividing by zero is avoided when page_count is 0; for example, last page 5 of 20
			// gives 0.25.
			float percentageRead = values[1] > 0 ? 1f * values[0] / values[1] : 0;
			// The result is always {percentage, last page, read flag, page count}; callers index
			// it by position.
			return new Object[] { percentageRead, values[0], values[2] > 0, values[1] };
		} else {
			// if nothing found, search for hash with url = "https://bato.to" +
			// url
			c.close();
			// Falls back to the hash of the URL with the site prefix added, so rows stored under
			// either URL form are found.
			c = database.query("read_chapter", new String[] { "last_page", "page_count",
					"marked_as_read" },
					"url_chapter_hash = " + ("https://bato.to" + chapterUrl).hashCode(), null,
					null, null, null);
			if (c.moveToFirst()) {
				int values[] = new int[] { c.getInt(0), c.getInt(1), c.getInt(2) };
				c.close();
				float percentageRead = values[1] > 0 ? 1f * values[0] / values[1] : 0;
				return new Object[] { percentageRead, values[0], values[2] > 0, values[1] };
			} else {
				// if still nothing found, search for hash with url =
				// url.replace("https://bato.to", "")
				c.close();
				c = database.query("read_chapter", new String[] { "last_page", "page_count",
						"marked_as_read" },
						"url_chapter_hash = " + chapterUrl.replace("https://bato.to", "").hashCode(),
						null, null, null, null);
				if (c.moveToFirst()) {
					int values[] = new int[] { c.getInt(0), c.getInt(1), c.getInt(2) };
					c.close();
					float percentageRead = values[1] > 0 ? 1f * values[0] / values[1] : 0;
					return new Object[] { percentageRead, values[0], values[2] > 0, values[1] };
				} else {
					c.close();
					// Returns the same shape with zeros when no row matches, so callers never get
					// null.
					return new Object[] { 0f, 0, false, 0 };
				}
			}
		}
	}

	/**
	 * get hash, last page, page count and read mark of every chapter.
	 *
	 * @return the chapter progressions
	 */
	public ArrayList<Integer[]> getChapterProgressions() {
		Cursor c = database.query("read_chapter", new String[] { "url_chapter_hash", "last_page",
				"page_count", "marked_as_read" }, null, null, null, null, null);
		ArrayList<Integer[]> results = new ArrayList<Integer[]>();
		if (c.moveToFirst()) {
			results.add(new Integer[] { c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3) });
			while (c.moveToNext()) {
				results.add(new Integer[] { c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3) });
			}
		}
		c.close();
		return results;
	}

	/**
	 * Insert a record in db with a url, name and timestamp.
	 *
	 * @param url the url
	 * @param name the name
	 * @param batotoId the batoto id
	 * @return the long
	 */
	public long setRecentChapter(String url, String name, String batotoId) {
		boolean recordExists = false;
		String key = "" + url.hashCode();

		Cursor c = database.rawQuery(
				"select count(*) from recent_chapter where url_chapter_hash = ?",
				new String[] { key });
		if (c.moveToFirst()) {
			recordExists = c.getInt(0) > 0;
		}
		c.close();

		ContentValues values = new ContentValues();
		// An existing entry has only its date changed, which moves it to the top of the
		// newest-first list.
		values.put("date", System.currentTimeMillis());

		if (recordExists) {
			return database.update("recent_chapter", values, "url_chapter_hash = ?",
					new String[] { key });
		} else {
			values.put("url_chapter_hash", key);
			values.put("name", name);
			values.put("url", url);
			values.put("batoto_id", batotoId);
			long rowId = database.insert("recent_chapter", null, values);

			// keep only the 50 most recently viewed records
			database.delete("recent_chapter", "id NOT IN "
					+ "(SELECT id FROM recent_chapter ORDER BY date DESC LIMIT 50)", null);

			return rowId;
		}
	}

	/**
	 * Return the recent chapters as a Cursor: name, url, date, last page, page
	 * count, read mark, batoto id; newest first.
	 *
	 * @return the recent chapters
	 */
	public Cursor getRecentChapters() {
		// The left join keeps recent chapters that have no progress row; their progress columns
		// are null.
		return database.rawQuery(
				"select rr.name, rr.url, rr.date, rc.last_page, rc.page_count, rc.marked_as_read, rr.batoto_id "
						+ "from recent_chapter rr left join read_chapter rc "
						+ "on rc.url_chapter_hash = rr.url_chapter_hash " + "order by rr.date desc", null);
	}

	/**
	 * Delete recent chapters.
	 *
	 * @return the int
	 */
	public int deleteRecentChapters() {
		return database.delete("recent_chapter", null, null);
	}

	/**
	 * Reset db.
	 */
	public void resetDatabase() {
		for (final String tableName : TABLE_NAMES) {
			try {
				database.execSQL("drop table " + tableName + ";");
			} catch (final SQLException e) {
				LogUtil.e("B+ Manga Reader", e.getMessage(), e);
			}
		}
		// Recreates the tables after dropping them; a drop that fails because the table is missing
		// is only logged.
		helper.onCreate(database);
	}

	/**
	 * Database Helper.
	 */
	class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Instantiates a new database helper.
		 *
		 * @param context the context
		 */
		DatabaseHelper(Context context) {
			// Raising this version number makes onUpgrade run on existing installs.
			super(context, "BplusDB", null, 3);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				for (String statement : CREATE_STATEMENTS) {
					db.execSQL(statement);
				}
			} catch (final SQLException e) {
				LogUtil.e("B+ Manga Reader", e.getMessage(), e);
			}
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.
		 * SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
			// Runs every create statement and logs failures for tables that already exist, so only
			// missing tables get created.
			for (String statement : CREATE_STATEMENTS) {
				try {
					db.execSQL(statement);
				} catch (final SQLException e) {
					LogUtil.e("B+ Manga Reader", e.getMessage(), e);
				}
			}
			// The URL rewrite runs only for databases upgraded from version 1.
			if (oldversion == 1 && newversion > 1) {
				db.execSQL("UPDATE following_serie SET URL = replace(URL, 'http://www.batoto.net/comic/_/', ''), URL_LAST_CHAPTER = replace(URL_LAST_CHAPTER, 'http://www.batoto.net/', 'http://bato.to/')");
			}
		}
	}
}
