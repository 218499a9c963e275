/*
 * Stores one row of a per-cloud-server account-context table (a folder, a file or a user-info
 * entry) and writes that row through the ContentResolver. Each constructor calls init, which picks
 * the table URI from the server name. Fields are then filled by setValue from tag/value pairs or
 * by the setters. setData copies the fields into ContentValues for dbinsert and the two update
 * methods. writeUserinfo first tries to update a row matched by display name and inserts a new row
 * only when none matched.
 */
package com.melrolia.cloudagent.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melrolia.cloudagent.service.util.StringProcess;

import java.util.HashSet;

public class CloudAccountContextInfo {
	private static final boolean DBG = false;
	private static final String TAG = "Cloud_DB";

	public static final int FOLDER_TYPE_FOLDER = 1 ;
	public static final int FOLDER_TYPE_FILE = 2 ;
	public static final int FOLDER_TYPE_USERINFO = 3 ;
    /*
	 * default data
	 */
	public int mId = 0;
	public String mCloudServer = "";
	public int mAccountID = 0;
	public String mFullPath="";
	/**
	 * Unless setFolderType is called, this default is none of the three FOLDER_TYPE constants
	 * above.
	 */
	public int mFolderType=153;
	public int mParentsId = 0;
	/*
	 * String
	 */
	public String mDisplayName = "";
	public String mDsid = "";
	public String mTimeCreated = "";
	public String mCollections = "";
	public String mFiles = "";
	public String mContents = "";
	/*
	 * Int
	 */
	public int mShareEnable = 0;
	/*
	 * String
	 */
	public String mRef = "";
	/*
	 * long
	 */
	public long mSize = 0;
	/*
	 * string
	 */
	public String mLastModified = "";
	public String mMimeType = "";
	public String mPresentOnServer = "";
	public String mFileData = "";
	public String mLocalFilePAth = ""; 
	public String mThumbnailFilePath = ""; 
	
	private Context mContext = null;
	private Uri	mUri = null;
	/**
	 * writeUserinfo stores names in UserInfoFolder as folder rows and names in UserInfoinfo as
	 * user-info rows, and it rejects every other name.
	 */
	HashSet<String> UserInfoFolder = new HashSet<String>();
	HashSet<String> UserInfoinfo = new HashSet<String>();
	StringProcess mStringProcess = null;

	/*
	 * Construction
	 */
	public CloudAccountContextInfo(Context mContext,String CloundServer){
		// This constructor resolves the account id by looking up the server name in the account
		// table, which needs mContext to be set by init first.
		init( mContext, CloundServer);
		setAccountID();
	}
	
	public CloudAccountContextInfo(Context mContext,String CloundServer,int AccountID){
		init( mContext, CloundServer);
		this.mAccountID = AccountID;
	}

	public CloudAccountContextInfo(Context mContext,String CloundServer,int AccountID,int ParentsId){
		init( mContext, CloundServer);
		this.mAccountID = AccountID;
		// The parent id must be assigned after init, because init resets it to 0.
		this.mParentsId = ParentsId;
	}
	
	/**
	 * Tag names match case-insensitively, and unknown tags are silently ignored. Sharing_Enabled
	 * and Size are parsed as numbers, so non-numeric text throws NumberFormatException.
	 * LastModified is normalised here and passed through updateTime again in setData.
	 */
	public void setValue( String tagname,String tagvalue ){
		if ( "DisplayName".equalsIgnoreCase(tagname)){
			this.mDisplayName = tagvalue;
		}else if ( "dsid".equalsIgnoreCase(tagname)){
			this.mDsid = tagvalue;
		}else if ( "TimeCreated".equalsIgnoreCase(tagname)){
			this.mTimeCreated = tagvalue;
		}else if ( "Collections".equalsIgnoreCase(tagname)){
			this.mCollections = tagvalue;
		}else if ( "Files".equalsIgnoreCase(tagname)){
			this.mFiles = tagvalue;
		}else if ( "Contents".equalsIgnoreCase(tagname)){
			this.mContents = tagvalue;
		}else if ( "Sharing_Enabled".equalsIgnoreCase(tagname)){
			this.mShareEnable = Integer.parseInt(tagvalue);
		}else if ( "Ref".equalsIgnoreCase(tagname)){
			this.mRef = tagvalue;
		}else if ( "Size".equalsIgnoreCase(tagname)){
			this.mSize = Long.parseLong(tagvalue);
		}else if ( "LastModified".equalsIgnoreCase(tagname)){
			this.mLastModified = StringProcess.updateTime(tagvalue);
		}else if ( "MediaType".equalsIgnoreCase(tagname)){
			this.mMimeType = tagvalue;
		}else if ( "PresentOnServer".equalsIgnoreCase(tagname)){
			this.mPresentOnServer = tagvalue;
		}else if ( "FileData".equalsIgnoreCase(tagname)){
			this.mFileData = tagvalue;
		}
	}
	
