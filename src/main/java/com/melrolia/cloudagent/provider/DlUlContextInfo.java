/*
 * One entry of the cloud download or upload queue, kept in memory and mirrored to a row of the
 * ManagerCloudDownload or ManagerCloudUpload table through the content resolver. A factory chooses
 * the queue URI from the download flag. dbinsert creates the row and records its id. setdata fills
 * an entry from a cursor row, and dbupdateData and RemovedbData change or delete the matching row.
 * When no id is known yet, the update and remove methods find the row by source path, target path
 * and group. The status constants index StatuInfo, and updateStatus moves an entry to its final
 * state in memory only, so a later dbupdateData is needed to store it.
 */
package com.melrolia.cloudagent.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.melrolia.cloudagent.provider.CloudStoreInfo.ManagerDLandULColumns;
import com.melrolia.cloudagent.service.CloudStorageAccess;

public class DlUlContextInfo {
	/**
	 * Status codes 0 to 8 double as indexes into StatuInfo, so a new code must be appended there
	 * at the same position.
	 */
	public static final int DONE = 0;
	public static final int FAIL = 1;
	public static final int UPLOADING = 2;
	public static final int DOWNLOADING = 3;
	public static final int CANCEL = 4;
	public static final int WAITING = 5;
	public static final int CREATEFOLDER = 6;
	public static final int RESUME = 7;
	public static final int CREATEFOLDERDONE = 8;
	
	public static final String[] StatuInfo = new String [] {
		   "DONE",
		   "FAIL",
		   "UPLOADING",
		   "DOWNLOADING",
		   "CANCEL",
		   "WAITING",
		   "CREATEFOLDER",
		   "RESUME",
		   "CREATEFOLDERDONE"
		};
	
	private Context mContext = null;
	/**
	 * Starts as WAITING in both constructors; setStatus, setValue, setArraytoData and updateStatus
	 * change it.
	 */
	private int mStatus;
	public String mServerName;
	public String mSourcePath;
	public String mTargetPath;
	public String mMimeType;
	public String mLocalFilePath;
	public String mErrorMsg;
	public Uri mUri = null;
	/**
	 * Holds the time stamp from the constructor; it is part of the key that finds a row when
	 * mMyRecordId is 0.
	 */
	public String mGroup;
	public long mFinishDate;
	public long mOriSize;
	public long mDoingSize;
	/**
	 * Row id in the queue table; 0 means the entry is not yet linked to a row.
	 */
	public long mMyRecordId;
	public boolean mIsdownload;
	public String mAppid;
	
	private static final String TAG = "Cloud_Multidlul_db";
	private static final boolean DBG = true;
	
	public DlUlContextInfo(Context context) {
		this.mContext = context;
		this.mUri = null;
		this.mStatus = WAITING;
		this.mAppid = null;
		this.mGroup = null;
		mMyRecordId = 0;
		this.mFinishDate = 0;
		this.mOriSize = 0;
		this.mDoingSize = 0;
		
	}
	
	public DlUlContextInfo(Context context, String cloudServerName, Uri uri, String Appid, String timeStamp,boolean isdownload) {
		this.mServerName = cloudServerName;
		this.mUri = uri;
		this.mContext = context;
		this.mStatus = WAITING;
		this.mAppid = Appid;
		this.mGroup = timeStamp;
		mMyRecordId = 0;
		this.mFinishDate = 0;
		this.mOriSize = 0;
		this.mDoingSize = 0;
		this.mIsdownload = isdownload;
	}
	

	/**
	 * Values above CREATEFOLDERDONE are ignored without notice. The debug line passes a new,
	 * unthrown RuntimeException only so the log shows the caller's stack.
	 */
	public void setStatus(int s) {
		if(s<=CREATEFOLDERDONE) {
			if(DBG) {Log.e(TAG, "setStatus mSourcePath="+mSourcePath+" Status ori="+StatuInfo[mStatus]+" new="+StatuInfo[s]);}
			if(DBG) {Log.d(TAG, "===== Update Status "+StatuInfo[mStatus]+" to "+StatuInfo[s]+" =====", new RuntimeException());}
			mStatus = s;
		}
	}
	
