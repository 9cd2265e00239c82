/*
 * Stores the app's per-song settings, saved search queries, genres and setlists in one SQLite
 * file, reached through the single helper that getInstance returns. The constructor opens a
 * writable connection kept in db, and every public method reads and writes through it. onCreate,
 * onUpgrade and onDowngrade shape the schema whenever the open helper finds no file or a different
 * version. Each setlist is a name row in Setlists plus its own content table named by
 * makeTableNameFromListName, so list-level methods must touch both. Most setlist and song-info
 * writes set the static databaseIsDirty flag, which backupDatabase reads and clears;
 * findSongInfoByFilename, saveSongInfo, findAllQueries and saveQuery lock on the class object and
 * the other methods do not.
 */
package com.Branedor.PickinAndGrinninSongbook.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import com.Branedor.PickinAndGrinninSongbook.ArrayList_String_Special;
import com.Branedor.PickinAndGrinninSongbook.R;
import com.Branedor.PickinAndGrinninSongbook.globals.globaldefines;
import com.Branedor.PickinAndGrinninSongbook.helper.PreferenceHelper;
import com.Branedor.PickinAndGrinninSongbook.util.FileUtil;
import com.Branedor.PickinAndGrinninSongbook.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Extends SQLiteOpenHelper, so each getWritableDatabase call compares the file's version with
 * DB_VERSION and runs onCreate, onUpgrade or onDowngrade before the connection is returned.
 */
public class PNGDBHelper extends SQLiteOpenHelper {

	/**
	 * Shared helper, built lazily by the first getInstance call and only assigned there.
	 */
	private static PNGDBHelper sInstance;

	/**
	 * Context given by getInstance, always the application context; it is used for Toasts, the
	 * database folder and the working-folder preference.
	 */
	private Context mainContext;
	/**
	 * Static, so it is shared by the whole process; setlist and song-info writes set it, and
	 * backupDatabase reads and clears it to decide whether a copy is needed.
	 */
	private static boolean databaseIsDirty = false;
	/**
	 * Where the folder that holds PicknNGrinnin.db sits below "/data/data" on a device.
	 * GetProperDBPath asks the context for that folder instead, which is right on any host.
	 */
	private static String DB_SUBPATH = "/com.Branedor.PickinAndGrinninSongbook/databases/";

	/**
	 * Connection used by every public method. It is replaced with a fresh getWritableDatabase
	 * result after an import, a reset or a backup, so methods read the field each time rather than
	 * keeping an older connection.
	 */
	private SQLiteDatabase db;

	//Version for database schema and content.
	//Increase this and add a migration step if database changes might be needed.
	private static final int DB_VERSION = 7;

	/**
	 * Name the first setlist had before schema version 5; the version 5 step moves a list with
	 * this name to DEFAULT_SETLIST.
	 */
	private static final String OLD_DEFAULT_SETLIST = "MySetlist";
	/**
	 * Setlist made on every new database and by the version 2 and version 5 upgrade steps.
	 */
	private static final String DEFAULT_SETLIST = "SetList";

	// Database Table Names
	private static final String TABLE_SONGINFO = "SongInfo";
	private static final String TABLE_QUERY = "Queries";
	private static final String TABLE_GENRE = "GenreList";
	private static final String TABLE_SETLISTS = "Setlists";
	/**
	 * Holding name for Setlists while onDowngrade rebuilds that table.
	 */
	private static final String TABLE_SETLISTS_TEMP = "_Setlists";

	// Column names
	private static final String  COLUMN_ID				= "_id";
	private static final String	COLUMN_HASH				= "contenthash";
	private static final String	COLUMN_LAST_MODIFIED	= "lastmodified";
	private static final String COLUMN_FILENAME			= "filename";
	private static final String COLUMN_TRANSPOSE      	= "transpose";
	private static final String COLUMN_CAPO             = "capo";
	private static final String COLUMN_TEXT_SIZE        = "textSize";
	private static final String COLUMN_QUERY_TEXT      = "query";
	private static final String COLUMN_DURATION      = "duration";
	private static final String COLUMN_SINGER      = "singer";
	private static final String COLUMN_AUTHOR      = "author";
	private static final String COLUMN_GENRE      = "genre";
	private static final String COLUMN_GENRE_DESCRIP      = "genreDesc";
	private static final String COLUMN_WEBLINK      = "weblink";
	private static final String COLUMN_TEMPO      = "tempo";

	private static final String COLUMN_SETLIST_NAME  = "SetlistName";
	private static final String COLUMN_SONG_ORDER = "SongOrder";
	/**
	 * Read only by getSetlistsWithDetail, which copes with its absence; none of the tables created
	 * in this class has this column.
	 */
	private static final String COLUMN_SETLIST_TIMESTAMP = "SetlistTS";

	private static final String COLUMN_QUERY_TIMESTAMP = "timestamp";

	/**
	 * Prefix of each setlist's content table; for example, the list "Sunday Set" is stored in
	 * table Setlist_Sunday_Set.
	 */
	private static final String SETLIST_TABLE_ROOT = "Setlist_";

