/*
 * Column names, content URIs, sort orders and column projections shared by code that reads and
 * writes this provider's tables: one account table, per-server content tables and separate
 * download and upload queue tables. Each URI is built from the same AUTHORITY, so the account,
 * content and queue URIs all sit under one provider. The projection arrays list names from the
 * nested column interfaces; the order of a projection fixes the column order in the cursor it
 * returns. Sort order strings reuse the same column names, so renaming a column constant means
 * changing the matching literal there as well.
 */
package com.melrolia.cloudagent.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds only constants; the package-private constructor keeps code outside this package from
 * creating it.
 */
public class CloudStoreInfo {
	public static final String ID = BaseColumns._ID;
	public static final String AUTHORITY = "com.melrolia.cloudagent.provider.cloudagent";
	public static final int DATABASE_VERSION = 1;
	private static final String TAG = "CloudStoreInfo";
	
	
	/**
	 * Builds "Folder_File_Type,DisplayName", which sorts content rows by the FOLDER_FILE_TYPE
	 * value first and then by DISPLAYNAME; both parts must stay equal to those constants.
	 */
	public static final String DEFAULT_SORT_ORDER = "Folder_File_Type,"+"DisplayName";
	public static final String DEFAULT_ACCOUNT_SORT_ORDER = "DisplayName";
	/**
	 * Builds "GroupItem,Status", which sorts queue rows by ManagerDLandULColumns.GROUP and then by
	 * STATUS.
	 */
	public static final String DEFAULT_ULDL_SORT_ORDER = "GroupItem,"+"Status";
	
	
	/**
	 * Columns returned for account rows; the cursor keeps this order, so code reading by position
	 * depends on it.
	 */
	public static final String[] Account_Projection = new String[] {
           ID,
           AccountInfoColumns.DISPLAY_NAME,
           AccountInfoColumns.USERNAME,
           AccountInfoColumns.PASSWORD,
           AccountInfoColumns.CLOUDSERVERNAME,
           AccountInfoColumns.REFRESHTOKEN,
           AccountInfoColumns.ACCESSTOKEN
      };
	
	CloudStoreInfo() {}
	
	 /**
	  * Fields of an interface are implicitly public, static and final, so these names can be read
	  * from anywhere even without the modifier.
	  */
	 public interface AccountInfoColumns {
	    static final String TABLE_NAME = "CloudStorageAccount";
	    static final String DISPLAY_NAME = "DisplayName";
	    static final String USERNAME = "UserName";
	    static final String PASSWORD = "Password";  
	    static final String CLOUDSERVERNAME = "CloudServerName";
	    static final String REFRESHTOKEN = "Refreshtoken";
	    static final String ACCESSTOKEN = "Accesstoken";

	    public static final Uri ACCOUNT_URI = Uri.parse(
	            "content://" + AUTHORITY + "/account");
	}
	 
	/**
	 * Full column set for a content row in either per-server table, since both tables share the
	 * AccountContextInfoColumns names.
	 */
	public static final String[] Account_Context_Projection = new String[] {
           ID,
           AccountContextInfoColumns.CLOUDSERVER,
           AccountContextInfoColumns.ACCOUNT_ID,
           AccountContextInfoColumns.FULLPATH,
           AccountContextInfoColumns.FOLDER_FILE_TYPE,
           AccountContextInfoColumns.PARENTS_ID,
           AccountContextInfoColumns.DISPLAYNAME,
           AccountContextInfoColumns.DSID,
           AccountContextInfoColumns.TIMECREARTED,
           AccountContextInfoColumns.COLLECTIONS,
           AccountContextInfoColumns.FILES,
           AccountContextInfoColumns.CONTENTS,
           AccountContextInfoColumns.SHARING_ENABLE,
           AccountContextInfoColumns.REF,
           AccountContextInfoColumns.SIZE,
           AccountContextInfoColumns.LASTMODIFIED,
           AccountContextInfoColumns.MEDIATYPE,
           AccountContextInfoColumns.PRESENTONSERVER,
           AccountContextInfoColumns.FILEDATA,
           AccountContextInfoColumns.LOCALFILEPATH,
           AccountContextInfoColumns.THUMBNAILFILEPATH
      };
	
	/**
	 * Narrow projection holding just the row id, server and the two local paths.
	 */
	public static final String[] Account_Context_TmpFile = new String[] {
		ID,
        AccountContextInfoColumns.CLOUDSERVER,
        AccountContextInfoColumns.LOCALFILEPATH,
        AccountContextInfoColumns.THUMBNAILFILEPATH
	};
	
	public static final String[] Account_Context_IsFolder = new String[] {
        ID,
        AccountContextInfoColumns.FULLPATH,
        AccountContextInfoColumns.FOLDER_FILE_TYPE,
        AccountContextInfoColumns.DISPLAYNAME
	};
	
	public static final String[] Account_Context_listFile = new String[] {
        ID,
        AccountContextInfoColumns.FULLPATH
	};
	