	public int getStatus() {
		return mStatus;
	}

	public void setContextandUri(Context context, Uri uri) {
		this.mUri = uri;
		this.mContext = context;
	}

	/**
	 * Reads one queue row by column name; every value except the id goes through setValue, so a
	 * NULL column leaves the current field as it was. The status is read as an int and then turned
	 * back into text to fit setValue.
	 */
	public void setdata(Cursor cursor) {
		int iid = cursor.getColumnIndex(CloudStoreInfo.ID);
		int isource = cursor.getColumnIndex(ManagerDLandULColumns.SOURCEPATH);
		int itarget = cursor.getColumnIndex(ManagerDLandULColumns.TARGETPATH);
		int igroup = cursor.getColumnIndex(ManagerDLandULColumns.GROUP);
		int istatus = cursor.getColumnIndex(ManagerDLandULColumns.STATUS);
		int iappid = cursor.getColumnIndex(ManagerDLandULColumns.APPID);
		int imimetype = cursor.getColumnIndex(ManagerDLandULColumns.MIMETYPE);
		int ilocalPAth = cursor.getColumnIndex(ManagerDLandULColumns.LOCALFILEPATH);
		int iservername = cursor.getColumnIndex(ManagerDLandULColumns.CLOUDSERVERNAME);
		int ifinishDate = cursor.getColumnIndex(ManagerDLandULColumns.FINISHDATE);
		int iorisize = cursor.getColumnIndex(ManagerDLandULColumns.ORISIZE);
		int idoingsize = cursor.getColumnIndex(ManagerDLandULColumns.DOINGSIZE);
		
		int status = cursor.getInt(istatus);
		mMyRecordId = cursor.getLong(iid);
		setValue(ManagerDLandULColumns.SOURCEPATH, cursor.getString(isource));
		setValue(ManagerDLandULColumns.TARGETPATH, cursor.getString(itarget));
		setValue(ManagerDLandULColumns.STATUS, Integer.toString(status));
		setValue(ManagerDLandULColumns.MIMETYPE, cursor.getString(imimetype));
		setValue(ManagerDLandULColumns.LOCALFILEPATH, cursor.getString(ilocalPAth));
		setValue(ManagerDLandULColumns.FINISHDATE, cursor.getString(ifinishDate));
		setValue(ManagerDLandULColumns.ORISIZE, cursor.getString(iorisize));
		setValue(ManagerDLandULColumns.DOINGSIZE, cursor.getString(idoingsize));
		setValue(ManagerDLandULColumns.CLOUDSERVERNAME, cursor.getString(iservername));
		setValue(ManagerDLandULColumns.APPID, cursor.getString(iappid));
		setValue(ManagerDLandULColumns.GROUP, cursor.getString(igroup));
	}
	