	/**
	 * Passes on the application context rather than the caller's, so the long-lived shared
	 * instance never holds a shorter-lived caller context.
	 */
	public static PNGDBHelper getInstance(Context ctx) {
		if(sInstance == null) {
			sInstance = new PNGDBHelper(ctx.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Opens the writable connection at once, so any onCreate or onUpgrade work, with its Toasts,
	 * runs inside the first getInstance call.
	 */
	private PNGDBHelper(Context context) {
		super(context, globaldefines.DB_NAME , null, DB_VERSION);
		mainContext = context;
		db = getWritableDatabase();
	}

	private String GetProperDBPath(){//Build a path including package name and such.
		// Gives the folder where the open helper keeps PicknNGrinnin.db, on a device
		// "/data/data/com.Branedor.PickinAndGrinninSongbook/databases/".
		return FileUtil.ensurePathHasEndingSlash(mainContext.getDatabasePath(globaldefines.DB_NAME).getParent());
	}

	@Override
	public void close() {
		// super.close() shuts the connection cached by the open helper; db is then closed too if
		// it is still open.
		super.close();
		if(db != null && db.isOpen())
			db.close();
	}

	/**
	 * Copies the backup file in dataDir's backup folder over the live database file, then reopens
	 * the connection. It returns false without touching anything when no backup exists, and an
	 * IOException from the copy reaches the caller after the helper has already been closed.
	 */
	public boolean importDatabase(String dataDir) throws IOException {
		String backupLoc = FileUtil.safeAppendFolderToPath(dataDir, globaldefines.DB_BACKUP_DATA_FOLDER) + globaldefines.DB_NAME;
		File backupDBPath = new File(backupLoc);
		File currentDBPath = new File(GetProperDBPath() + globaldefines.DB_NAME);
		if (backupDBPath.exists()) {
			// The helper is closed before the file is overwritten, so no open connection writes
			// into the copied file.
			close();
			FileUtil.copyFile(backupDBPath, currentDBPath);
			db.close();//completely close the old database connection.
			db = getWritableDatabase(); //reopen the database, forcing onCreate() or onUpgrade() to be called as appropriate (guaranteed to be after the database file is copied).
			Toast.makeText(mainContext, R.string.DatabaseImportedInfo, Toast.LENGTH_SHORT).show();
			return true;
		} else
			return false;
	}

	/**
	 * Does nothing when there is no database file yet.
	 */
	public void startWithFreshDatabase() throws SQLException {
		File currentDBPath = new File(GetProperDBPath() + globaldefines.DB_NAME);
		if (currentDBPath.exists()) {
			close();
			db.close();
			// The delete result only chooses which Toast is shown; the reopen below runs either
			// way, so a failed delete leaves the old data in use.
			boolean result = currentDBPath.delete();
			db = getWritableDatabase(); //reopen the database, forcing onCreate() to be called (after the database file is deleted).
			if(result)
				Toast.makeText(mainContext, R.string.FreshDatabaseCreated, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(mainContext, R.string.unableToClearDatabase, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns true when no backup was due (flag clear and forceBackup false) or when the copy
	 * finished. A copy that throws passes the IOException to the caller.
	 */
	public boolean backupDatabase(String dataDir, boolean forceBackup) throws IOException {
		boolean result = true;
		if (databaseIsDirty || forceBackup) {
			// Cleared before the copy is tried, so a copy that throws is not retried until another
			// write sets the flag again.
			databaseIsDirty = false;
			File dir = new File(dataDir);
			File currentDBPath1 = new File(GetProperDBPath() + globaldefines.DB_NAME);

			// False is returned when the database file or dataDir is missing, or the data folder
			// cannot be made (reported with a Toast, and the backup stays due).
			if (currentDBPath1.exists() && dir.exists()) {
				// Only the last folder level is made (mkdir, not mkdirs), so dataDir itself must
				// exist, which the check above ensures.
				File dirTest = new File(FileUtil.safeAppendFolderToPath(dataDir, globaldefines.DB_BACKUP_DATA_FOLDER));
				boolean makeSuccess = dirTest.exists();
				if (!makeSuccess) {
					makeSuccess = dirTest.mkdir();
				}
				if (makeSuccess == true) {
					File backupDB = new File(FileUtil.safeAppendFolderToPath(dataDir, globaldefines.DB_BACKUP_DATA_FOLDER) + globaldefines.DB_NAME);
					FileUtil.copyFile(currentDBPath1, backupDB);
				} else {
					Toast.makeText(mainContext, R.string.problemBackingUpSongDatabase, Toast.LENGTH_SHORT).show();
					result = false;
					databaseIsDirty = true;
				}
				// The connection is closed and reopened whether or not the copy was made.
				db.close();//completely close the old database connection.
				db = getWritableDatabase(); //reopen the database, forcing onCreate() or onUpgrade() to be called as appropriate (guaranteed to be after the database file is copied).
			} else
				result = false;
		}
		return result;
	}

	/**
	 * Builds the whole current schema in one pass, because onUpgrade is not called for a new file.
	 * A failure in either of the first two tables only shows a Toast, and creation goes on with
	 * the setlist and genre tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_QUERIES_TABLE = String.format(
				"create table %s (%s integer not null primary key autoincrement, %s text not null, %s int not null );",
				TABLE_QUERY, COLUMN_ID, COLUMN_QUERY_TEXT, COLUMN_QUERY_TIMESTAMP);

		try {
			db.execSQL(CREATE_QUERIES_TABLE);
			// The unique index keeps one row per query text, which saveQuery's update-then-insert
			// relies on.
			db.execSQL("create unique index index_query on Queries ( query);");
		} catch (Exception e) {
			String temp = e.getMessage();
			Toast.makeText( mainContext, "Error creating primary database table: "+ temp, Toast.LENGTH_LONG).show();
		}

		// Column order is _id, filename, transpose, capo, textSize, then the optional duration
		// through tempo; purgePathInfoFromSongTable reads columns 0 to 4 by position in this
		// order.
		String CREATE_SONGINFO_TABLE = String.format(
				"create table %s (%s integer not null primary key autoincrement, %s text not null, %s int not null, %s int not null, %s real not null," +
						"%s int,%s text, %s text, %s text, %s text, %s int," +
						"%s int, %s int);",
				TABLE_SONGINFO, COLUMN_ID, COLUMN_FILENAME, COLUMN_TRANSPOSE, COLUMN_CAPO, COLUMN_TEXT_SIZE,
				COLUMN_DURATION, COLUMN_AUTHOR, COLUMN_SINGER, COLUMN_GENRE, COLUMN_WEBLINK,COLUMN_LAST_MODIFIED,
				COLUMN_HASH, COLUMN_TEMPO);
		try {
			db.execSQL(CREATE_SONGINFO_TABLE);
			// The index compares file names by exact case, while findSongInfoByFilename matches
			// them with UPPER, so that lookup can find several rows for one name.
			db.execSQL("create unique index index_filename on SongInfo ( filename);");
		} catch (Exception e) {
			String temp = e.getMessage();
			Toast.makeText( mainContext, "Error creating secondary database table: "+ temp, Toast.LENGTH_LONG).show();
		}

		// The master table must exist before createNewSetlist inserts the default list's row.
		createSetListMasterTable(db);
		createNewSetlist(db, DEFAULT_SETLIST);
		addGenreTable(db);
		initialFillOfGenreTable(db);
	}

	/**
	 * Runs every step whose version is above oldVersion, in order, so a version 1 file goes
	 * through all six. For example, oldVersion 4 runs only the steps for 5, 6 and 7. A failing
	 * step from version 5 on shows its message and returns, which skips the later steps and the
	 * final Toast.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String queryString;
		// Version 2 strips folder paths from stored song names and adds the setlists.
		if(oldVersion < 2) {
			purgePathInfoFromSongTable(db);
			createSetListMasterTable(db);
			createNewSetlist(db, DEFAULT_SETLIST);
		}

		// These columns are added without defaults, so existing rows read them as NULL, which
		// findSongInfoByFilename treats as unset.
		if(oldVersion < 3) {
			queryString = String.format(
					"alter table %s add column %s int", TABLE_SONGINFO, COLUMN_DURATION);
			db.execSQL(queryString);
		
			queryString = String.format(
				"alter table %s add column %s text", TABLE_SONGINFO, COLUMN_AUTHOR);
			db.execSQL(queryString);

			queryString = String.format(
					"alter table %s add column %s text", TABLE_SONGINFO, COLUMN_SINGER);
			db.execSQL(queryString);

			queryString = String.format(
					"alter table %s add column %s text", TABLE_SONGINFO, COLUMN_GENRE);
			db.execSQL(queryString);

			queryString = String.format(
					"alter table %s add column %s text", TABLE_SONGINFO, COLUMN_WEBLINK);
			db.execSQL(queryString);

			addGenreTable(db);
		}

		if(oldVersion < 4) {
			// initialFillOfGenreTable inserts only into an empty table, so a genre table that
			// already has rows is left alone.
			initialFillOfGenreTable(db);
		}

		if(oldVersion < 5) {
			//Set for version 5.
			Cursor cursor = null;
			try {
				// I want to move the Default setlist to SetList
				//Get a list of the setlists that already exist.
				queryString = "SELECT  * FROM " + TABLE_SETLISTS;
				// Only the first row of Setlists is looked at; an empty table has nothing to move.
				cursor = db.rawQuery(queryString, null);

				//Little paranoia.  Assume there is just one list, which is really SetListing, but whose name is MySetlist.
				if(cursor.moveToFirst() && OLD_DEFAULT_SETLIST.equals(cursor.getString((cursor.getColumnIndex(COLUMN_SETLIST_NAME))))) {
					// Before the move, the old list's songs live in table Setlist_1, which
					// makeTableNameFromListName builds from "1". They are read out first because
					// the DROP below removes them.
					ArrayList_String_Special listContents = getSetlistSongs(db, "1");
					db.execSQL("DROP TABLE " + SETLIST_TABLE_ROOT + "1");
					db.delete(TABLE_SETLISTS, COLUMN_SETLIST_NAME + " = ?", new String[]{OLD_DEFAULT_SETLIST});
					// createNewSetlist adds the SetList row and its Setlist_SetList table;
					// addSongsToSetlist then copies the saved songs into it.
					createNewSetlist(db, DEFAULT_SETLIST);
					if(listContents.size() > 0) {
						addSongsToSetlist(db, DEFAULT_SETLIST, listContents);
					}
				}

				cursor.close();
			} catch (Exception e) {
				if(cursor != null)
					cursor.close();
				String message = e.getMessage();
				Toast.makeText(mainContext,message,Toast.LENGTH_LONG).show();
				return;
			}
		}

		if(oldVersion < 6){
			//Set for version 6.
			try{
				queryString = String.format(
						"alter table %s add column %s int", TABLE_SONGINFO, COLUMN_LAST_MODIFIED);
				db.execSQL(queryString);

				queryString = String.format(
						"alter table %s add column %s int", TABLE_SONGINFO, COLUMN_HASH);
				db.execSQL(queryString);

			} catch (Exception e) {
				String message = e.getMessage();
				Toast.makeText(mainContext, message,Toast.LENGTH_LONG).show();
				return;
			}
		}
		if(oldVersion < 7){
			//Set for version 7.
			try{
				queryString = String.format(
						"alter table %s add column %s int", TABLE_SONGINFO, COLUMN_TEMPO);
				db.execSQL(queryString);

				Toast.makeText(mainContext, "Added Tempo field to database.",Toast.LENGTH_SHORT).show();

			} catch (Exception e) {
				String message = e.getMessage();
				Toast.makeText(mainContext, message,Toast.LENGTH_LONG).show();
				return;
			}
		}
		// Reached only when no step returned early.
		String info = String.format("Database upgraded to V: %d.", newVersion);
		Toast.makeText(mainContext, info, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Handles only the step from version 8 to 7; any other pair of versions does nothing. Setlists
	 * is renamed, rebuilt with just _id and SetlistName, refilled from the renamed copy, and the
	 * copy is dropped, which removes any extra columns such as the setlist timestamp.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {  //This only fires when database downgrades
		if (newVersion == 7 && oldVersion == 8) {
			try {
				db.execSQL("ALTER TABLE "+TABLE_SETLISTS + " RENAME TO "+ TABLE_SETLISTS_TEMP);
				createSetListMasterTable(db);
				// Copies each list's _id and name, so ids stay the same; content tables are found
				// by name, so they need no change.
				String sql = "INSERT INTO "+TABLE_SETLISTS + " SELECT "+COLUMN_ID+", "+COLUMN_SETLIST_NAME+" FROM "+TABLE_SETLISTS_TEMP;
				db.execSQL(sql);
				db.execSQL("DROP TABLE "+TABLE_SETLISTS_TEMP);
			} catch (SQLException e) {
				String message = e.getMessage();
				Toast.makeText(mainContext, message,Toast.LENGTH_LONG).show();
				return;
			}
			String info = String.format("Database DOWNgraded to V: %d.", newVersion);
			Toast.makeText(mainContext, info, Toast.LENGTH_SHORT).show();
		}
	}

	/*
	* The Setlist functions below deal with the Setlist Master Setlists Table.
	* For each of these lists, there is a corresponding table that stores the contents of the list.
	* - that one goes by the listname with a prefix of SETLIST_TABLE_ROOT.
	*/

	private void addGenreTable( SQLiteDatabase db){
		// Nothing here catches errors, so a failure, such as a GenreList that already exists, is
		// thrown to onCreate or to the version 3 upgrade step.
		String CREATE_GENRE_TABLE = String.format(
				"create table %s (%s integer not null primary key autoincrement, %s text not null);",
				TABLE_GENRE, COLUMN_ID, COLUMN_GENRE_DESCRIP);

		db.execSQL(CREATE_GENRE_TABLE);
		db.execSQL("create unique index index_gentre_desc on GenreList ( genreDesc);");
	}

	/**
	 * Inserts 17 starter genres only when GenreList has no rows. If the count query fails,
	 * queryCount stays 0, so the inserts are still tried.
	 */
	private void initialFillOfGenreTable(SQLiteDatabase db) {
		int i, queryCount = 0;
		String[] genreList = new String[17];
		genreList[0] = "Blues";
		genreList[1] = "Childrens";
		genreList[2] = "Christmas";
		genreList[3] = "Classical";
		genreList[4] = "Country";
		genreList[5] = "Country Gospel";
		genreList[6] = "Folk";
		genreList[7] = "Gospel";
		genreList[8] = "Instrumental";
		genreList[9] = "Jazz";
		genreList[10] = "Latin";
		genreList[11] = "Metal";
		genreList[12] = "Old Time";
		genreList[13] = "Pop";
		genreList[14] = "R&B";
		genreList[15] = "Reggae";
		genreList[16] = "Rock";
		try {
			String queryString = "SELECT  * FROM " + TABLE_GENRE;
			Cursor cursor = db.rawQuery(queryString, null);
			queryCount = cursor.getCount();
			cursor.close();
		} catch (SQLException e) {
			String message = e.getMessage();
			Toast.makeText(mainContext,message,Toast.LENGTH_LONG).show();
		}
		// only fill a genre table that is still empty
		if(queryCount == 0)
			for(i=0; i < genreList.length;++i) {
				if(!genreList[i].equals("")) {
					ContentValues values = new ContentValues();
					values.put(COLUMN_GENRE_DESCRIP, genreList[i]);
					try {
						// SQLiteDatabase.insert returns -1 instead of throwing when a row breaks
						// the unique index, so a genre that is already there is skipped without a
						// Toast.
						db.insert(TABLE_GENRE, null, values);
					} catch (SQLException e) {
						String message = e.getMessage();
						Toast.makeText(mainContext, message, Toast.LENGTH_LONG).show();
					}
				}
			}
	}

	/**
	 * Called from onCreate, from the version 2 upgrade step, from onDowngrade, and from
	 * getListOfSetlists when the table is missing.
	 */
	private void createSetListMasterTable(SQLiteDatabase db){ //needs to be present in Oncreate() and upgrade code.
		String CREATE_SETLISTS_TABLE = String.format(
				"create table if not exists %s(%s integer not null primary key autoincrement, %s text not null);",
				TABLE_SETLISTS, COLUMN_ID, COLUMN_SETLIST_NAME);

		try {
			db.execSQL(CREATE_SETLISTS_TABLE);
			db.execSQL("create unique index index_setlist on Setlists ( SetlistName);");
		} catch (SQLException e) {
			String message = e.getMessage();
			Toast.makeText(mainContext,message,Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns setlist names in the order SQLite gives the rows. On any error it shows the message
	 * and returns what was read so far; a "no such table" error also creates the master table, so
	 * the next call finds it.
	 */
	public ArrayList_String_Special getListOfSetlists(){
		ArrayList_String_Special SetlistQueryList = new ArrayList_String_Special();
		try {
			String searchQuery = String.format("SELECT  * FROM %s",TABLE_SETLISTS);
			Cursor cursor = db.rawQuery(searchQuery, null);

			if (cursor.moveToFirst()) {
				do {
					SetlistQueryList.add(cursor.getString((cursor.getColumnIndex(COLUMN_SETLIST_NAME))));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			String message = e.getMessage();
			Toast.makeText(mainContext,message,Toast.LENGTH_LONG).show();
			if(message.contains("no such table"))
				createSetListMasterTable(db);
		}
		return SetlistQueryList;
	}

	/**
	 * Pairs each setlist name with its timestamp, using 0 when the Setlists table has no timestamp
	 * column. Errors show a Toast and return the rows read so far.
	 */
	public ArrayList<SetlistInfo> getSetlistsWithDetail() {
		ArrayList<SetlistInfo> SongList = new ArrayList<SetlistInfo>();
		try {
			String searchQuery = String.format("SELECT  * FROM %s",TABLE_SETLISTS);
			Cursor cursor = db.rawQuery(searchQuery, null);

			if (cursor.moveToFirst()) {
				String title;
				int timestamp;
				do {
					title = cursor.getString((cursor.getColumnIndex(COLUMN_SETLIST_NAME)));
					// Only a later schema's Setlists table has the timestamp column.
					int timestampColumn = cursor.getColumnIndex(COLUMN_SETLIST_TIMESTAMP);
					timestamp = timestampColumn < 0 ? 0 : cursor.getInt(timestampColumn);
					SongList.add(new SetlistInfo(title, timestamp));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			String message = e.getMessage();
			Toast.makeText(mainContext,message,Toast.LENGTH_LONG).show();
		}
		return SongList;
	}

	/**
	 * Returns false without trying when db is null.
	 */
	public boolean createNewSetlist(String title){
		boolean successfullyAdded = false;
		if(db != null) {
			successfullyAdded = createNewSetlist(db, title);
		}
		return successfullyAdded;
	}

	/**
	 * Creates the content table first (if not exists), then the Setlists row. For a name that is
	 * already listed, insert returns -1, so the result is false and the existing table and its
	 * songs are left as they were.
	 */
	private boolean createNewSetlist(SQLiteDatabase db, String title){
		boolean successfullyAdded = false;

		ContentValues values = new ContentValues();
		values.put(COLUMN_SETLIST_NAME, title);
		if (createEmptySetlistTable(db, title)) {
			try {
				// insert returns -1, not an exception, when the name is already taken.
				if (db.insert(TABLE_SETLISTS, null, values) != -1) {
					successfullyAdded = true;
					databaseIsDirty = true;
				}
			} catch (SQLException e) {
				String message = e.getMessage();
				Toast.makeText(mainContext,message,Toast.LENGTH_LONG).show();
			}
		}
		return successfullyAdded;
	}

	/**
	 * Drops the content table, then the name row. If the drop throws, the row stays and false is
	 * returned; an empty title returns false before any SQL runs.
	 */
	public Boolean removeSetlist(String title) {
		Boolean deleted = false;
		String modTitle = makeTableNameFromListName(title);
		if (!title.isEmpty()) {
			try {
				db.execSQL("DROP TABLE '" + modTitle + "'");
				db.delete(TABLE_SETLISTS, COLUMN_SETLIST_NAME + " = ?", new String[]{title});
				deleted = true;
				databaseIsDirty = true;
			} catch (SQLException e) {
				String message = e.getMessage();
				Toast.makeText(mainContext,message,Toast.LENGTH_LONG).show();
			}
		}
		return deleted;
	}

	// This is the creation of the table that contains the list of songs in a particular setlist.
	private boolean createEmptySetlistTable(SQLiteDatabase db, String title){
		boolean successfullyAdded = false;
		String modTitle = makeTableNameFromListName(title);
		// The table name is quoted because titles can hold symbols; for example, "Rock & Roll"
		// becomes table 'Setlist_Rock_&_Roll'.
		String CREATE_SETLIST_TABLE = String.format(
				"create table if not exists '%s'(%s integer not null primary key autoincrement, %s text not null, %s int not null );",
				modTitle, COLUMN_ID, COLUMN_FILENAME, COLUMN_SONG_ORDER);
		try {
			db.execSQL(CREATE_SETLIST_TABLE);
			successfullyAdded = true;
		} catch (Exception e) {
			StringUtil.CenterToast(mainContext, "Can't create setlist: " + title, Toast.LENGTH_SHORT);
		}
		return successfullyAdded;
	}

	public ArrayList_String_Special getSetlistSongs(String title) {
		return getSetlistSongs(db, title);
	}

	/**
	 * Returns the list's file names in the order SQLite gives the rows. A missing content table
	 * raises SQLException, and then the name row is removed from Setlists as well, so the list
	 * disappears from getListOfSetlists.
	 */
	private ArrayList_String_Special getSetlistSongs(SQLiteDatabase db, String title){
		String modTitle = makeTableNameFromListName(title);
		ArrayList_String_Special SongList = new ArrayList_String_Special();
		try {
			String searchQuery = String.format("SELECT  * FROM '%s'",modTitle);
			Cursor cursor = db.rawQuery(searchQuery, null);

			if (cursor.moveToFirst()) {
				do {
					SongList.add(cursor.getString((cursor.getColumnIndex(COLUMN_FILENAME))));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException e) {
			Toast.makeText(mainContext, R.string.SetListContentsNotFound, Toast.LENGTH_LONG).show();
			db.delete(TABLE_SETLISTS, COLUMN_SETLIST_NAME + " = ?", new String[]{title});
		} catch (Exception e) {
			String message = e.getMessage();
			Toast.makeText(mainContext,message,Toast.LENGTH_LONG).show();
		}
		return SongList;
	}

	public Integer addSongsToSetlist(String title, ArrayList_String_Special newSongs){
		return addSongsToSetlist(db, title, newSongs);
	}

	/**
	 * Every song added in one call gets the same SongOrder, the row count before the call, so
	 * order within the batch comes from _id. For example, two songs added to a 3-song list are
	 * both stored with SongOrder 3. Empty names are skipped and not counted. Returns -1 if the
	 * table can't be read; otherwise it returns the number of names passed to insert.
	 */
	private Integer addSongsToSetlist(SQLiteDatabase db, String title, ArrayList_String_Special newSongs){
		String modTitle = makeTableNameFromListName(title);
		int addedCount = 0;
		int currentCount;

		try {
			String searchQuery = String.format("SELECT  * FROM '%s'",modTitle); //just to get a count of current songs.
			Cursor cursor = db.rawQuery(searchQuery, null);
			currentCount = cursor.getCount();
			cursor.close();
		} catch (SQLException e) {
			String message = e.getMessage();
			Toast.makeText(mainContext,message,Toast.LENGTH_LONG).show();
			return -1;
		}
		for(int i = 0;i < newSongs.size(); ++i) {
			if(!newSongs.get(i).equals("")) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_FILENAME, newSongs.get(i)); //name of song
				values.put(COLUMN_SONG_ORDER, currentCount); //place in list
				try {
					// The quotes are part of the table argument because insert places the table
					// name into its SQL as given.
					db.insert("'" + modTitle + "'", null, values);
					databaseIsDirty = true;
					++addedCount;
				} catch (SQLException e) {
					String message = e.getMessage();
					Toast.makeText(mainContext,message,Toast.LENGTH_LONG).show();
					return -1;
				}
			}
		}
		return addedCount;
	}

	/**
	 * Deletes every row with each name, so a song listed twice is removed entirely. The count is
	 * the number of names tried, not the number of rows deleted.
	 */
	public Integer removeSongsFromSetlist(String title, ArrayList_String_Special dropSongs){
		String modTitle = makeTableNameFromListName(title);
		int dropCount = 0;

		for(int i = 0;i < dropSongs.size(); ++i) {
			if(!dropSongs.get(i).equals("")) {
				try {
					db.delete("'" + modTitle + "'", COLUMN_FILENAME + " = ?", new String[]{dropSongs.get(i)});
					databaseIsDirty = true;
					++dropCount;
				} catch (SQLException e) {
					String message = e.getMessage();
					Toast.makeText(mainContext,message,Toast.LENGTH_LONG).show();
				}
			}
		}
		return dropCount;
	}

	/**
	 * Updates every row of the old name in one list. It does not set databaseIsDirty; in
	 * renameSong, the saveSongInfo call before it does that when the row is updated.
	 */
	private void renameSongOnSetlist(String title, String oldNameOfSong, String newNameOfSong){
		String modTitle = makeTableNameFromListName(title);
		if(!oldNameOfSong.equals("") && !newNameOfSong.equals("")) {
			try {
				String updateQuery = "UPDATE '" + modTitle + "' SET " + COLUMN_FILENAME + " = ? WHERE " + COLUMN_FILENAME + " = ?";
				db.execSQL(updateQuery, new Object[]{newNameOfSong, oldNameOfSong});
			} catch (SQLException e) {
				String message = e.getMessage();
				Toast.makeText(mainContext,message,Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Replaces the list's rows with reorderedList, giving each entry an _id and SongOrder equal to
	 * its position. It runs only when the new list is non-empty and the same size as the stored
	 * one; otherwise it returns -1. Passing "1" as the where clause makes delete return the number
	 * of rows removed, and a single INSERT ... SELECT ... UNION SELECT statement then writes the
	 * new rows.
	 */
	public Integer reorderSetlist(String title, ArrayList_String_Special reorderedList){
		String modTitle = makeTableNameFromListName(title);
		int currentSize = getSetlistSongs(title).size();
		int newSize = reorderedList.size();
		int itemsDeleted = 0;

		if((currentSize == newSize)&&(reorderedList.size() > 0)) {
			try { // clear out the old list
				itemsDeleted = db.delete("'" + modTitle + "'", "1", null);
				databaseIsDirty = true;
			} catch (SQLException e) {
				String message = e.getMessage();
				Toast.makeText(mainContext,message,Toast.LENGTH_LONG).show();
			}
			int i = 0;
			// Values are written into the SQL text, so single quotes are doubled; for example,
			// Mama's becomes Mama''s.
			String thirdArg = Integer.toString(i);
			String nextArg = reorderedList.get(i);
			if(!nextArg.equals("")) {
				if (nextArg.contains("'"))
					nextArg = nextArg.replace("'", "''");
			}
			// For ["A","B"] the finished statement is INSERT INTO 'Setlist_x' SELECT '0' AS '_id',
			// 'A' AS 'filename', '0' AS 'SongOrder' UNION SELECT '1', 'B', '1'.
			String reorderQuery = "INSERT INTO '"+ modTitle+"' SELECT '"+thirdArg+ "' AS '"+ COLUMN_ID+"', '" +nextArg+ "' AS '"+COLUMN_FILENAME+"', '"+thirdArg+ "' AS '"+COLUMN_SONG_ORDER+"'";

			for(i = 1; i<reorderedList.size(); ++i) {
				thirdArg = Integer.toString(i);
				nextArg = reorderedList.get(i);
				if(!nextArg.equals("")) {
					if (nextArg.contains("'"))
						nextArg = nextArg.replace("'", "''");

					reorderQuery += " UNION SELECT '"+ thirdArg+ "', '"+nextArg+ "', '"+thirdArg+"'";
				}
			}
			// After the loop, i equals the list length, so the insert runs only when that matches
			// the number of rows just deleted. Otherwise -1 is returned, and the old rows have
			// already been deleted.
			if(i == itemsDeleted) {
				try {
					db.execSQL(reorderQuery);
					databaseIsDirty = true;
				} catch (SQLException e) {
					String message = e.getMessage();
					Toast.makeText(mainContext,message,Toast.LENGTH_LONG).show();
				}
			}
			else
				itemsDeleted = -1; //in this case, an error has occurred.
		} else
			itemsDeleted = -1; //Something is amiss.

		return itemsDeleted;
	}

	/**
	 * Returns false when db is null.
	 */
	public Boolean renameSetlist(String oldTitle, String newTitle) {
		Boolean success = false;
		if(db != null) {
			success = renameSetlist(db, oldTitle, newTitle);
		}
		return  success;
	}

	/**
	 * Copies the songs into a new content table under newTitle, points the existing Setlists row
	 * at the new name while keeping its _id, then drops the old table. Any step that fails leaves
	 * success false and shows one Toast.
	 */
	private Boolean renameSetlist(SQLiteDatabase db, String oldTitle, String newTitle) {
		Boolean success = false;
		String modTitle = makeTableNameFromListName(oldTitle);
		if (!oldTitle.isEmpty() && !newTitle.isEmpty()) {
			// Reads through the public getSetlistSongs, which uses the db field rather than this
			// method's parameter.
			ArrayList_String_Special songList = getSetlistSongs(oldTitle);
			int listid = 0;
			boolean found = false;
			try {
				String searchQuery = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_SETLISTS, COLUMN_SETLIST_NAME);
				Cursor cursor = db.rawQuery(searchQuery, new String[]{oldTitle});

				if (cursor.moveToFirst()) {
					do {
						// Column 0 is _id.
						String inputString = cursor.getString(0);
						listid = Integer.parseInt(inputString);
						found = true;
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (SQLException e) {
				String message = e.getMessage();
				Toast.makeText(mainContext, message, Toast.LENGTH_LONG).show();
			}

			try {
				// The checks run left to right and stop at the first false. The last one requires
				// addSongsToSetlist to report exactly as many songs as were read from the old
				// list.
				if (found && createEmptySetlistTable(db, newTitle) && (addSongsToSetlist(db, newTitle, songList) == songList.size())) {
					ContentValues values = new ContentValues();
					values.put(COLUMN_ID, listid);
					values.put(COLUMN_SETLIST_NAME, newTitle);
					// replace removes the row that has the same _id and inserts the new one, so
					// the list keeps its id under the new name.
					db.replace(TABLE_SETLISTS, null, values);
					db.execSQL("DROP TABLE '" + modTitle + "'");
					databaseIsDirty = true;
					success = true;
				}
			} catch (SQLException e) {
				e.getMessage();
			}
		}
		if(!success)
			StringUtil.CenterToast(mainContext, String.format("Can't rename setlist: %s to %s ", oldTitle, newTitle), Toast.LENGTH_SHORT);
		return  success;
	}

	/**
	 * Strips any folder part from stored file names; for example, "/sdcard/songs/Foo.txt" becomes
	 * "Foo.txt". Transpose, capo and textSize are written back from the same row, read by position
	 * 2 to 4. Returns the number of rows updated; errors are only logged.
	 */
	private Integer purgePathInfoFromSongTable(SQLiteDatabase db) {
		int purgeCount = 0;
		String SQLSearch;

		try {
			String selectQuery = "SELECT * FROM " + TABLE_SONGINFO;
			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					String inputString = cursor.getString(1);
					if (inputString.contains("/")) {
						int index = inputString.lastIndexOf("/");
						String outputString = inputString.substring(index + 1);
						SQLSearch = "_id=?";
						ContentValues values = new ContentValues();
						values.put(COLUMN_FILENAME, outputString);
						values.put(COLUMN_TRANSPOSE, cursor.getInt(2));
						values.put(COLUMN_CAPO, cursor.getInt(3));
						values.put(COLUMN_TEXT_SIZE, cursor.getFloat(4));
						purgeCount += db.update(TABLE_SONGINFO, values, SQLSearch, new String[]{cursor.getString(0)});
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			Log.e("All_songs", "" + e);
		}

		return purgeCount;
	}

    /**
     * Returns null when db is null. Otherwise it returns the names of songs whose lastmodified and
     * contenthash are both set, sorted by name ignoring letter case.
     */
    public ArrayList_String_Special getListOfSongsWithValidInfo() {
        ArrayList_String_Special SongList = null;
        if (db != null) {
            SongList = new ArrayList_String_Special();
            try {
                String searchQuery = "SELECT * FROM SongInfo WHERE " + COLUMN_LAST_MODIFIED + " IS NOT NULL AND " + COLUMN_HASH + " IS NOT NULL ORDER BY UPPER(filename)";
                Cursor cursor = db.rawQuery(searchQuery, null);
                if (cursor.moveToFirst()) {
                    do {
                        SongList.add(cursor.getString((cursor.getColumnIndex(COLUMN_FILENAME))));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                Log.e("All_songs", "" + e);
            }
        }

        return SongList;
    }

	/**
	 * Matches the file name ignoring case, returns the row with the lowest _id, and deletes any
	 * later duplicates. When nothing matches, it returns an unsaved SongInfo filled with defaults
	 * and the file's modified time. On any error it shows a Toast and returns null.
	 */
	public SongInfo findSongInfoByFilename(CharSequence filename) {
		synchronized (PNGDBHelper.class){
			Cursor queryCursor;
			List<SongInfo> infoList = null;
			SongInfo songInfo = null;

			try {
				infoList = new ArrayList<SongInfo>();
				String queryString = "SELECT * FROM SongInfo WHERE UPPER(filename) = ? ORDER BY _id ASC";

				queryCursor = db.rawQuery(queryString, new String[]{filename.toString().toUpperCase()});
				while (queryCursor.moveToNext()) {
					songInfo = new SongInfo();
					songInfo.setId(queryCursor.getInt(queryCursor.getColumnIndex(COLUMN_ID)));
					songInfo.setFilename(queryCursor.getString(queryCursor.getColumnIndex(COLUMN_FILENAME)));
					// ----------------- Make sweep of all possible empty fields and initialize to defaults. ---------------------
					songInfo.setTranspose(queryCursor.getInt(queryCursor.getColumnIndex(COLUMN_TRANSPOSE)));
					songInfo.setCapo(queryCursor.getInt(queryCursor.getColumnIndex(COLUMN_CAPO)));
					songInfo.setTextSize(queryCursor.getFloat(queryCursor.getColumnIndex(COLUMN_TEXT_SIZE)));

					if(!queryCursor.isNull(queryCursor.getColumnIndex(COLUMN_AUTHOR)))
						songInfo.setAuthor(queryCursor.getString(queryCursor.getColumnIndex(COLUMN_AUTHOR)));

					if(!queryCursor.isNull(queryCursor.getColumnIndex(COLUMN_SINGER)))
						songInfo.setArtist(queryCursor.getString(queryCursor.getColumnIndex(COLUMN_SINGER)));

					if(!queryCursor.isNull(queryCursor.getColumnIndex(COLUMN_GENRE)))
						songInfo.setGenre(queryCursor.getString(queryCursor.getColumnIndex(COLUMN_GENRE)));

					if(!queryCursor.isNull(queryCursor.getColumnIndex(COLUMN_WEBLINK)))
						songInfo.setWebLink(queryCursor.getString(queryCursor.getColumnIndex(COLUMN_WEBLINK)));

					// a missing or zero duration falls back to 180 seconds
					if(queryCursor.isNull(queryCursor.getColumnIndex(COLUMN_DURATION)))
						songInfo.setSongDuration(globaldefines.DEFAULT_SONG_LENGTH);
					else{
						int temp = queryCursor.getInt(queryCursor.getColumnIndex(COLUMN_DURATION));
						if (temp == 0)
							temp = globaldefines.DEFAULT_SONG_LENGTH;
						songInfo.setSongDuration(temp);
					}

					// Rows from before version 6 have no stored modified time, so it is read from
					// the song file in the working folder instead.
					if(!queryCursor.isNull(queryCursor.getColumnIndex(COLUMN_LAST_MODIFIED)))
						songInfo.setModifiedDate(queryCursor.getLong(queryCursor.getColumnIndex(COLUMN_LAST_MODIFIED)));
					else {//we better do the work to collect the correct data
						String fname = FileUtil.ensurePathHasEndingSlash(PreferenceHelper.getWorkingFolder(mainContext)) + songInfo.getFilename();
						songInfo.setModifiedFromFileDetails(fname);
					}

					// A missing hash is set to 0 on the object.
					if(queryCursor.isNull(queryCursor.getColumnIndex(COLUMN_HASH)))
						songInfo.setHash(0);
					else
						songInfo.setHash(queryCursor.getInt(queryCursor.getColumnIndex(COLUMN_HASH)));

					infoList.add(songInfo);
				}
				queryCursor.close();
				if (infoList.size() == 0) {
					songInfo = new SongInfo();
					songInfo.setFilename(filename.toString());
					songInfo.setTranspose(0);
					songInfo.setCapo(0);
					songInfo.setTextSize(0); //0 indicates that there was no text size set and the default can be used.
					songInfo.setSongDuration(globaldefines.DEFAULT_SONG_LENGTH);
					songInfo.setHash(0);
					String fname = FileUtil.ensurePathHasEndingSlash(PreferenceHelper.getWorkingFolder(mainContext)) + songInfo.getFilename();
					songInfo.setModifiedFromFileDetails(fname);
					return songInfo;
				}
				// drop duplicate entries, keeping the oldest one
				while (infoList.size() > 1) {
					String[] args = new String[1];
					// The rows are sorted by ascending _id, so index 1 is always the oldest
					// duplicate left after the kept row at index 0.
					args[0] = Integer.toString(infoList.get(1).getId());
					db.delete("SongInfo","_id = ?", args);
					infoList.remove(1);
					databaseIsDirty = true;
				}
				songInfo = infoList.get(0);
			} catch (Exception e) {
				String message = e.getMessage();
				Toast.makeText(mainContext,message,Toast.LENGTH_LONG).show();
				songInfo = null;
			}
			return songInfo;
		}
	}

	/**
	 * Updates the row with that id when the id is positive, and otherwise inserts a new row. Null
	 * text fields are left out of values, so an update keeps their stored values. A zero duration
	 * is saved as DEFAULT_SONG_LENGTH. Errors are only logged.
	 */
	public void saveSongInfo(SongInfo songInfo) {
		synchronized (PNGDBHelper.class){
			ContentValues values = new ContentValues();
			values.put(COLUMN_FILENAME, songInfo.getFilename());
			values.put(COLUMN_CAPO, songInfo.getCapo());
			values.put(COLUMN_TRANSPOSE, songInfo.getTranspose());
			values.put(COLUMN_TEXT_SIZE, songInfo.getTextSize());

			if(songInfo.getAuthor() != null)
				values.put(COLUMN_AUTHOR, songInfo.getAuthor());
			if(songInfo.getArtist() != null)
				values.put(COLUMN_SINGER, songInfo.getArtist());
			if(songInfo.getGenre() != null)
				values.put(COLUMN_GENRE, songInfo.getGenre());
			if(songInfo.getWebLink() != null)
				values.put(COLUMN_WEBLINK, songInfo.getWebLink());
			if(songInfo.getSongDuration() == 0)
				values.put(COLUMN_DURATION, globaldefines.DEFAULT_SONG_LENGTH);
			else
				values.put(COLUMN_DURATION, songInfo.getSongDuration());
			values.put(COLUMN_LAST_MODIFIED, songInfo.getModifiedDate());
			values.put(COLUMN_HASH, songInfo.getHash());

			try {
				if (songInfo.getId() > 0) {
					if (db.update(TABLE_SONGINFO, values, "_id=?", new String[]{
							Integer.toString(songInfo.getId())
					}) > 0) databaseIsDirty = true;
				} else {
					values.put(COLUMN_FILENAME, songInfo.getFilename());
					// insert returns -1 on failure, so only a row that was really written marks
					// the database dirty.
					if (db.insert(TABLE_SONGINFO, null, values) >= 0)  databaseIsDirty = true;
				}
			} catch (Exception e) {
				Log.e("Info Error", e.getMessage());
			}

		}
	}

	/**
	 * Removes the name from every setlist first, then deletes its song-info row. Failures inside
	 * the setlist removals only show Toasts and do not stop the call. The final delete matches the
	 * name's exact case.
	 */
	public Boolean removeSongFromSongbook(String song){
		ArrayList_String_Special SetlistQueryList = getListOfSetlists();
		Iterator<String> i = SetlistQueryList.iterator();
		ArrayList_String_Special removeList = new ArrayList_String_Special();
		removeList.add(song);

		while (i.hasNext())
			removeSongsFromSetlist(i.next(), removeList);

		try {
			db.delete(TABLE_SONGINFO, COLUMN_FILENAME + " = ?", new String[]{song});
			databaseIsDirty = true;
		} catch (SQLException e) {
			String message = e.getMessage();
			Toast.makeText(mainContext,message,Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	/**
	 * Does nothing when the lookup returns null after an error. Otherwise it saves the song info
	 * under the new name with a fresh modified time, then renames the song in every setlist.
	 */
	public void renameSong(String oldNameOfSong, String newNameOfSong) {
		SongInfo songInfo = findSongInfoByFilename(oldNameOfSong);
		if(songInfo != null){
			songInfo.setFilename(newNameOfSong);
			songInfo.markModifiedDate();
			saveSongInfo(songInfo);
			ArrayList_String_Special SetlistQueryList = getListOfSetlists();
			Iterator<String> i = SetlistQueryList.iterator();
			while (i.hasNext())
				renameSongOnSetlist(i.next(), oldNameOfSong, newNameOfSong);
		}
	}

	/**
	 * Returns saved queries newer than the given millisecond time that start with
	 * initialCharacters, newest first. The time is written into the SQL while the prefix is bound;
	 * SQLite's LIKE ignores case for ASCII letters, and % or _ in the prefix act as wildcards.
	 * Errors are thrown to the caller once the cursor is closed.
	 */
	public List<String> findAllQueries(long havingCreatedDateSince, CharSequence initialCharacters){
		synchronized (PNGDBHelper.class){
			List<String> infoList = null;
			Cursor cursor = null;
			infoList = new ArrayList<String>();
			try {
				cursor = db.query(TABLE_QUERY, new String[] { COLUMN_ID, COLUMN_QUERY_TEXT },
						COLUMN_QUERY_TIMESTAMP + ">" + havingCreatedDateSince + " and "
								+ COLUMN_QUERY_TEXT + " like ?", new String[] { initialCharacters + "%" },
						null, null, COLUMN_QUERY_TIMESTAMP + " desc");
				while (cursor.moveToNext()) {
					infoList.add(cursor.getString(1));
				}

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return infoList;
		}
	}

	/**
	 * Refreshes the timestamp of a query that is already stored, or inserts a new one. It returns
	 * true only for an insert; for example, saving "blues" twice gives true, then false with a
	 * newer timestamp.
	 */
	public boolean saveQuery(String queryText){
		synchronized (PNGDBHelper.class){
			long date = System.currentTimeMillis();
			ContentValues values = new ContentValues();
			values.put(COLUMN_QUERY_TIMESTAMP, date);
			int count = db.update(TABLE_QUERY, values, COLUMN_QUERY_TEXT+"=?",new  String[]{
					queryText
			});
			boolean result = false;
			if (count == 0){
				String sql =
						String.format(Locale.US,
								"insert into %s (%s, %s) values (?,%d);",
								TABLE_QUERY, COLUMN_QUERY_TEXT,
								COLUMN_QUERY_TIMESTAMP, date);

				db.execSQL(sql, new String[] { queryText });
				result = true;

			}
			return result;
		}
	}

	//this function always returns a non-null value starting with SETLIST_TABLE_ROOT.
	private String makeTableNameFromListName(String title){
		String tableName;

		tableName = title.replace(" ", "_"); //sql table names cannot have spaces
		tableName = tableName.replace("'", "''"); //or single quotes
		// For example, "Tom's Set" gives Setlist_Tom''s_Set; callers wrap it in single quotes, so
		// SQL reads the table name as Setlist_Tom's_Set.
		tableName = SETLIST_TABLE_ROOT + tableName;
		return tableName;
	}

}
