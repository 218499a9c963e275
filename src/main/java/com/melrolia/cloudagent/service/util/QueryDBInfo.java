/*
 * Reads and writes cloud-agent tables through the ContentResolver. These are the account table,
 * keyed by CloudServerName; a per-server account-context table of files and folders, matched by
 * fullPath or Parents_id; and the upload and download manager tables. Each lookup uses only the
 * first matching row and closes its cursor before returning. A missing row shows up as default
 * values, as null, or as an exception, depending on the method. Account removal reads thumbnail
 * paths from the context table and deletes those files before the rows themselves are cleared.
 */
package com.melrolia.cloudagent.service.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.melrolia.cloudagent.provider.CloudAccountContextInfo;
import com.melrolia.cloudagent.provider.CloudStoreInfo;
import com.melrolia.cloudagent.service.baidu.util.BaiduAccess;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class QueryDBInfo {

    private static final String TAG = "Cloud_DBQuery";
    private static final boolean DBG = true;


    /**
     * Credentials of one account row. When no row matches, name and password stay null and
     * accountID stays 0.
     */
    public class accountLoginInfo{
        public String name;
        public String password ;
        public long accountID;
    }

    /**
     * Result of a fullPath lookup. id 0 together with foldertype -1 means no row matched.
     */
    public class FolderQuery {
        public long id = 0;
        public int foldertype =-1;

        /**
         * Restores the not-found values so one instance can be reused.
         */
        public void init(){
            id=0;
            foldertype=-1;
        }
        
    }
    
    
    /**
     * Snapshot of one file or folder row. getfilelink fills every field; queryFolderInfo fills
     * only id, type, ref, name and path.
     */
    public class DownloadInfo {
        public long mRecoid;
        public long mSize;
        public String mDisplayName;
        public String mFileData;
        public String mRef;
        public String mContentslink;
        public String mMIMEType;
        public int mfoldertype;
        public long mpid;
        public boolean mPresentOnServer;
        public String mLocalFilePath;
        public String mThumbNailPath;
        
        public DownloadInfo() {
            mDisplayName = null;
            mFileData = null;
            mRef = null;
            mContentslink = null;
            mMIMEType = null;
            mLocalFilePath = null;
            mThumbNailPath = null;
        }
        
        public String toString(){
          return " mRecoid="+mRecoid+ " Name="+mDisplayName+ " mfoldertype="+mfoldertype+" mPresentOnServer"+mPresentOnServer;
        }
    }

     
      /**
       * Returns only the folder type, or -1 when Folderpath has no row.
       */
      public int isFolderonCloud(Context context, Uri uri, String Folderpath) {
          return isFolderonCloud(context, uri, Folderpath, 0).foldertype;
          
      
      }
      
      
      /*
       *  get  folder type
       */
      public  FolderQuery  isFolderonCloud(Context context, Uri uri, String Folderpath,long reportRecordID) {  //is folder exist
          FolderQuery folder=new FolderQuery();
          // Rows come back ordered by Folder_File_Type. If one path matched several rows, the one
          // with the lowest type value would be the one read.
          Cursor cursor = context.getContentResolver().query(
                  uri,
                  CloudStoreInfo.Account_Context_IsFolder,
                  "(fullPath =?)",
                  new String[] { Folderpath }, "Folder_File_Type");
          if (DBG) {
              Log.d(TAG, "Get isFolderonCloud counter = " + cursor.getCount());
          }
          if (cursor.getCount() > 0) {
              cursor.moveToFirst();
              folder.foldertype = cursor.getInt(cursor
                      .getColumnIndex("Folder_File_Type"));
              folder.id  = cursor.getLong(cursor
                      .getColumnIndex("_id")); 
              if (DBG) {
                  Log.d(TAG, "isFolderonCloud =" + folder.foldertype + " Folderpath=" + Folderpath);
              }
          }
          cursor.close();
          return folder;
      }
      
      
      /**
       * Reads the first account row whose CloudServerName equals Servername. Password can be null
       * even for a matching row, because updateAccoundInfointoDB clears it whenever tokens are
       * updated.
       */
      public accountLoginInfo getDBUsernamePasswordToken(Context context, String Servername)
      {
    	  Uri uri =  CloudStoreInfo.AccountInfoColumns.ACCOUNT_URI;
    	  accountLoginInfo accountinfo=new accountLoginInfo();
   	      Cursor cursor = context.getContentResolver().query(uri,
    	    	     CloudStoreInfo.Account_Projection,
    	    	     "(CloudServerName =?)",
    	    	     new String [] {Servername },null);
   	      
   	      Log.d(TAG, "Get getDBRefreshTokenToken counter = " +  cursor.getCount() );
   	      if(cursor.getCount() > 0){
   	   	      cursor.moveToFirst();
   	          accountinfo.name= cursor.getString(cursor.getColumnIndex("UserName"));
   	          accountinfo.password = cursor.getString(cursor.getColumnIndex("Password"));
   	          accountinfo.accountID = cursor.getLong(cursor.getColumnIndex("_id"));
   	          Log.d(TAG, "accountID=" +accountinfo.accountID +" username="+ accountinfo.name);
   	      }
   	      cursor.close();
   	      return accountinfo;
     	  
     }
      
      
      /**
       * When no account row matches, this returns null instead of throwing, unlike
       * getDBRefreshTokenToken.
       */
      public static String  getDBAccessTokenToken(Context context, String Servername)  throws RuntimeException{
    	  Uri uri = CloudStoreInfo.AccountInfoColumns.ACCOUNT_URI;
    	  String lAccessToken = null;
   	      Cursor cursor = context.getContentResolver().query(uri,
    	    	     CloudStoreInfo.Account_Projection,
    	    	     "(CloudServerName =?)",
    	    	     new String [] {Servername },null);
   	      
   	      Log.d(TAG, "Get getDBRefreshTokenToken counter = " +  cursor.getCount() );
   	      if(cursor.getCount() > 0){
   	   	      cursor.moveToFirst();
   	          lAccessToken = cursor.getString(cursor.getColumnIndex("Accesstoken"));
   	          long accountID = cursor.getLong(cursor.getColumnIndex("_id"));
   	          Log.d(TAG, "accountID=" +accountID);
   	      }
   	      cursor.close();
   	      return lAccessToken;
     }

      
      /**
       * A missing account row ends in RuntimeException("No Account Login."). A matching row whose
       * Refreshtoken column is null still returns null.
       */
      public static String  getDBRefreshTokenToken(Context context, String Servername) throws RuntimeException{
     	  Uri uri = CloudStoreInfo.AccountInfoColumns.ACCOUNT_URI;
     	  String lrefreshToken = null;
    	  Cursor cursor = context.getContentResolver().query(uri,
     	    	     CloudStoreInfo.Account_Projection,
     	    	     "(CloudServerName =?)",
     	    	     new String [] {Servername },null);
    	      
    	      Log.d(TAG, "Get getDBRefreshTokenToken counter = " +  cursor.getCount() );
    	      if(cursor.getCount() > 0){
    	   	      cursor.moveToFirst();
    	          lrefreshToken = cursor.getString(cursor.getColumnIndex("Refreshtoken"));
    	          long accountID = cursor.getLong(cursor.getColumnIndex("_id"));
    	          Log.d(TAG, "accountID=" +accountID);
    	   	      // The cursor must be closed here because this path returns early; the close
    	   	      // below is reached only when there is no row.
    	   	      cursor.close();
    	   	      return lrefreshToken;
    	      }
    	      
    	      cursor.close();
    	      throw new RuntimeException("No Account Login.");
      }
      
      
      
      /**
       * Inserts a new account row without looking for an existing one. The server name is stored
       * as both DisplayName and CloudServerName, and later lookups and deletes match on
       * CloudServerName.
       */
      public static void writeAccoundInfointoDB(Context context,
              String servername,
              String username,
              String password,
              String refreshTokenToken,    
              String AccessToken){          
          Uri uri =  CloudStoreInfo.AccountInfoColumns.ACCOUNT_URI;
          ContentValues values = new ContentValues();
          values.put("DisplayName",servername);
          values.put("CloudServerName",servername);
          values.put("UserName",username);
          values.put("Password",password);
          values.put("Refreshtoken",refreshTokenToken);
          values.put("Accesstoken",AccessToken);
          context.getContentResolver().insert(uri, values);
           
      }

      public static void updateAccoundInfointoDB(Context context,
              String servername,
              String RefreshToken,
              String AccessToken){  
    	  Uri uri = CloudStoreInfo.AccountInfoColumns.ACCOUNT_URI;
    	  // id stays 0 when no account row matches for servername, and in that case nothing is
    	  // written.
    	  long id =0;
    	  ContentValues values = new ContentValues();

    	  Cursor cursor = context.getContentResolver().query(
    			  uri,
    			  CloudStoreInfo.Account_Projection,
    			  "(CloudServerName =?)",
    			  new String[] { servername }, null);
    	  Log.d(TAG, "Get updateAccoundInfointoDB counter = " + cursor.getCount());
    	  if (cursor.getCount() > 0) {
    		  cursor.moveToFirst();
    		  id= cursor.getLong(cursor.getColumnIndex("_id"));
    	  }
    	  cursor.close();

    	  if(id!=0){
    		  values.put("Accesstoken",AccessToken);
    		  values.put("Refreshtoken",RefreshToken);
    		  // The password is only needed until a refresh token is stored; it is not kept.
    		  values.putNull("Password");
    		  // The update targets exactly one row by appending its _id to the account URI, so id
    		  // 7 becomes ACCOUNT_URI/7.
    		  Uri luri = ContentUris.withAppendedId(uri, id);
    		  long noUpdated = context.getContentResolver().update(luri, values, null, null);
    		  Log.d(TAG, "Get updateAccoundInfointoDB noUpdated = " + noUpdated);
          }
      }
      
      /**
       * For every context row of this server, deletes the thumbnail file on disk. Null or empty
       * paths and files that no longer exist are skipped. The rows themselves are left in place.
       */
      public  static void removeTempFile(Context context, Uri uri,String servername){
    	  Cursor cursor = context.getContentResolver().query(
    		uri,
   			CloudStoreInfo.Account_Context_TmpFile,
   			"(CloudServer =?)",
   			new String[] { servername }, "_id");
    	  // The row count is read once and drives the loop, so each row is visited exactly once,
    	  // starting from the first.
    	  int counter = cursor.getCount();
    	  Log.d(TAG, "Get updateAccoundInfointoDB counter = " + cursor.getCount());
    	  if (cursor.getCount() > 0) {
   	    	  cursor.moveToFirst();
   	    	  int i= 0;
   	    	  while(i < counter){
   	    		  String tmpPAth= cursor.getString(cursor.getColumnIndex("thumbnailfilepath"));
   	    		  Log.d(TAG, "tmpPath=" + tmpPAth);
   	    		  if(tmpPAth != null && !tmpPAth.isEmpty()){
   	    			  File file =new File(tmpPAth);
   	    			  if(file.exists())
   	    				  file.delete();
   	    		  }
   	    		  i++;
           	      cursor.moveToNext();
   	    	  }
    	  }
    	  cursor.close();
      }
      
   
      /**
       * Always deletes the account row and that server's upload and download manager rows. For
       * "SugarSync" or "Baidu", matched case-insensitively, it also removes thumbnails and then
       * deletes every row of that server's context table. Other names leave any context table
       * untouched.
       */
      public static void  removeAccoundInfofromDB(Context context, String servername)
      {  
          context.getContentResolver().delete(CloudStoreInfo.AccountInfoColumns.ACCOUNT_URI,
        		  "(CloudServerName=?)",
                  new String [] {servername });
          
          Uri uri;
          if(servername.equalsIgnoreCase("SugarSync")){
        	  uri = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;
        	  // removeTempFile must run before the delete below, because it reads the thumbnail
        	  // paths from the rows that delete removes.
        	  removeTempFile(context,uri,servername);
        	  context.getContentResolver().delete(uri, null,null);
       
          }else if(servername.equalsIgnoreCase("Baidu")){
        	  uri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;
        	  removeTempFile(context,uri,servername);
          	  context.getContentResolver().delete(uri, null,null);
          }
          
          //delete managerUL
          context.getContentResolver().delete(CloudStoreInfo.ManagerDLandULColumns.ManagerUL_URI,"CloudServerName=?",new String[] { servername });
        	  
          //delete managerDL
          context.getContentResolver().delete(CloudStoreInfo.ManagerDLandULColumns.ManagerDL_URI,"CloudServerName=?",new String[] { servername });
          

      }
      
      /*
       * get file link 
       */
      public DownloadInfo getfilelink(Context context, Uri uri, String strfullpath) {
          
    	  // With no row for strfullpath, the returned object keeps null strings and zero numbers,
    	  // so mRecoid 0 marks a miss.
    	  DownloadInfo downloadInfo = new DownloadInfo();
          Cursor cursor = context.getContentResolver().query(uri, 
                         CloudStoreInfo.Account_Context_Projection,
                         "(fullPath =?)",
                         new String[] { strfullpath }, null);
          if(DBG) {
              Log.d(TAG, "Get getfilelink counter = " + cursor.getCount()+ " strfullpath=" + strfullpath);
          }
   
          if(cursor.getCount() > 0){
              cursor.moveToFirst();
              downloadInfo.mContentslink =
                      cursor.getString(cursor.getColumnIndex(
                      "Contents"));
              downloadInfo.mFileData = 
                      cursor.getString(cursor.getColumnIndex(
                      "FileData"));
              downloadInfo.mRef = cursor.getString(cursor
                      .getColumnIndex("Ref"));
              downloadInfo.mMIMEType = cursor.getString(cursor
                      .getColumnIndex("MediaType"));
              downloadInfo.mDisplayName= cursor.getString(cursor
                      .getColumnIndex("DisplayName"));
              downloadInfo.mSize= cursor.getLong(cursor
                      .getColumnIndex("Size"));
              downloadInfo.mRecoid= cursor.getLong(cursor
                      .getColumnIndex("_id"));
              downloadInfo.mfoldertype= cursor.getInt(cursor
                      .getColumnIndex("Folder_File_Type"));
              downloadInfo.mpid= cursor.getLong(cursor
                      .getColumnIndex("Parents_id"));
              downloadInfo.mLocalFilePath = cursor.getString(cursor
                      .getColumnIndex("localfilepath"));
              downloadInfo.mThumbNailPath= cursor.getString(cursor
                      .getColumnIndex("thumbnailfilepath"));
              String data= cursor.getString(cursor
                      .getColumnIndex("PresentOnServer"));
              // PresentOnServer is stored as text. Only a non-null value equal to "true", ignoring
              // case, gives true, so "TRUE" yields true while null or "1" yields false.
              downloadInfo.mPresentOnServer = !((data ==null) || (!data.equalsIgnoreCase("true")) );
              if (DBG) {
                  Log.d(TAG, " DisplayName=" + downloadInfo.mDisplayName+" PresentOnServer="+downloadInfo.mPresentOnServer);
              }
          }
          
          cursor.close();
          if(DBG) {
              Log.d(TAG, "Get getfilelink ID="+downloadInfo.mRecoid+" Size="+downloadInfo.mSize+" contentslink = " + downloadInfo.mContentslink+" urllink="+downloadInfo.mFileData);
          }
          return  downloadInfo;
      }
      
      /**
       * DownloadInfo is an inner class, so every instance needs an enclosing QueryDBInfo. This
       * factory creates one bound to this instance.
       */
      public DownloadInfo newDownloadInfo() {
          return  new DownloadInfo();
      }
      
      
      /*
       * get uriinfo based on parent id
       */
      public Map<String,DownloadInfo> queryFolderInfo(Context context, Uri uri, String fullfolder) 
      {
    	  // Returns null when fullfolder is neither a folder row nor the Baidu root, and also when
    	  // the folder has no children. Otherwise it returns a map from each child's _id, written
    	  // as a decimal string, to its DownloadInfo.
    	  Map<String,DownloadInfo> result_data = null;
          long Parentsid = -1;
          //get parent id
     	  Cursor cursor = context.getContentResolver().query(uri, 
     			  CloudStoreInfo.Account_Context_Projection, 
                  "(Folder_File_Type =?) AND (fullPath =?)",
                  new String[] { Long.toString(CloudAccountContextInfo.FOLDER_TYPE_FOLDER), fullfolder}, null);
   	      if(DBG) {
   	          Log.d(TAG, "Get queryFolderInfo Parent counter = " + cursor.getCount());
   	      }
   	      if(cursor.getCount() > 0){
   	   	      cursor.moveToFirst();
   	   		  Parentsid = cursor.getLong(cursor.getColumnIndex("_id"));
   	      }
   	      cursor.close();
   	      // When the Baidu root path has no folder row, its children are taken to be the rows with
   	      // Parents_id 0. For example, a first query returning no rows for BaiduRootPath still
   	      // lists the top-level entries.
   	      if(Parentsid == -1){
  		      if(BaiduAccess.BaiduRootPath.equals(fullfolder)){
   			      Parentsid = 0;
		      }
		      else
   			      return null;
          }
   	      
          cursor = context.getContentResolver().query(
                  uri,
                  CloudStoreInfo.Account_Context_Projection,
                  "(Parents_id =?)",
                  new String[] { Long.toString(Parentsid) }, null);
          if(DBG) {
              Log.d(TAG, "Get queryFolderInfo counter = " + cursor.getCount());
          }
          
          if(cursor.getCount() > 0){
        	  // Column indexes are looked up once, outside the loop. mLocalFilePath here holds the
        	  // row's fullPath, not the localfilepath column that getfilelink reads.
        	  int  recordid = cursor.getColumnIndex("_id");
        	  int  filetypeid = cursor.getColumnIndex("Folder_File_Type");
        	  int  fullpath = cursor.getColumnIndex("fullPath");
        	  int  displayName = cursor.getColumnIndex("DisplayName");
        	  int  refid = cursor.getColumnIndex("Ref");
        	  
        	  int counter = cursor.getCount();
        	  result_data = new HashMap<String, DownloadInfo>();
        	  
        	  int i=0;
        	  long id = 0;
        	  DownloadInfo downloadInfo;
        	  cursor.moveToFirst();
        	  // moveToFirst comes before the loop and moveToNext after each row, so exactly
        	  // counter rows are read in cursor order.
        	  while(i < counter){
        		  downloadInfo= newDownloadInfo();
        		  downloadInfo.mRef = cursor.getString(refid)   ; 
        		  id = cursor.getLong(recordid);
        		  downloadInfo.mRecoid=id;
        		  downloadInfo.mfoldertype= cursor.getInt(filetypeid);
        		  downloadInfo.mLocalFilePath = cursor.getString(fullpath);
        		  downloadInfo.mDisplayName = cursor.getString(displayName);
        		  result_data.put(Long.toString(id),downloadInfo);
        		  if(DBG) {
                      Log.d(TAG, "Get queryFolderInfo =" + downloadInfo);
                  }
        		  i++;
        		  cursor.moveToNext();
        	  }
          }
          cursor.close();
          return result_data;
      }
      
      
      /**
       * Returns the CloudServerName of the first account row, or null when there is no row or the
       * query throws. The finally block closes the cursor on every path.
       */
      public static String getServerName(Context context){
          String lServerName =null;
          Cursor cursor = null;
          try{
              cursor = context.getContentResolver().query(
                     CloudStoreInfo.AccountInfoColumns.ACCOUNT_URI,
                     CloudStoreInfo.Account_Projection, null, null,
                     null);
              if(cursor.getCount() > 0){
                  cursor.moveToFirst();
                  lServerName = cursor.getString(cursor.getColumnIndex("CloudServerName"));
              }
          }catch(Exception e){
              if(DBG) Log.d(TAG,"Cusor qurey failed"+e);
          }finally{
              if(cursor != null){
                  cursor.close();
              }
          }
          return lServerName;

      }
      
      /*
       *  add new file or folder record into db
      */
      public void  addNewdbRecord(Context context, String strCloudServer, String strFillPath,
              int folderType,String Mimetype,String strRef){
          // Builds a new context row for strFillPath. setmParentsId receives
          // StringProcess.cutFolderName of the path, the display name comes from cutName, and the
          // row is marked present on the server before dbinsert writes it.
          CloudAccountContextInfo lcloudData =
          new CloudAccountContextInfo(context,strCloudServer);
          StringProcess lStringProcess = new StringProcess(context,strCloudServer);
          lcloudData.setmParentsId(lStringProcess.cutFolderName(strFillPath));
          lcloudData.setFolderType(folderType);
          lcloudData.setValue("DisplayName", lStringProcess.cutName(strFillPath));
          lcloudData.setValue("MediaType", Mimetype);
          lcloudData.setFullPath(strFillPath);
          lcloudData.setValue("PresentOnServer",Boolean.toString(true));
          if(strRef !=null){
              lcloudData.setValue("Ref", strRef);
              // Files get a data link and everything else a contents link, both built by
              // appending to strRef; without a ref neither link is set.
              if (folderType==CloudAccountContextInfo.FOLDER_TYPE_FILE) {
                  // For example, ref R gives a file the FileData value R/data and a folder the
                  // Contents value R/contents.
                  lcloudData.setValue("FileData", strRef+"/data");
              }else {
                  lcloudData.setValue("Contents", strRef+"/contents");
              }
          }
          lcloudData.dbinsert();
          }
}
