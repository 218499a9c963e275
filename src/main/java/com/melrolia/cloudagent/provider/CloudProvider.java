/*
 * Exposes cloud account records, folder listings for two storage services, and download and upload
 * job records through one content provider backed by two SQLite files. Each request URI goes
 * through the shared UriMatcher to a match code. The code's upper bits pick the table name, and
 * its range picks the database file: codes below the download block use the first file, the rest
 * the second. query, update and delete add an _id clause for URIs that end in a number, while
 * insert accepts only collection URIs and returns the new row's URI. openFile does not use the
 * matcher: it maps the URI's first three path segments to a file under the app cache directory and
 * opens it read-only.
 */
package com.melrolia.cloudagent.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class CloudProvider extends ContentProvider {
	private static final String TAG = "CloudStoreProvider";
	private static final boolean DBG=false;	
	/**
	 * Holds the account table and both service content tables (indexes 0 to 2 of TABLE_NAMES),
	 * opened through DatabaseHelper.
	 */
	protected static final String DATABASE_NAME = "CloudProvider.db";
	/**
	 * Holds the download and upload job tables (indexes 3 and 4), opened through
	 * downloadUploadManagerDatabaseHelper.
	 */
	protected static final String DATABASE_DL_UL_NAME="CloudManagerDLandULProvider.db";
	private DatabaseHelper mDatabaseHelper;
	private downloadUploadManagerDatabaseHelper mManagerDLandUL;
	/**
	 * Indexed by match code shifted right by BASE_SHIFT, so this order must follow the block
	 * numbers below: 0 account, 1 SugarSync, 2 Baidu, 3 download, 4 upload.
	 */
	private static final String[] TABLE_NAMES={"CloudStorageAccount","CloudStorageContext_SugarSync","CloudStorageContext_Baidu","ManagerCloudDownload","ManagerCloudUpload"};
	// the upper bits of a match code select the table in TABLE_NAMES
	private static final int BASE_SHIFT=12;
	private static final int CLOUD_BASE=0;
	//CloudStorageAccount table URI
	private static final int CLOUD_ACCOUNT_BASE = CLOUD_BASE<<BASE_SHIFT;
	/**
	 * Block 0 spans codes 0 to 4095; ACCOUNT is 0, which UriMatcher returns as a real match,
	 * distinct from NO_MATCH (-1).
	 */
	private static final int ACCOUNT = CLOUD_ACCOUNT_BASE;
	private static final int ACCOUNT_ID = CLOUD_ACCOUNT_BASE+1;
	//CloudStorageContent table URI
	private static final int CLOUD_CONTENT_BASE_SUGARSYNC = (CLOUD_BASE+1)<<BASE_SHIFT;
	/**
	 * Offsets start at 2 because offsets 0 and 1 of this same 4096 block are taken by CONTTENT and
	 * CONTTENT_ID, which share this base; the codes here are 4098 to 4101.
	 */
	private static final int CONTTENT_SUGARSYNC = CLOUD_CONTENT_BASE_SUGARSYNC+2;   	   
	private static final int CONTTENT_SUGARSYNC_ID = CLOUD_CONTENT_BASE_SUGARSYNC+3; 	   
	private static final int CONTTENT_SUGARSYNC_THUMB_ID = CLOUD_CONTENT_BASE_SUGARSYNC+4; 	  
	private static final int CONTTENT_SUGARSYNC_LOCALFILE_ID = CLOUD_CONTENT_BASE_SUGARSYNC+5;
	
	/**
	 * Block 2 starts at 8192, so the Baidu codes 8193 to 8196 shift down to table index 2.
	 */
	private static final int CLOUD_CONTENT_BASE_BAIDU = (CLOUD_BASE+2)<<BASE_SHIFT;
	private static final int CONTTENT_BAIDU = CLOUD_CONTENT_BASE_BAIDU+1; 
	private static final int CONTTENT_BAIDU_ID = CLOUD_CONTENT_BASE_BAIDU+2; 	  
	private static final int CONTTENT_BAIDU_THUMB_ID = CLOUD_CONTENT_BASE_BAIDU+3;	    	      
	private static final int CONTTENT_BAIDU_LOCALFILE_ID = CLOUD_CONTENT_BASE_BAIDU+4;
	
	/**
	 * The generic content codes reuse the SugarSync block, so content and content/# reach the
	 * SugarSync table (index 1). The value 4096 is also the divisor query uses to round a code
	 * down to its block base.
	 */
	private static final int CLOUD_CONTENT_BASE=CLOUD_CONTENT_BASE_SUGARSYNC;
	private static final int CONTTENT = CLOUD_CONTENT_BASE; 
	private static final int CONTTENT_ID = CLOUD_CONTENT_BASE+1;
	    
	//downloadManager table uri
	private static final int CLOUD_MANAGERDL_BASE = (CLOUD_BASE+3)<<BASE_SHIFT;
	/**
	 * Codes 12289 and 12290; every code from 12288 up selects the download/upload database file.
	 */
	private static final int CLOUD_MANAGERDLUL_DL = CLOUD_MANAGERDL_BASE+1; 	   
	private static final int CLOUD_MANAGERDLUL_DL_ID=CLOUD_MANAGERDL_BASE+2;
	//uploadManager table uri
	private static final int CLOUD_MANAGERUL_BASE = (CLOUD_BASE+4)<<BASE_SHIFT;	    
	/**
	 * Offsets 3 and 4 (16387, 16388) still lie inside block 4, so the shift gives table index 4.
	 */
	private static final int CLOUD_MANAGERDLUL_UL=CLOUD_MANAGERUL_BASE+3;
	private static final int CLOUD_MANAGERDLUL_UL_ID=CLOUD_MANAGERUL_BASE+4;
	
	/**
	 * Filled once in the static block and shared by every provider instance.
	 */
	private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Projection maps for SQLiteQueryBuilder: the account map serves the two account codes, the
	 * context map both service tables, the manager map both job tables.
	 */
	private static HashMap<String, String> mProjectionMap_Account;
	private static HashMap<String, String> mProjectionMap_Context;
	private static HashMap<String, String> mProjectionMap_ManagerDLUL;
	/**
	 * Turns a URI into its match code, or throws IllegalArgumentException when the matcher returns
	 * NO_MATCH; op is not read.
	 */
	private static int findMatch(Uri url, String op) {
		int n = mUriMatcher.match(url);
		if (n < 0) {
            throw new IllegalArgumentException("Unknown uri: "+url);
		}
		return n;
    }

	/**
	 * Opens DATABASE_NAME and, on a fresh file, creates the account table and both service content
	 * tables.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context, String dbpath) {
			// Both helpers pass the same CloudStoreInfo.DATABASE_VERSION, so raising it runs
			// onUpgrade in both files.
			super(context, dbpath, null, CloudStoreInfo.DATABASE_VERSION);			
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			createAccountTable(db);
			createAccountContextTableforSugarSync(db);
			createAccountContextTableforBaidu(db);
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {	
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS notes");
            onCreate(db);
		}		
	}
	/**
	 * Opens DATABASE_DL_UL_NAME and, on a fresh file, creates the download and upload job tables;
	 * its upgrade path matches DatabaseHelper's.
	 */
	private static class downloadUploadManagerDatabaseHelper extends SQLiteOpenHelper {
		downloadUploadManagerDatabaseHelper(Context context, String dbpath) {
			super(context, dbpath, null, CloudStoreInfo.DATABASE_VERSION);			
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			createManagerDLTable(db);
			createManagerULTable(db);
		}		
		@Override
		public void onOpen(SQLiteDatabase db) {	
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS notes");
            onCreate(db);
		}
	}
	static{
		//CloudStorageAccountObject
		mUriMatcher.addURI("com.melrolia.cloudagent.provider.cloudagent", "account", ACCOUNT);
		// '#' matches one numeric segment, so the id is the last path segment: index 1 for
		// account/# and content/#, index 2 for the deeper service and job paths, as query, update
		// and delete read it.
		mUriMatcher.addURI("com.melrolia.cloudagent.provider.cloudagent", "account/#", ACCOUNT_ID);
		//CloudStorgeContextObject
		mUriMatcher.addURI("com.melrolia.cloudagent.provider.cloudagent", "content", CONTTENT);
		mUriMatcher.addURI("com.melrolia.cloudagent.provider.cloudagent", "content/#", CONTTENT_ID);
		//Cloud SugarSync StorgeContextObject
		mUriMatcher.addURI("com.melrolia.cloudagent.provider.cloudagent", "content/SugarSync", CONTTENT_SUGARSYNC);
		//Cloud Baidu StorgeContextObject
		mUriMatcher.addURI("com.melrolia.cloudagent.provider.cloudagent", "content/Baidu", CONTTENT_BAIDU);
		//Cloud SugarSync StorgeContextObjecturi with id
		mUriMatcher.addURI("com.melrolia.cloudagent.provider.cloudagent", "content/SugarSync/#", CONTTENT_SUGARSYNC_ID);
		//Cloud Baidu StorgeContextObjecturi with id
		mUriMatcher.addURI("com.melrolia.cloudagent.provider.cloudagent", "content/Baidu/#", CONTTENT_BAIDU_ID);
		//Cloud SugarSync StorgeContextObject thumb with id
		mUriMatcher.addURI("com.melrolia.cloudagent.provider.cloudagent", "content/SugarSync/thumb/#", CONTTENT_SUGARSYNC_THUMB_ID);
		//Cloud SugarSync StorgeContextObject file localpath with id
		mUriMatcher.addURI("com.melrolia.cloudagent.provider.cloudagent", "content/SugarSync/open/#", CONTTENT_SUGARSYNC_LOCALFILE_ID);
		//Cloud Baidu StorgeContextObject thumb with id
		mUriMatcher.addURI("com.melrolia.cloudagent.provider.cloudagent", "content/Baidu/thumb/#", CONTTENT_BAIDU_THUMB_ID);
		//Cloud Baidu StorgeContextObject file localpath with id
		mUriMatcher.addURI("com.melrolia.cloudagent.provider.cloudagent", "content/Baidu/open/#", CONTTENT_BAIDU_LOCALFILE_ID);

		
		//Cloud Download StorageContextObject
		mUriMatcher.addURI("com.melrolia.cloudagent.provider.cloudagent", "content/managerdl", CLOUD_MANAGERDLUL_DL); 
		//Cloud Download StorageContextObjecturi with id	    
		mUriMatcher.addURI("com.melrolia.cloudagent.provider.cloudagent", "content/managerdl/#", CLOUD_MANAGERDLUL_DL_ID); 
		//Cloud Upload StorageContextObject
		mUriMatcher.addURI("com.melrolia.cloudagent.provider.cloudagent", "content/managerul", CLOUD_MANAGERDLUL_UL); 
		//Cloud Upload StorageContextObjecturi with id	 
		mUriMatcher.addURI("com.melrolia.cloudagent.provider.cloudagent", "content/managerul/#", CLOUD_MANAGERDLUL_UL_ID);
        
		// Each map sends a column name to itself; the query builder resolves requested columns
		// through it, and with a null projection it selects the map's values.
		mProjectionMap_Account = new HashMap<String, String>();
		mProjectionMap_Account.put("_id", "_id");
		mProjectionMap_Account.put("DisplayName", "DisplayName");
		mProjectionMap_Account.put("UserName", "UserName");
		mProjectionMap_Account.put("Password", "Password");
		mProjectionMap_Account.put("CloudServerName", "CloudServerName");				
        mProjectionMap_Account.put("Refreshtoken", "Refreshtoken");
		mProjectionMap_Account.put("Accesstoken", "Accesstoken");
		mProjectionMap_Context = new HashMap<String, String>();
		mProjectionMap_Context.put("_id", "_id");
		mProjectionMap_Context.put("CloudServer", "CloudServer");
	    mProjectionMap_Context.put("Account_id", "Account_id");
	    mProjectionMap_Context.put("fullPath", "fullPath");
	    mProjectionMap_Context.put("Folder_File_Type", "Folder_File_Type");
	    mProjectionMap_Context.put("Parents_id", "Parents_id");
	    mProjectionMap_Context.put("DisplayName", "DisplayName");
	    mProjectionMap_Context.put("Ref", "Ref");
	    mProjectionMap_Context.put("Size", "Size");
	    mProjectionMap_Context.put("dsid", "dsid");
	    mProjectionMap_Context.put("TimeCreated", "TimeCreated");
	    mProjectionMap_Context.put("Collections", "Collections");
	    mProjectionMap_Context.put("Files", "Files");
	    mProjectionMap_Context.put("Contents", "Contents");
	    mProjectionMap_Context.put("Sharing_Enabled", "Sharing_Enabled");
	    mProjectionMap_Context.put("LastModified", "LastModified");  
	    mProjectionMap_Context.put("MediaType", "MediaType");
	    mProjectionMap_Context.put("PresentOnServer", "PresentOnServer");
	    mProjectionMap_Context.put("FileData", "FileData"); 
	    mProjectionMap_Context.put("localfilepath", "localfilepath"); 
	    mProjectionMap_Context.put("thumbnailfilepath", "thumbnailfilepath"); 
	    
	    mProjectionMap_ManagerDLUL= new HashMap<String, String>();
	    mProjectionMap_ManagerDLUL.put("_id", "_id");
	    mProjectionMap_ManagerDLUL.put("CloudServerName", "CloudServerName");
		mProjectionMap_ManagerDLUL.put("Source_Path", "Source_Path");
		mProjectionMap_ManagerDLUL.put("Target_Path", "Target_Path");
		mProjectionMap_ManagerDLUL.put("server_file_link", "server_file_link");
		mProjectionMap_ManagerDLUL.put("date_time", "date_time");
		mProjectionMap_ManagerDLUL.put("size", "size");
		mProjectionMap_ManagerDLUL.put("source_size", "source_size");
		mProjectionMap_ManagerDLUL.put("Status", "Status");
		mProjectionMap_ManagerDLUL.put("MimeType", "MimeType");
		mProjectionMap_ManagerDLUL.put("localfilepath", "localfilepath");
		mProjectionMap_ManagerDLUL.put("errorMsg", "errorMsg");
		mProjectionMap_ManagerDLUL.put("Appid", "Appid");
		mProjectionMap_ManagerDLUL.put("GroupItem", "GroupItem");
		
	}
	@Override
	public boolean onCreate() {
		// Only builds the helpers; SQLiteOpenHelper does not open a file, or run its onCreate,
		// until the first getWritableDatabase call in query, insert, update or delete.
		mDatabaseHelper = new DatabaseHelper(getContext(), DATABASE_NAME);
		mManagerDLandUL = new downloadUploadManagerDatabaseHelper(getContext(), DATABASE_DL_UL_NAME);
		return false;
	}
	/**
	 * Joins the URI's first three path segments under the cache directory. For
	 * content/SugarSync/open/5 the path is <cache>/content/SugarSync/open, and the fourth segment
	 * is not used. The mode argument is not read, so the descriptor is always read-only. A URI
	 * with fewer than three segments makes get(2) throw IndexOutOfBoundsException.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {		
		String noteId = uri.getPathSegments().get(2);
		String servername = uri.getPathSegments().get(0);
		String tmpFolder = uri.getPathSegments().get(1); 
		File cacheDir = getContext().getCacheDir();
		String FileName = cacheDir.getPath() +"/"+servername+"/"+tmpFolder+"/"+noteId;
		Log.d("CloudStoreProvider", "FileName="+FileName);
		File file = new File(FileName);
		// Segments such as '..' can carry the joined path out of the cache directory; any path
		// that resolves outside it is refused with FileNotFoundException.
		if (!isInsideFolder(cacheDir, file)) {
			throw new FileNotFoundException("No file for uri: " + uri);
		}
		// A path inside the cache that does not exist yields null rather than an exception.
		if (!file.exists()) {
	          return null;
	        }
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		
	}
	/**
	 * Compares canonical paths, which resolve '..' and symbolic links. The trailing separator
	 * keeps a sibling such as /x/cache2/f from passing for base /x/cache, and it also rejects the
	 * base directory itself. If either path cannot be canonicalized, the file counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Picks the database and default projection map by code range, then sets the table and the _id
	 * restriction per code, then derives a sort order. The thumb and open codes appear in no case,
	 * so they reach the default branch and throw.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		int match;
		try {
			match = findMatch(uri, "query");
		} catch (IllegalArgumentException e) {
			throw e;
		}
		SQLiteDatabase db;
		HashMap<String, String> projectionMap;
		// Codes below 12288 (account, SugarSync, Baidu) live in the first file; the context map
		// chosen here is overridden below for the two account codes.
		if(CLOUD_MANAGERDL_BASE>match) {
			db = mDatabaseHelper.getWritableDatabase();
			projectionMap=mProjectionMap_Context;
		} else {
			db = mManagerDLandUL.getWritableDatabase();
			projectionMap=mProjectionMap_ManagerDLUL;
		}
		String orderBy = null;
		// For example, CONTTENT_BAIDU_ID is 8194, and 8194 >> 12 = 2, which names
		// CloudStorageContext_Baidu.
		int table = match>>BASE_SHIFT;
        switch (match) {
            case ACCOUNT: 
            case CONTTENT:
            case CONTTENT_SUGARSYNC:
            case CONTTENT_BAIDU:
            case CLOUD_MANAGERDLUL_DL:
            case CLOUD_MANAGERDLUL_UL:
            	qb.setTables(TABLE_NAMES[table]);
            	if(match==ACCOUNT){qb.setProjectionMap(mProjectionMap_Account);}else{qb.setProjectionMap(projectionMap);}
            	break;
            case ACCOUNT_ID:
            case CONTTENT_ID: 	    
            	qb.setTables(TABLE_NAMES[table]);
            	if(match==ACCOUNT_ID){qb.setProjectionMap(mProjectionMap_Account);}else{qb.setProjectionMap(projectionMap);}
            	// The id is the second path segment, appended as text; the matcher's '#' already
            	// required it to be numeric.
            	qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case CONTTENT_SUGARSYNC_ID:	    
            case CONTTENT_BAIDU_ID:
            case CLOUD_MANAGERDLUL_DL_ID:
            case CLOUD_MANAGERDLUL_UL_ID:
            	qb.setTables(TABLE_NAMES[table]);
            	qb.setProjectionMap(projectionMap);
            	// These paths are one segment deeper, so the id sits at index 2, for example 7 in
            	// content/managerdl/7.
            	qb.appendWhere("_id=" + uri.getPathSegments().get(2));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
         }
         if (TextUtils.isEmpty(sortOrder)) {
        	 // Subtracting the remainder mod 4096 rounds down to the block base. SugarSync id 4099
        	 // gives 4096 and sorts folders/files then by name; 16388 gives 16384 and sorts by
        	 // GroupItem then Status; Baidu's 8192 and account's 0 match no case and sort by
        	 // DisplayName.
        	 int baseTable=(match-(match%CLOUD_CONTENT_BASE));
             switch (baseTable) {	            
	            case CLOUD_CONTENT_BASE:
	                orderBy = "Folder_File_Type,DisplayName";
	                break;
	            case CLOUD_MANAGERDL_BASE:
	            case CLOUD_MANAGERUL_BASE:
	                orderBy = "GroupItem,Status";
	                break;
	            default:
	                orderBy = "DisplayName";
	                break;
	        }
         }else{
        	 // A request for 'date_modified DESC', in any letter case, is rewritten to the
        	 // LastModified column; any other order passes through unchanged.
        	 if(sortOrder.equalsIgnoreCase("date_modified DESC")){
        		 orderBy="LastModified DESC";
        	 }else{
        		 orderBy = sortOrder; 
        	 } 
         }
		 
         Cursor c = qb.query(db,  projection, selection,selectionArgs, null, null, orderBy);
         // Registers the cursor for change signals on this URI, which insert, update and delete
         // send through notifyChange.
         c.setNotificationUri(getContext().getContentResolver(), uri);
		 return c;         
	}
//CloudStorageAccount table
	static void createAccountTable(SQLiteDatabase db){		
		// Columns mirror mProjectionMap_Account; a column added here also needs a map entry before
		// query can select it by name.
		String tableName="CloudStorageAccount";
		StringBuilder sb = new StringBuilder();
		sb.append("create table "+ tableName +" (");
		sb.append("_id integer primary key autoincrement, ");
		sb.append("DisplayName text, ");
		sb.append("UserName text, ");
		sb.append("Password text, ");
		sb.append("CloudServerName text, ");			
        sb.append("Refreshtoken text, ");
        sb.append("Accesstoken text);");
        db.execSQL(sb.toString());
	}
//CloudStorageContext table for SugarSync
	static void createAccountContextTableforSugarSync(SQLiteDatabase db){
		// The name is taken from TABLE_NAMES[1] so it stays aligned with the table index derived
		// from match codes; columns mirror mProjectionMap_Context.
		String tableName=TABLE_NAMES[1];
		StringBuilder sb = new StringBuilder();
		sb.append("create table "+ tableName +" (");
		sb.append("_id integer primary key autoincrement, ");
		sb.append("CloudServer text, ");
		sb.append("Account_id integer, ");
		sb.append("fullPath text, ");
		sb.append("Folder_File_Type text, ");
		sb.append("Parents_id integer, ");
		sb.append("DisplayName text, ");
		sb.append("dsid text, ");
		sb.append("TimeCreated text,");
        sb.append("Collections text, ");
        sb.append("Files text,");
        sb.append("Contents text, ");
        sb.append("Sharing_Enabled integer,");        
        sb.append("Ref text, ");
        sb.append("Size integer,");
        sb.append("LastModified text, ");
        sb.append("MediaType text,");
        sb.append("PresentOnServer text, ");
        sb.append("FileData text, ");
        sb.append("localfilepath text, ");
        sb.append("thumbnailfilepath text);");
        db.execSQL(sb.toString());
	}
//CloudStorageContext table for Baidu
	static void createAccountContextTableforBaidu(SQLiteDatabase db){
		// Same columns as the SugarSync table, which is why both tables share
		// mProjectionMap_Context; table index 2.
		String tableName=TABLE_NAMES[2];
		StringBuilder sb = new StringBuilder();
		sb.append("create table "+ tableName +" (");
		sb.append("_id integer primary key autoincrement, ");
		sb.append("CloudServer text, ");
		sb.append("Account_id integer, ");
		sb.append("fullPath text, ");
		sb.append("Folder_File_Type text, ");
		sb.append("Parents_id integer, ");
		sb.append("DisplayName text, ");
		sb.append("dsid text, ");
		sb.append("TimeCreated text,");
        sb.append("Collections text, ");
        sb.append("Files text,");
        sb.append("Contents text, ");
        sb.append("Sharing_Enabled integer,");        
        sb.append("Ref text, ");
        sb.append("Size integer,");
        sb.append("LastModified text, ");
        sb.append("MediaType text,");
        sb.append("PresentOnServer text, ");
        sb.append("FileData text, ");
        sb.append("localfilepath text, ");
        sb.append("thumbnailfilepath text);");
        db.execSQL(sb.toString());
	}
//downloadManager table
	static void createManagerDLTable(SQLiteDatabase db){
		// Table index 3; columns mirror mProjectionMap_ManagerDLUL, which also serves the upload
		// table.
		String tableName=TABLE_NAMES[3];
		StringBuilder sb = new StringBuilder();
		sb.append("create table "+ tableName +" (");
		sb.append("_id integer primary key autoincrement, ");
		sb.append("CloudServerName text, ");
		sb.append("Source_Path text, ");
		sb.append("server_file_link text, ");
		sb.append("Target_Path text, ");			
	    sb.append("Status text, ");
	    sb.append("MimeType text, ");
	    sb.append("localfilepath text, ");
	    sb.append("errorMsg text, ");
	    sb.append("Appid text, ");
	    sb.append("date_time text, ");
	    sb.append("source_size integer, ");
	    sb.append("size integer, ");
	    sb.append("GroupItem text);");
        db.execSQL(sb.toString());
	}
//uploadManager table
	static void createManagerULTable(SQLiteDatabase db){
		// Table index 4; same columns as the download table, with Target_Path and server_file_link
		// swapped in order, which does not matter since queries select by name.
		String tableName=TABLE_NAMES[4];
		StringBuilder sb = new StringBuilder();
		sb.append("create table "+ tableName +" (");
		sb.append("_id integer primary key autoincrement, ");
		sb.append("CloudServerName text, ");
		sb.append("Source_Path text, ");
		sb.append("Target_Path text, ");
		sb.append("server_file_link text, ");			
	    sb.append("Status text, ");
	    sb.append("MimeType text, ");
	    sb.append("localfilepath text, ");
	    sb.append("errorMsg text, ");
	    sb.append("Appid text, ");
	    sb.append("date_time text, ");
	    sb.append("source_size integer, ");
	    sb.append("size integer, ");
	    sb.append("GroupItem text);");
        db.execSQL(sb.toString());
	}
	/**
	 * Uses the same database and table choice as query. Id URIs restrict by _id and AND any caller
	 * where clause in parentheses. Observers of the URI are notified even when no row changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		String noteId;
		int match=findMatch(uri, "insert");
		int table=match>>BASE_SHIFT;
		SQLiteDatabase db;
		if(CLOUD_MANAGERDL_BASE>match) {
			db = mDatabaseHelper.getWritableDatabase();
		} else {
			db = mManagerDLandUL.getWritableDatabase();
		}
        	int count;
        switch (match) {
            case CONTTENT_SUGARSYNC_ID:	
            case CONTTENT_BAIDU_ID:
        	case CLOUD_MANAGERDLUL_DL_ID:
            case CLOUD_MANAGERDLUL_UL_ID:
                noteId = uri.getPathSegments().get(2);
                // For example, content/managerdl/7 with where 'Status=?' becomes '_id=7 AND
                // (Status=?)', with whereArgs binding the placeholder.
                count = db.update(TABLE_NAMES[table], values,"_id=" + noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
        	case ACCOUNT:
            case CONTTENT:
            case CONTTENT_SUGARSYNC:
            case CONTTENT_BAIDU:
            case CLOUD_MANAGERDLUL_DL:
            case CLOUD_MANAGERDLUL_UL:
            count = db.update(TABLE_NAMES[table], values,where, whereArgs);
            	break;
            case ACCOUNT_ID:
            case CONTTENT_ID:
        	noteId = uri.getPathSegments().get(1);
        	count = db.update(TABLE_NAMES[table], values,"_id=" + noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            	break;        
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}
	/**
	 * Mirrors update. Collection URIs delete by the caller's where alone, so a null where on
	 * content/managerul removes every row of the upload table.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int match=findMatch(uri, "insert");
		int table=match>>BASE_SHIFT;
		String noteId;
		SQLiteDatabase db;
		if(CLOUD_MANAGERDL_BASE>match) {
			db = mDatabaseHelper.getWritableDatabase();
		} else {
			db = mManagerDLandUL.getWritableDatabase();
		}
        int count;
        switch (match) {
        	case ACCOUNT:
            case CONTTENT:
            case CONTTENT_SUGARSYNC:
            case CONTTENT_BAIDU:
            case CLOUD_MANAGERDLUL_DL:
            case CLOUD_MANAGERDLUL_UL:
            count = db.delete(TABLE_NAMES[table], where, whereArgs);
            	break;
        	case ACCOUNT_ID:
            case CONTTENT_ID:
        	noteId = uri.getPathSegments().get(1);
        	count = db.delete(TABLE_NAMES[table], "_id=" + noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            	break;        
            case CONTTENT_SUGARSYNC_ID:	
            case CONTTENT_BAIDU_ID:
            case CLOUD_MANAGERDLUL_DL_ID:
            case CLOUD_MANAGERDLUL_UL_ID:
        	noteId = uri.getPathSegments().get(2);
        	count = db.delete(TABLE_NAMES[table], "_id=" + noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            	break;        
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}
	/**
	 * Accepts only collection URIs; id, thumb and open URIs throw. A null initialValues skips the
	 * insert and returns null with no notification.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri newUri = null;
		int match=findMatch(uri, "insert");
		int table=match>>BASE_SHIFT;
		SQLiteDatabase db;
		if(CLOUD_MANAGERDL_BASE>match) {
			db = mDatabaseHelper.getWritableDatabase();
		} else {
			db = mManagerDLandUL.getWritableDatabase();
		}
		if (initialValues != null) {
			// The insert runs on a copy of the caller's ContentValues.
			ContentValues values = new ContentValues(initialValues);
			switch(match){
				case ACCOUNT:
				case CONTTENT:
				case CONTTENT_SUGARSYNC:
				case CONTTENT_BAIDU:
				case CLOUD_MANAGERDLUL_DL:
				case CLOUD_MANAGERDLUL_UL:
					long rowId;
					rowId= db.insert(TABLE_NAMES[table], null, values);
					// SQLiteDatabase.insert returns -1 on failure, in which case null is returned
					// and nothing is notified. On success the id is appended: content/SugarSync
					// with row 12 gives content/SugarSync/12, which the matcher reads back as
					// CONTTENT_SUGARSYNC_ID.
					if (rowId > 0 ) {
						newUri = ContentUris.withAppendedId(uri, rowId);
					    getContext().getContentResolver().notifyChange(newUri, null);
			        } 
					break;
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
        return newUri;
	}
	
	/**
	 * No MIME type is reported for any URI.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}
}