	/**
	 * Tag names match case-insensitively and unknown tags are ignored. Number fields are parsed,
	 * so text that is not a number throws NumberFormatException; for example ("size", "2048") sets
	 * mDoingSize to 2048.
	 */
	public void setValue(String tagname, String Value) {
		if(Value != null ) {
			if(ManagerDLandULColumns.CLOUDSERVERNAME.equalsIgnoreCase(tagname)) {
				mServerName = Value;
			} else if(ManagerDLandULColumns.SOURCEPATH.equalsIgnoreCase(tagname)) {
				mSourcePath = Value;
			} else if(ManagerDLandULColumns.TARGETPATH.equalsIgnoreCase(tagname)) {
				mTargetPath = Value;
			} else if(ManagerDLandULColumns.STATUS.equalsIgnoreCase(tagname)) {
				mStatus = Integer.valueOf(Value).intValue();
			} else if(ManagerDLandULColumns.MIMETYPE.equalsIgnoreCase(tagname)) {
				mMimeType = Value;
			}  else if(ManagerDLandULColumns.LOCALFILEPATH.equalsIgnoreCase(tagname)) {
				mLocalFilePath = Value;
			} else if(ManagerDLandULColumns.ERRORMSG.equalsIgnoreCase(tagname)) {
				mErrorMsg = Value;
			} else if(ManagerDLandULColumns.GROUP.equalsIgnoreCase(tagname)) {
				mGroup = Value;
			} else if(ManagerDLandULColumns.APPID.equalsIgnoreCase(tagname)) {
				mAppid = Value;
			}else if(ManagerDLandULColumns.FINISHDATE.equalsIgnoreCase(tagname)) {
				mFinishDate = Long.parseLong(Value);
			} else if(ManagerDLandULColumns.ORISIZE.equalsIgnoreCase(tagname)) {
				mOriSize = Long.parseLong(Value);
			} else if(ManagerDLandULColumns.DOINGSIZE.equalsIgnoreCase(tagname)) {
				mDoingSize = Long.parseLong(Value);
			}
		}
	}
	
	/**
	 * Copies only non-empty strings and non-zero numbers, so an update never clears those columns;
	 * the status is always written, even when it is 0 (DONE).
	 */
	private void setData(ContentValues values) {
		if (null != mServerName && !mServerName.isEmpty()) {
            values.put(ManagerDLandULColumns.CLOUDSERVERNAME, mServerName);
        }
        if (null != mSourcePath && !mSourcePath.isEmpty()) {
            values.put(ManagerDLandULColumns.SOURCEPATH, mSourcePath);
        }
        if (null != mTargetPath && !mTargetPath.isEmpty()) {
            values.put(ManagerDLandULColumns.TARGETPATH, mTargetPath);
        }
        values.put(ManagerDLandULColumns.STATUS, mStatus);
        if (null != mMimeType && !mMimeType.isEmpty()) {
            values.put(ManagerDLandULColumns.MIMETYPE, mMimeType);
        }
        if (null != mLocalFilePath && !mLocalFilePath.isEmpty()) {
            values.put(ManagerDLandULColumns.LOCALFILEPATH, mLocalFilePath);
        }
        if (null != mErrorMsg && !mErrorMsg.isEmpty()) {
            values.put(ManagerDLandULColumns.ERRORMSG, mErrorMsg);
        }
        if (null != mGroup && !mGroup.isEmpty()) {
            values.put(ManagerDLandULColumns.GROUP, mGroup);
        }
        if (null != mAppid && !mAppid.isEmpty()) {
            values.put(ManagerDLandULColumns.APPID, mAppid);
        }
        if (0 != mFinishDate) {
            values.put(ManagerDLandULColumns.FINISHDATE, mFinishDate);
        }
        if (0 != mOriSize) {
            values.put(ManagerDLandULColumns.ORISIZE, mOriSize);
        }
        if (0 != mDoingSize) {
            values.put(ManagerDLandULColumns.DOINGSIZE, mDoingSize);
        }
	}
	
	
	public long dbinsert() {
		long myID = -1;
		Uri insertUri;
		if(mContext != null && mUri != null){
			ContentValues values = new ContentValues();
			setData(values);
			insertUri = mContext.getContentResolver().insert(mUri, values);
			if(DBG) {Log.d(TAG, "new URi="+insertUri);}	
			if (null == insertUri) { //failed
				myID = 0;
			} else { //succeed
				String Uri_id = insertUri.getPathSegments().get(2);
				if(DBG) {Log.d(TAG, "Insert URI="+insertUri+" URI ID:"+Uri_id);}
				mMyRecordId = Long.parseLong(Uri_id);
				myID=Long.parseLong(Uri_id);
				
			}
		}
		return myID;
	}
	/**
	 * Returns the record id, not the number of deleted rows; 0 means no matching row was found and
	 * nothing was deleted.
	 */
	public long RemovedbData() {
		if(DBG) {Log.d(TAG, "RemovedbData mMyRecordId="+mMyRecordId+" mStatus="+StatuInfo[mStatus]+" mTargetPath="+mTargetPath);}
		// Without an id, finds the row whose source path, target path and group all match, ordered
		// by group, and takes the first one's id.
		if(mMyRecordId == 0) {
			String orderBy = ManagerDLandULColumns.GROUP;
			String sel = "(" + ManagerDLandULColumns.SOURCEPATH + " =?) AND "
	                + "(" + ManagerDLandULColumns.TARGETPATH + "=?) AND "
	                + "(" + ManagerDLandULColumns.GROUP + "=?)";
			Cursor cursor = mContext.getContentResolver().query(mUri, CloudStoreInfo.DLUL_ListFile, sel ,new String[]{mSourcePath, mTargetPath, mGroup}, orderBy);
	        if(cursor.getCount()>0) {
	        	cursor.moveToFirst();
	        	mMyRecordId = cursor.getInt(cursor.getColumnIndex(CloudStoreInfo.ID));
			}
	        cursor.close();
		}
		// Deletes by _ID through a selection on the table URI rather than through a row URI.
		if(mMyRecordId != 0) {
			int noUpdated = mContext.getContentResolver().delete(mUri, "("+CloudStoreInfo.ID+" =?)", new String[]{Long.toString(mMyRecordId)});
			if(DBG) {Log.d(TAG, "RemovedbData mMyRecordId="+mMyRecordId+" Updated = "+noUpdated+" mStatus="+StatuInfo[mStatus]+" mDoingSize="+mDoingSize);}
		}	
		return mMyRecordId;
	}
	