	/**
	 * The server name is compared case-sensitively. For any name other than the two matched here,
	 * mUri stays null.
	 */
	private void init(Context mContext,String CloundServer){
		this.mContext = mContext;
		this.mCloudServer = CloundServer;
		this.mParentsId = 0;
		if ( this.mCloudServer.equals("SugarSync") ) {
			mUri = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;
		}else if (this.mCloudServer.equals("Baidu") ){
			mUri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;
		}
		mStringProcess = new StringProcess( mContext,mCloudServer);
		UserInfoFolder.add("magicBriefcase");
		UserInfoinfo.add("username");
		UserInfoinfo.add("nickname");
		UserInfoinfo.add("limit");
		UserInfoinfo.add("usage");
	}

    /**
     * Uses the _id of the first row whose fullPath equals the argument as the parent id. If no row
     * matches, mParentsId keeps its previous value.
     */
    public void setmParentsId (String fullpath){
    	Cursor cursor = mContext.getContentResolver().query(
    			this.mUri,
    			CloudStoreInfo.Account_Context_Projection,
    			"fullPath =?",
    			new String[]{ fullpath },
    			null);
    	if (cursor.getCount() > 0){
    		cursor.moveToFirst();
    		this.mParentsId = cursor.getInt(cursor.getColumnIndex("_id"));
    	}
    	cursor.close();
    }
    