	/**
	 * Projection that DlUlContextInfo passes when it looks up a queue row by source path, target
	 * path and group; DlUlContextInfo.setdata finds columns by name, so their order here does not
	 * matter to it.
	 */
	public static final String[] DLUL_ListFile = new String[] {
        ID,
        ManagerDLandULColumns.CLOUDSERVERNAME,
        ManagerDLandULColumns.SOURCEPATH,
        ManagerDLandULColumns.TARGETPATH,
        ManagerDLandULColumns.SERVERFILEDATALINK,
        ManagerDLandULColumns.STATUS,
        ManagerDLandULColumns.MIMETYPE,
        ManagerDLandULColumns.LOCALFILEPATH,
        ManagerDLandULColumns.ERRORMSG,
        ManagerDLandULColumns.APPID,
        ManagerDLandULColumns.FINISHDATE,
        ManagerDLandULColumns.ORISIZE,
        ManagerDLandULColumns.DOINGSIZE,
        ManagerDLandULColumns.GROUP
	};
	
	public static final String[] Account_Context_DLUL_Projection = new String[] {
	    ID,
	    AccountContextInfoColumns.CLOUDSERVER,
	    AccountContextInfoColumns.FULLPATH,
        AccountContextInfoColumns.DISPLAYNAME,
        AccountContextInfoColumns.FOLDER_FILE_TYPE,
        AccountContextInfoColumns.MEDIATYPE,
        AccountContextInfoColumns.FILEDATA,
        AccountContextInfoColumns.LOCALFILEPATH
	};
	
	/**
	 * Download and upload queues use separate tables and URIs but share every column name below.
	 */
	public interface ManagerDLandULColumns {
	    static final String TABLE_NAME_DL = "ManagerCloudDownload";
	    static final String TABLE_NAME_UL = "ManagerCloudUpload";
	    static final String CLOUDSERVERNAME = "CloudServerName";   //"SugarSync" "Baidu"
	    static final String SOURCEPATH = "Source_Path";
	    static final String TARGETPATH = "Target_Path";
	    static final String STATUS = "Status";
	    static final String SERVERFILEDATALINK = "server_file_link";
	    static final String MIMETYPE = "MimeType";
	    static final String LOCALFILEPATH = "localfilepath";
	    static final String ERRORMSG = "errorMsg";
	    static final String FINISHDATE = "date_time";
	    static final String APPID = "Appid";
	    static final String ORISIZE = "source_size";
	    static final String DOINGSIZE = "size";
	    /**
	     * Groups queue rows; DlUlContextInfo fills it from the time stamp given when an entry is
	     * created.
	     */
	    static final String GROUP = "GroupItem";

	    /**
	     * Path segments are "content" and "managerdl", so a row URI returned by insert has its id
	     * as segment 2, which DlUlContextInfo.dbinsert relies on.
	     */
	    public static final Uri ManagerDL_URI = Uri.parse(
	            "content://" + AUTHORITY + "/content" + "/" + "managerdl");
	    public static final Uri ManagerUL_URI = Uri.parse(
	            "content://" + AUTHORITY + "/content" + "/" + "managerul");
	}
	
	public static interface AccountContextInfoColumns {
	    static final String TABLE_NAME_SUGARSYNC = "CloudStorageContext_SugarSync";
	    static final String TABLE_NAME_BAIDU = "CloudStorageContext_Baidu";
	    static final String ACCOUNT_ID = "Account_id";
	    static final String CLOUDSERVER = "CloudServer";   //"SugarSync" "Baidu"
	    static final String FOLDER_FILE_TYPE = "Folder_File_Type";
	    static final String FULLPATH = "fullPath";
	    static final String PARENTS_ID = "Parents_id";
	    static final String DISPLAYNAME = "DisplayName";
	    static final String DSID = "dsid";
	    static final String TIMECREARTED = "TimeCreated";
	    static final String COLLECTIONS = "Collections";
	    static final String FILES = "Files";
	    static final String CONTENTS = "Contents";
	    static final String SHARING_ENABLE = "Sharing_Enabled";
	    static final String REF = "Ref";
	    static final String SIZE = "Size";
	    static final String LASTMODIFIED = "LastModified";
	    static final String MEDIATYPE = "MediaType";
	    static final String PRESENTONSERVER = "PresentOnServer";
	    static final String FILEDATA = "FileData";
	    /**
	     * Same string as ManagerDLandULColumns.LOCALFILEPATH, so the same column name is used in
	     * content and queue tables.
	     */
	    static final String LOCALFILEPATH = "localfilepath";
	    static final String THUMBNAILFILEPATH = "thumbnailfilepath";
	    /**
	     * String forms of SUGARSYNC_CONTENT_URI and BAIDU_CONTENT_URI; each must keep the same
	     * text as the Uri built below.
	     */
	    static final String SUGARSYNC_CONTENT = "content://" + AUTHORITY + "/content" + "/" + "SugarSync";
	    static final String BAIDU_CONTENT = "content://" + AUTHORITY + "/content" + "/" + "Baidu";

	    public static final Uri CONTENT_URI = Uri.parse(
	            "content://" + AUTHORITY + "/content");
	    public static final Uri SUGARSYNC_CONTENT_URI = Uri.parse(
	    		"content://" + AUTHORITY + "/content" + "/" + "SugarSync");
	    public static final Uri BAIDU_CONTENT_URI = Uri.parse(
	    		"content://" + AUTHORITY + "/content" + "/" + "Baidu");
	}
	
	
}