	/**
	 * Finds the row in the same way as RemovedbData, then writes the fields that setData copies.
	 * Returns the record id, or 0 if no row matched, in which case nothing is written.
	 */
	public long dbupdateData() {
		ContentValues values = new ContentValues();
		if(DBG) {Log.d(TAG, "dbupdateData mMyRecordId="+mMyRecordId+" mStatus="+StatuInfo[mStatus]+" mTargetPath="+mTargetPath);}
		if(mMyRecordId == 0) {
			String orderBy = ManagerDLandULColumns.GROUP;
			String sel = "(" + ManagerDLandULColumns.SOURCEPATH + " =?) AND "
	                + "(" + ManagerDLandULColumns.TARGETPATH + "=?) AND "
	                + "(" + ManagerDLandULColumns.GROUP + "=?)";
			Cursor cursor = mContext.getContentResolver().query(mUri, CloudStoreInfo.DLUL_ListFile, sel ,new String[]{mSourcePath, mTargetPath, mGroup}, orderBy);
	        if(cursor.getCount()>0) {
	        	cursor.moveToFirst();
	        	mMyRecordId = cursor.getInt(cursor.getColumnIndex(CloudStoreInfo.ID));
			}
	        cursor.close();
		}
		if(mMyRecordId != 0) {
			setData(values);
			Uri Updateuri = ContentUris.withAppendedId(mUri, mMyRecordId);
			long noUpdated = mContext.getContentResolver().update(Updateuri, values, null, null);
			if(DBG) {Log.d(TAG, "dbupdate mMyRecordId="+mMyRecordId+" Updated = "+noUpdated+" mStatus="+StatuInfo[mStatus]+" mDoingSize="+mDoingSize);}
		}
			
		return mMyRecordId;
	}
	
	
	/**
	 * Maps a CloudStorageAccess server code to the server name stored in the table; any other code
	 * is logged and null is returned.
	 */
	public static DlUlContextInfo getdlulInfo(Context context, int iCloudServer ,String strAppid, boolean isDownload, String timeStamp){
		DlUlContextInfo data = null;
		switch(iCloudServer){
		case CloudStorageAccess.SugarSync:
			data = getdlulInfo( context, strAppid, "SugarSync", isDownload,timeStamp);
			break;
		case CloudStorageAccess.Baidu:
			data = getdlulInfo( context, strAppid, "Baidu", isDownload,timeStamp);
			break;
		default:
			Log.e(TAG,"Error download Item"); 
			break;
		}
		return data;
		
	}
	