	/**
	 * If no account row has this server name, mAccountID is left unchanged, which is 0 after
	 * construction.
	 */
	private void setAccountID(){
		Uri muri = CloudStoreInfo.AccountInfoColumns.ACCOUNT_URI;
		Cursor cursor = mContext.getContentResolver().query(muri, CloudStoreInfo.Account_Projection, 
														"CloudServerName =?", 
														new String[]{ this.mCloudServer },
														null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			this.mAccountID = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
	}

	public void setAccountID(int Accountid){
		this.mAccountID = Accountid;
	}
	
	public void setParentsId(int parentid){
		this.mParentsId = parentid;
	}
	
	public void setFolderType(int type){
		this.mFolderType = type;
	}
	
	public void setFullPath(String path){
		this.mFullPath = path;
	}
	
	/**
	 * Returns 0 without touching the database when the name is in neither set. For example,
	 * "limit" gives type 3 (FOLDER_TYPE_USERINFO). Only Contents is rewritten when a row named
	 * "limit" exists, and that row's _id is returned. Otherwise a full row is inserted.
	 */
	public long  writeUserinfo(String display,String content){
		if (UserInfoFolder.contains(display)){
			setFolderType(CloudAccountContextInfo.FOLDER_TYPE_FOLDER);
		}else{
			if (UserInfoinfo.contains(display)){
				setFolderType(CloudAccountContextInfo.FOLDER_TYPE_USERINFO);
			}else{
				return 0;
			}
		}
		mDisplayName = display;
		mContents = content;
		long rowid = dbupdateUserInfo( display,content);
		if (rowid == 0){
			// The account id is looked up again only when it is not already positive, so an
			// explicitly supplied id is kept.
			if (mAccountID<=0) setAccountID();
			rowid = dbinsert();
		}
		return rowid;
	}
	/**
	 * Empty strings are skipped so that an update does not blank columns that already hold data.
	 * Account_id, Folder_File_Type, Parents_id, Sharing_Enabled and Size are always written, so an
	 * unset Size of 0 overwrites a stored size.
	 */
	private void setData(ContentValues mValues ){
		if( ! this.mCloudServer.isEmpty() ) mValues.put("CloudServer", this.mCloudServer);
		mValues.put("Account_id", this.mAccountID);
		mValues.put("Folder_File_Type", this.mFolderType);
		if( ! this.mFullPath.isEmpty() ) mValues.put("fullPath", this.mFullPath);
		mValues.put("Parents_id", this.mParentsId);		
		/*
		 * String
		 */
		if( ! this.mDisplayName.isEmpty() ) mValues.put("DisplayName", this.mDisplayName);
		if( ! this.mDsid.isEmpty() ) mValues.put("dsid", this.mDsid);
		if( ! this.mTimeCreated.isEmpty() ) mValues.put("TimeCreated", this.mTimeCreated);
		if( ! this.mCollections.isEmpty() ) mValues.put("Collections", this.mCollections);
		if( ! this.mFiles.isEmpty() ) mValues.put("Files", this.mFiles);
		if( ! this.mContents.isEmpty() ) mValues.put("Contents", this.mContents);
		/*
		 * int 
		 */
		mValues.put("Sharing_Enabled",this.mShareEnable);
		/*
		 * String
		 */
		if( ! this.mRef.isEmpty() ) mValues.put("Ref", this.mRef);
		/*
		 * long
		 */
		mValues.put("Size",this.mSize);
		/*
		 * string
		 */
		if( ! this.mLastModified.isEmpty() ) mValues.put("LastModified", StringProcess.updateTime(this.mLastModified) );
		// MediaType is written only when some type was already set. If the display name maps to a
		// specific type rather than the generic octet-stream type, that type replaces the field
		// itself as well as the written value.
		if( ! this.mMimeType.isEmpty() ) {
			if( ! this.mDisplayName.isEmpty() ){
				String MimeType = mStringProcess.findMIMETypeFromFilename( this.mDisplayName);
				if ( ! MimeType.equals("application/octet-stream")){
					this.mMimeType = MimeType;
				}
			}
			mValues.put("MediaType", this.mMimeType);
		}
		if( ! this.mPresentOnServer.isEmpty() ) mValues.put("PresentOnServer", this.mPresentOnServer);
		if( ! this.mFileData.isEmpty() ) mValues.put("FileData", this.mFileData);
		
		if( ! this.mLocalFilePAth.isEmpty() ) mValues.put("localfilepath", this.mLocalFilePAth);
		if( ! this.mThumbnailFilePath.isEmpty() ) mValues.put("thumbnailfilepath", this.mThumbnailFilePath);		
	}
	/**
	 * Returns -1 when there is no context or URI, 0 when the provider returns no URI, and
	 * otherwise the parsed row id.
	 */
	public long dbinsert(){
		long lId = 0;
		if ( mContext == null || mUri == null) return -1;
		ContentValues mValues = new ContentValues();
		setData( mValues );
		
		Uri resultUri = mContext.getContentResolver().insert(mUri, mValues);
		if (resultUri == null) {
			lId = 0;
		}else{
			// The row id is taken as the third path segment. For example, a path /a/b/42 gives
			// segments [a, b, 42], and get(2) yields 42. A URI with fewer segments throws.
			String strRowID = resultUri.getPathSegments().get(2);
			lId = Long.parseLong(strRowID);
		}
		return lId;
	}
	/**
	 * Matches on DisplayName alone, not on account, and changes only the Contents column of the
	 * first match. Returns 0 when nothing matches.
	 */
	private long dbupdateUserInfo(String display,String content){
		int rowid = 0;
		ContentValues mValues = new ContentValues();
		
		Cursor cursor = mContext.getContentResolver().query(
				this.mUri,
				CloudStoreInfo.Account_Context_Projection,
				"(DisplayName =?)",
				new String[]{ display },
				null);
		if (cursor.getCount() > 0){
			cursor.moveToFirst();
			mValues.put( "Contents", content );
			rowid = cursor.getInt(cursor.getColumnIndex("_id"));
			Uri updateUri = ContentUris.withAppendedId(this.mUri, rowid);
			mContext.getContentResolver().update(updateUri, mValues, null, null);
		}
		cursor.close();
		return rowid;		
	}
	/**
	 * Requires both Ref and fullPath to equal the current field values, and updates only the first
	 * matching row with every non-empty field. Returns 0 when no row matches.
	 */
	public long dbupdateData(){
		int rowid = 0;
		ContentValues mValues = new ContentValues();
		Cursor cursor = mContext.getContentResolver().query(
				this.mUri,
				CloudStoreInfo.Account_Context_Projection,
				"(Ref =?) AND (fullPath=?)",
				new String[]{ this.mRef ,this.mFullPath},
				null);
		if (cursor.getCount() > 0){
			cursor.moveToFirst();
			setData(mValues);
			rowid = cursor.getInt(cursor.getColumnIndex("_id"));
			Uri updateUri = ContentUris.withAppendedId(this.mUri, rowid);
			mContext.getContentResolver().update(updateUri, mValues, null, null);
		}
		cursor.close();
		return rowid;
	}

	/**
	 * Matches on fullPath alone. Unlike dbupdateData, it returns -1 rather than 0 when no row
	 * matches, so callers can tell "not found" from any real id.
	 */
	public long Baidu_dbupdateData(){
		int rowid = -1;
		ContentValues mValues = new ContentValues();
		Cursor cursor = mContext.getContentResolver().query(
				this.mUri,
				CloudStoreInfo.Account_Context_Projection,
				"(fullPath=?)",
				new String[]{ this.mFullPath},
				null);
		if (cursor.getCount() > 0){
			cursor.moveToFirst();
			setData(mValues);
			rowid = cursor.getInt(cursor.getColumnIndex("_id"));
			Uri updateUri = ContentUris.withAppendedId(this.mUri, rowid);
			mContext.getContentResolver().update(updateUri, mValues, null, null);
		}
		cursor.close();
		return rowid;
	}
}