    /**
     * A download entry goes to the ManagerCloudDownload URI and an upload entry to the upload URI;
     * the new entry has no row yet until dbinsert is called.
     */
    public static DlUlContextInfo getdlulInfo(Context context, String appid , String server, boolean isDownload, String timeStamp) {
    	Uri uri = isDownload?ManagerDLandULColumns.ManagerDL_URI:ManagerDLandULColumns.ManagerUL_URI;
    	return new DlUlContextInfo(context, server, uri,appid,timeStamp,isDownload);
	}
    
    /**
     * Packs 13 values in a fixed order that setArraytoData reads back by index. Context, URI and
     * download flag are not included, so they must be set again after unpacking.
     */
    public String[] datatoArray() {
    	String dldata[] = {mServerName, mSourcePath, mTargetPath, Integer.toString(mStatus), mMimeType, mLocalFilePath, mErrorMsg, mAppid, mGroup, Long.toString(mFinishDate), Long.toString(mOriSize), Long.toString(mDoingSize), Long.toString(mMyRecordId)};
    	return dldata;
    }
    
    /**
     * Needs at least 13 elements, with numbers at indexes 3 and 9 to 12; for example index 3 "5"
     * restores WAITING. A null array changes nothing and returns false.
     */
    public boolean setArraytoData(String[] data) {
    	if(data != null) {
    		mServerName     = data[0];
    		mSourcePath     = data[1];
    		mTargetPath     = data[2];
    		mStatus         = Integer.parseInt(data[3]);
    		mMimeType       = data[4];
    		mLocalFilePath  = data[5];
    		mErrorMsg       = data[6];
    		mAppid          = data[7];
    		mGroup          = data[8];
    		mFinishDate     = Long.parseLong(data[9]);
    		mOriSize        = Long.parseLong(data[10]);
    		mDoingSize      = Long.parseLong(data[11]);
    		mMyRecordId     = Long.parseLong(data[12]);
    		return true;
    	} else {
    		return false;
    	}
    
    	
    }
    
    /**
     * Entries are equal only when their record ids match, so any two entries that were never
     * stored (both id 0) compare equal.
     */
    public boolean dataCompare(DlUlContextInfo data){
    	boolean result = mMyRecordId == data.mMyRecordId;
    	if(DBG) {Log.i(TAG, "dataCompare = "+result+" data.mMyRecordId="+mMyRecordId+" mSourcePath="+mSourcePath);}
    	return result;
    }
    
    /**
     * Stamps the finish time with the current time in milliseconds. DONE becomes CREATEFOLDERDONE
     * when the entry was creating a folder; any other code sets FAIL and keeps the code as text in
     * mErrorMsg, for example 3 gives mErrorMsg "3". Nothing is written to the database here.
     */
    public void updateStatus(int status) {
    	mFinishDate = System.currentTimeMillis();
    	if(status == DlUlContextInfo.DONE) {
    		if(mStatus == DlUlContextInfo.CREATEFOLDER) {
    			mStatus = DlUlContextInfo.CREATEFOLDERDONE;
    		} else {
    			mStatus = DlUlContextInfo.DONE;
    		}
    		
    	} else {
    		mStatus = DlUlContextInfo.FAIL;
    		this.setValue(ManagerDLandULColumns.ERRORMSG, Integer.toString(status));
    	}
    	if(DBG) {Log.i(TAG, "Update new Status = "+StatuInfo[mStatus]+" mMyRecordId="+mMyRecordId+" mTargetPath="+mTargetPath);}
    	
    }
    
}
