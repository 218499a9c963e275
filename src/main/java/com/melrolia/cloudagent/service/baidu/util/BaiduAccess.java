/*
 * Connects a Baidu PCS cloud account to the CloudStorageAccess interface. It uses a static access
 * token, creates a fresh BaiduPCSClient for each server call, and reports status, progress and
 * results to the caller's Handler as Message objects built from MessageParameter. Most requests
 * run on a new thread. Folder listings are copied into a content-provider table keyed by fullPath
 * and Parents_id, and stored paths are the server path with "/Baidu" in front. Listing and
 * single-row inserts run under one static lock. Download and upload share instance fields
 * (dContinue, uContinue, dTargetPath, dTargetTempPath) that the cancel methods change, so only one
 * transfer per direction is tracked at a time.
 */
package com.melrolia.cloudagent.service.baidu.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSListInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSQuotaResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSSimplefiedResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSThumbnailResponse;
import com.baidu.pcs.BaiduPCSClient;
import com.baidu.pcs.BaiduPCSStatusListener;
import com.melrolia.cloudagent.provider.CloudAccountContextInfo;
import com.melrolia.cloudagent.provider.CloudStoreInfo;
import com.melrolia.cloudagent.service.CloudDataResult;
import com.melrolia.cloudagent.service.CloudStorageAccess;
import com.melrolia.cloudagent.service.util.MessageParameter;
import com.melrolia.cloudagent.service.util.QueryDBInfo;
import com.melrolia.cloudagent.service.util.QueryDBInfo.DownloadInfo;
import com.melrolia.cloudagent.service.util.StringProcess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Instances keep their own Context and helpers. The token, the root paths and the Mango flag are
 * static, so every instance in the process sees the latest value written by any of them.
 */
public class BaiduAccess implements CloudStorageAccess{

	/**
	 * Enables the verbose Log.d calls that test it. Several Log.d and Log.v calls, and every Log.e
	 * and Log.w call, are written whatever its value.
	 */
	private static final boolean DBG = true;
	private static final String TAG = "Cloud_Baidu";
	public static final String mServername = "Baidu";
	/**
	 * Static token read by every operation. setToken sets it, auth and Listfiles reload it from
	 * the database, and doLogout clears it. Most cloud operations start their thread only when it
	 * is non-null.
	 */
	private static String mbOauth = null;
	/**
	 * Local-side root of the tree as stored in fullPath. initMangoValues replaces it, together
	 * with BaiduRootSplit, when the Mango login package is found.
	 */
	public static String BaiduRootPath = "/Baidu/apps/Contacts_App";
	public static String BaiduRootSplit = "/apps/Contacts_App";
	
	/**
	 * Written by initMangoFlag in every constructor. It decides the root paths and which account
	 * type doLogout removes.
	 */
	public static boolean gIsRunningOnMango = false;
	private Context mContext = null;
	private StringProcess mStringProcess = null;
	/**
	 * Read by the PCS client through toContinue while a download streams. It is volatile because
	 * CancelDownload clears it from another thread.
	 */
	private volatile boolean dContinue = true;
	/**
	 * Local path of the download in progress and, on the next field, its temp_ sibling.
	 * handleDownloadCommand sets both for each download, and CancelDownload renames the first to
	 * the second.
	 */
	private String dTargetPath = "";
	private String dTargetTempPath = "";
	/**
	 * Upload counterpart of dContinue. handleUploadCommand sets it true at the start of every
	 * upload, and CancelUpload clears it.
	 */
	private volatile boolean uContinue = true;
	private QueryDBInfo mQueryDBInfo = new QueryDBInfo();
	
	private static final String MangoRootPath = "/Baidu/apps/芒果云";
	private static final String MangoRootSplit = "/apps/芒果云";
	private static final String FIH_ACCOUNT_TYPE = "com.melrolia.account";
	/**
	 * Status text ("Running" or "Stop") written inside the locked sections. It is only logged and
	 * does not decide whether the lock is taken.
	 */
	private String mListFile = "Stop";
	/** The listing and database sections below exclude each other on this lock. */
	private static final Object mListLock = new Object();
	
	/**
	 * Order matters here. The Mango flag must be known before the static root paths are swapped,
	 * and because those paths are static the swap changes path handling for all instances.
	 */
	public BaiduAccess(Context lContext){
		mContext = lContext;
		mStringProcess = new StringProcess(lContext, mServername);
		initMangoFlag();
		if(gIsRunningOnMango){
			initMangoValues();
		}
	}
	
	private void initMangoValues() {
		BaiduRootPath = MangoRootPath;
		BaiduRootSplit = MangoRootSplit;		
	}

	/**
	 * With the Baidu login package installed the flag is false, whether or not the Mango package
	 * is present. Only when that package is not installed and the Mango package is does the flag
	 * become true.
	 */
	private void initMangoFlag(){				
		PackageManager pm = mContext.getPackageManager();
		String loginPackage = "com.melrolia.cloudagent.baidulogin";
		try {
			// GET_ACTIVITIES only sets what the lookup fills in. The call is made solely to see
			// whether NameNotFoundException is thrown.
			pm.getPackageInfo(loginPackage,
					PackageManager.GET_ACTIVITIES);
			gIsRunningOnMango = false;
		} catch (NameNotFoundException nfe) {
			if(DBG)Log.d(TAG, "NameNotFoundException", nfe);			
			try {
				loginPackage = "com.melrolia.cloudagent.mangologin";
				pm.getPackageInfo(loginPackage,	PackageManager.GET_ACTIVITIES);
				gIsRunningOnMango = true;
			} catch (NameNotFoundException n) {
				if(DBG)Log.d(TAG, "NameNotFoundException", n);
				gIsRunningOnMango = false;
			}
		}
		if(DBG)Log.d(TAG, "initMangoFlag gIsRunningOnMango="+gIsRunningOnMango);
	}
	
	/**
	 *检查芒果云和百度云的账户列表是否一致；
	 *@return boolean :一致true，不一致false;
	 **/
	private boolean syncMangoAccountExist(){
		boolean bReturn = false;
		
		Account[] mangoAccounts = AccountManager.get(mContext).getAccountsByType(FIH_ACCOUNT_TYPE);
		Account[] baiduAccounts = AccountManager.get(mContext).getAccountsByType("com.melrolia.cloud.baidu");
		
		if (mangoAccounts==null || mangoAccounts.length==0){
			QueryDBInfo.removeAccoundInfofromDB(mContext, mServername);
			//如果芒果云没有账户了，那么，把百度云里的账户也删除；
			for (Account account:baiduAccounts){
				AccountManager.get(mContext).removeAccount(account, null, null);
			}
			return bReturn;
		}
		boolean isAccountSame = false;
		if (baiduAccounts==null || baiduAccounts.length==0) return bReturn;
		for (Account mangoAccount:mangoAccounts){
			for (Account baiduAccount:baiduAccounts){
				if (baiduAccount.name.equals(mangoAccount.name)){
					isAccountSame = true;
					break;
				}
			}
		}
		if (isAccountSame){
			bReturn = true;
		}
		return bReturn;
	}
	
	@Override
	public void setContext(Context lContext) {
		// StringProcess is rebuilt as well, since it was created with the previous Context.
		mContext = lContext;
		mStringProcess = new StringProcess(lContext, mServername);
	}
	@Override
	public void setToken(String strAccessToken) {
		// A null or empty token is ignored, so any token set earlier stays in place.
		if(strAccessToken==null || strAccessToken.isEmpty()){
		}else{
			mbOauth = strAccessToken;
			if(DBG)Log.d(TAG, "setToken");
		}				
	}

	/**
	 * Username and password sign-in has an empty body here. Sign-in goes through the two-argument
	 * overload further down.
	 */
	@Override
	public void auth(Handler handler, String appid, String username,
			String password) {
	}

	private void syncAccessToken(Handler handler, String appid) {		
		// Posts AUTH_DONE_MSG with the current static token in the userinfo. Listfiles also calls
		// it before it starts listing.
		MessageParameter data = new MessageParameter(handler,CloudStorageAccess.AUTH_DONE_MSG,appid,mServername);
		
		data.userinfo.setAccessToken(mbOauth);
		Message msg1=Message.obtain(handler,data.miStatus,data.userinfo);
		data.mHandler.sendMessage(msg1);
	}
	@Override
	public void auth(Handler handler, String appid) {
		if(DBG)Log.d(TAG, "Baidu auth");
		// The database token replaces any token given through setToken. With none stored, the
		// login activity is started in a new task, which Android requires when starting from a
		// non-activity Context, and no message is sent to the handler. Otherwise AUTH_DONE_MSG is
		// posted at once.
		mbOauth = QueryDBInfo.getDBAccessTokenToken(mContext, mServername);
		if(mbOauth==null){
			//login
			try{				
				Intent newAct = new Intent("com.melrolia.cloudagent.baidu.Login.ACTION");
				newAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
				mContext.startActivity(newAct);
			} catch (ActivityNotFoundException e) {
				// If the login activity cannot be found, this is only logged and the caller is not
				// told.
				Log.w(TAG,e);
			}			
		}else{
			//already authed
			syncAccessToken(handler,appid);				
		}		
	}

	@Override
	public void createNewUser(Handler handler, String appid) {
	}
	
	private void removeDBInfo(String strFolderName){
		Uri uri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;
		int id = -1;
		if(BaiduRootPath.equals(strFolderName)){
			id = 0;
		}else{
			Cursor cursor1 = mContext.getContentResolver().query(uri,
					CloudStoreInfo.Account_Context_listFile,
					"(fullPath =?)", new String[]{strFolderName}, null);		
			if(cursor1.getCount() > 0){
				cursor1.moveToFirst();
				id = cursor1.getInt(cursor1.getColumnIndex("_id"));
			}
			cursor1.close();
		}
		if(DBG)Log.d(TAG, "removeDBInfo strFolderName="+strFolderName+" id="+id);
		if(id != -1){
			mContext.getContentResolver().delete(uri,
					"(Parents_id =?)",
					new String[]{Integer.toString(id)});
		}
	}
	/**
	 * Refreshes the direct children of one folder. The folder row's _id becomes the parent id, or
	 * "0" when no row matches, as for the root. queryFolderInfo gives a snapshot map, and
	 * ListFolder removes each entry the server still lists. removeDBFolder then deletes the
	 * remaining entries and their subtrees.
	 */
	private void ListSingleContents(String strFolderName){
		if(DBG)Log.d(TAG, " ListSingleContents is "+mListFile);
		// The lock is held across the network list call, so another listing, an addItemIntoDB
		// insert, or the re-listing after an upload waits until this one ends.
		synchronized (mListLock) {
			mListFile = "Running";
			if(DBG)Log.d(TAG,"ListSingleContents Begin strFolderName="+strFolderName);
    		Uri uri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;    		
    		// A new client is created per call and given the static token, so nothing client-side
    		// carries over between calls.
    		BaiduPCSClient api = new BaiduPCSClient();
    		api.setAccessToken(mbOauth);
    		String pId = "0";
    		// The server path comes from getBaiduPath. When it is null the folder is not listed
    		// and the database is left as it was.
    		String path = mStringProcess.getBaiduPath(strFolderName);
    		if(path != null){
    			Cursor cursor1 = mContext.getContentResolver().query(uri,
    					CloudStoreInfo.Account_Context_listFile,
    					"(fullPath =?)", new String[]{strFolderName}, null);		
    			if(cursor1.getCount() > 0){
    				cursor1.moveToFirst();
    				// Kept as a string here. ListFolder parses it with Integer.parseInt, so it
    				// must hold a decimal integer.
    				pId = cursor1.getString(cursor1.getColumnIndex("_id"));
    			}
    			cursor1.close();
    			Map<String,DownloadInfo> infodata = mQueryDBInfo.queryFolderInfo(mContext, uri, strFolderName);	    			
    			if(DBG)Log.d(TAG, "List query path = " + path);
    			// The listing is requested by name in ascending order, so rows are upserted in
    			// that order.
    			PCSListInfoResponse ret=api.list(path,"name","asc");
    			if (ret != null && ret.list != null) {
	        		Iterator<PCSCommonFileInfo> iterator = ret.list.iterator();
	        		if(iterator != null){
	        			while(iterator.hasNext()){
	        				ListFolder(infodata, iterator.next(), pId,false);
	        			}
	        		}
    			}
    			removeDBFolder(infodata);	
	    		mListFile = "Stop";
				if(DBG)Log.d(TAG,"ListSingleContents End strFolderName="+strFolderName);
    		}
		}
	}
	/**
	 * Walks the tree breadth-first from strFolderName. The first level is stored with parent id
	 * "0", because it is called with the root path. Each value ListFolder returns is queued, and
	 * each queued path is listed in turn. Its own row's _id is used as the parent id, and its own
	 * snapshot is pruned afterwards.
	 */
	private void ListAllFolderContents(String strFolderName){
		if(DBG)Log.d(TAG, " ListAllFolderContents is "+mListFile);
		synchronized (mListLock) {
			mListFile = "Running";
			if(DBG)Log.d(TAG,"ListAllFolderContents strFolderName="+strFolderName);
    		Uri uri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;
    		String pId = "0";
    		BaiduPCSClient api = new BaiduPCSClient();
    		api.setAccessToken(mbOauth);
    		String lPath = mStringProcess.getBaiduPath(strFolderName);
    		if(DBG)Log.d(TAG, "List query path = " + lPath);
    		PCSListInfoResponse ret;
    		ret=api.list(lPath,"name","asc");	
    		
    		// If the first listing fails, the method returns before any snapshot is read or any
    		// row changes.
    		if (ret == null || ret.list == null) {
    			Log.e(TAG, "Error ret == null ||  ret.list == null ");
    			return ;
    		}
    		
    		// Queue of server paths still to be listed. ListFolder returns a folder's server path
    		// when addLinked is true.
    		LinkedList<String> fileList = new LinkedList<String>();    		
    		Iterator<PCSCommonFileInfo> iterator = ret.list.iterator();
    		Map<String,DownloadInfo> infodata = mQueryDBInfo.queryFolderInfo(mContext, uri, strFolderName);	    			
    		while(iterator.hasNext()){
    			String rcFolder = ListFolder(infodata, iterator.next(), pId,true);
    			fileList.add(rcFolder);
    		}
    		removeDBFolder(infodata);
			while(!fileList.isEmpty()){
				// Taking from the front while ListFolder results go on the back gives
				// breadth-first order, level by level in server name order.
				String listPath = fileList.removeFirst();
				if(DBG)Log.d(TAG,"ListAllFolderContents listPath="+listPath);					
				PCSListInfoResponse ret1 = api.list(listPath,"name","asc");
				
				// A folder whose list call gives no response is passed over.
				if(ret1 != null && ret1.status.errorCode == 0) { 
					
					iterator = ret1.list.iterator();
					// Server paths lack the "/Baidu" prefix stored in fullPath, so it is added
					// before the database lookups.
					String FullName = "/Baidu"+listPath;
	    			Cursor cursor1 = mContext.getContentResolver().query(uri,
	    					CloudStoreInfo.Account_Context_listFile,
	    					"(fullPath =?)", new String[]{FullName}, null);	
	    			if(cursor1.getCount() > 0){
	    				cursor1.moveToFirst();
	    				pId = cursor1.getString(cursor1.getColumnIndex("_id"));
	    			}
	    			cursor1.close();
	    			// A fresh snapshot is taken for each folder, so the pruning that follows only
	    			// touches rows read for that folder.
	    			infodata = mQueryDBInfo.queryFolderInfo(mContext, uri, FullName);	    			
	        		while(iterator.hasNext()){
	        			String rcFolder = ListFolder(infodata, iterator.next(), pId,true);
	        			fileList.add(rcFolder);
	        		}
	        		removeDBFolder(infodata);		        		
				}
			}
    		mListFile = "Stop";
		}
		return;
	}
	@Override
	public void Listfiles(final Handler handler, final String appid,
			final String strFolderName) {
		if(DBG)Log.d(TAG, "Baidu Listfiles: " + strFolderName);
		// Reloads the token from the database. With none stored, nothing runs and no message is
		// sent. Otherwise AUTH_DONE_MSG goes first, and then a worker thread sends WAITLISTFILES,
		// lists, and sends SUCCESS, both with the CLOUD_FOLDER_LIST code and the same userinfo
		// object.
		mbOauth = QueryDBInfo.getDBAccessTokenToken(mContext, mServername);
		if(mbOauth != null){
			if(DBG)Log.d(TAG, "Baidu Listfiles run with Token");
			syncAccessToken(handler,appid);

			Thread workThread = new Thread(new Runnable(){
				@Override public void run() {
					MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_FOLDER_LIST,appid,mServername);
					data.userinfo.setSourceFilePath(strFolderName);
					Uri uri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;
		    		
					Cursor cursor= mContext.getContentResolver().query(uri,
		    				CloudStoreInfo.Account_Context_listFile,
		    				null, null, null);
		    		// An empty table means nothing has been synced yet, so the whole tree is
		    		// fetched from the root. Otherwise only the requested folder is refreshed. For
		    		// example, with 0 rows, a request for a subfolder still runs
		    		// ListAllFolderContents(BaiduRootPath).
		    		int icounter = cursor.getCount();
		    		cursor.close();	
		    		
		    		Log.d(TAG," icounter="+icounter+" strFolderName="+strFolderName);
					data.userinfo.setStatus(CloudDataResult.WAITLISTFILES);
					Message msg2=Message.obtain(data.mHandler,data.miStatus,data.userinfo);
					data.mHandler.sendMessage(msg2);
		    			    		    		
		    		if(icounter == 0){		    			
		    			ListAllFolderContents(BaiduRootPath);
		    		}else{
		    			ListSingleContents(strFolderName);
		    		}    
		    		// SUCCESS is sent whatever happened in the listing, because both list methods
		    		// return nothing to check.
		    		data.userinfo.setStatus(CloudDataResult.SUCCESS);
		    		Message msg1=Message.obtain(data.mHandler,data.miStatus,data.userinfo);
		    		data.mHandler.sendMessage(msg1);		    		
				}	
			});
			workThread.start();	
		}		
	}
	
	/**
	 * Deletes every row still in the snapshot after matching, with folders losing their whole
	 * subtree. A null or empty map does nothing.
	 */
	private void removeDBFolder(Map<String,DownloadInfo> info){
		if(info == null || info.isEmpty()){			
		}else{
			Collection<DownloadInfo> collection = info.values();		
			Iterator<DownloadInfo> iterator = collection.iterator();
			while(iterator.hasNext()){
				DownloadInfo id = iterator.next();
				removeDBFolder(id); 
			}
		}
	}
	/**
	 * Deletes the row itself first, then, for a folder, walks and deletes its descendants. It
	 * needs mRecoid and mfoldertype to be filled in.
	 */
	private void removeDBFolder(DownloadInfo dlinfo) {
		
		removeDBItem(Long.toString(dlinfo.mRecoid));	
		if(dlinfo.mfoldertype == CloudAccountContextInfo.FOLDER_TYPE_FOLDER){		
			removeDBFolderItem(dlinfo);			
		}
	}
	/**
	 * Records one locally created item, used after createFolder, without listing the server. The
	 * parent is everything before the last '/'. For example, if cutLastSlash yields "/a/b/new",
	 * the display name is "new" and the parent path is "/a/b". The parent is passed by path
	 * through setmParentsId while the numeric parent id is 0. A -1 result from Baidu_dbupdateData
	 * leads to an insert, so the pair works as an upsert.
	 */
	private void addItemIntoDB(String strFullname, boolean isFolder){
		if(DBG)Log.d(TAG, " addItemIntoDB is "+mListFile+" strFullname="+strFullname);
		synchronized (mListLock) {
			mListFile = "Running";
			
			CloudAccountContextInfo CCI= new CloudAccountContextInfo(mContext, mServername);
			String displayName = mStringProcess.cutLastSlash(strFullname);
			// Needs at least one '/' in the cut path, because substring(0, -1) throws
			// StringIndexOutOfBoundsException.
			String ParentFullName = displayName.substring(0, displayName.lastIndexOf('/'));	
			CCI.setValue("DisplayName", displayName.substring(displayName.lastIndexOf('/')+1));
			CCI.setFullPath(displayName);
			if(isFolder){
				CCI.setFolderType(CloudAccountContextInfo.FOLDER_TYPE_FOLDER);
			}else{
				CCI.setFolderType(CloudAccountContextInfo.FOLDER_TYPE_FILE);
				CCI.setValue("MediaType", mStringProcess.findMIMETypeFromFilename(displayName));
			}							
			CCI.setParentsId(0);
			CCI.setmParentsId(ParentFullName);
			Long recordid = CCI.Baidu_dbupdateData();
			Log.v(TAG,"Baidu Listfiles, server recordid="+recordid+" response path = " + strFullname);
			if(recordid == -1){
				CCI.dbinsert();
			}
			mListFile = "Stop";
		}
	}
	/**
	 * Upserts one server entry as a row and marks it as still present by removing its record id
	 * from the snapshot map. It returns the entry's cut server path when the entry is a folder and
	 * addLinked is set, and an empty string otherwise. For example, "/apps/x/a.jpg" is stored with
	 * fullPath "/Baidu/apps/x/a.jpg" and display name "a.jpg".
	 */
	private String ListFolder(Map<String,DownloadInfo> info, PCSCommonFileInfo response, String pId, boolean addLinked){
		String rFolder = "";
		CloudAccountContextInfo CCI= new CloudAccountContextInfo(mContext, mServername);
		String displayName = mStringProcess.cutLastSlash(response.path);
		String FullName = "/Baidu"+displayName;
		CCI.setValue("DisplayName", displayName.substring(displayName.lastIndexOf('/')+1));
		CCI.setFullPath(FullName);
		if(response.isDir){
			CCI.setFolderType(CloudAccountContextInfo.FOLDER_TYPE_FOLDER);
			if(addLinked){
				rFolder = displayName;
			}
		}else{
			CCI.setFolderType(CloudAccountContextInfo.FOLDER_TYPE_FILE);
			CCI.setValue("MediaType", mStringProcess.findMIMETypeFromFilename(displayName));
		}
		CCI.setValue("Size", Long.toString(response.size));		
		// Multiplied by 1000 as a long, so large times stay in long arithmetic. For example, 1000
		// becomes 1000000.
		CCI.setValue("LastModified", Long.toString(response.mTime*1000L));		
		// A null pId stores the item at the top level (0). A non-numeric string makes
		// Integer.parseInt throw NumberFormatException.
		if(pId != null)
		{
			CCI.setParentsId(Integer.parseInt(pId));
		}else{
			CCI.setParentsId(0);
		}
		Long recordid = CCI.Baidu_dbupdateData();
		Log.v(TAG,"Baidu Listfiles, server recordid="+recordid+" response path = " + response.path);
		
		// A newly inserted row has no snapshot entry. An updated row is removed from the snapshot
		// so the pruning step keeps it.
		if(recordid == -1){
			CCI.dbinsert();
		}else{		
			DownloadInfo ii = null;
			if(info != null){
				ii = info.remove(Long.toString(recordid));
			}
			if(ii != null){
				if(DBG)Log.d(TAG,"Save Item Length ="+info.size()+" mRecoid="+ii.mRecoid+" Display Name="+ii.mDisplayName);
			}
		}
		return rFolder;
	}

	@Override
	public void getUserInfo(Handler handler, String appid) throws IOException {
	}

	@Override
	public void OpenFile(Handler handler, String appid, String strFileName) {
		// Downloads into a per-file temporary folder from getTmpPath. Errors are reported at once
		// on the calling thread: a null target name gives FILENOTFOND, and a null folder with a
		// usable name gives STORAGEERROR. Otherwise the download runs on its own thread with the
		// CLOUD_OPENFILE code.
		if(DBG)Log.d(TAG, "Baidu OpenFile: " + strFileName);		
		String tempfolder = mStringProcess.getTmpPath("tmp",strFileName);
		String strTargetFullPath = mStringProcess.checkDownloadFileName(mStringProcess.cutName(strFileName), tempfolder);
		if(tempfolder == null || strTargetFullPath == null){
			MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_OPENFILE,appid,mServername);
			if(strTargetFullPath == null){
				data.userinfo.setStatus(CloudDataResult.FILENOTFOND);
			}else{
				data.userinfo.setStatus(CloudDataResult.STORAGEERROR);
			}
			Message msg = Message.obtain(data.mHandler,data.miStatus,data.userinfo);		
			data.mHandler.sendMessage(msg);
		}else{
			downloadFileFromCloud(handler, appid, CloudStorageAccess.CLOUD_OPENFILE,strFileName, strTargetFullPath);
		}		
	}

	@Override
	public void UploadFile(Handler handler, String appid, String strSourceFileName,
			String strTargetFileName) {
		// The upload and its progress messages run on a new thread. The caller gets one final
		// message built by handleUploadCommand.
		if(DBG)Log.d(TAG, "Baidu UploadFile, strSourceFileName: " + strSourceFileName +
				", strTargetFileName: " + strTargetFileName);

		new Thread()
		{
			@Override
			public void run()
			{
				MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_UPLOAD,appid,mServername);
				data.userinfo.setSourceFilePath(strSourceFileName);
				data.userinfo.setTargetFilePath(strTargetFileName);								
				data = handleUploadCommand(handler, appid, strSourceFileName, strTargetFileName);			
				if(data != null){
					Message msg = Message.obtain(data.mHandler,data.miStatus,data.userinfo);		
					data.mHandler.sendMessage(msg);
				}					
			}
		}.start();		
	}

	@Override
	public void DownloadFile(Handler handler, String appid, String strSourceFileName,
			String strTargetFileName) {
		if(DBG)Log.d(TAG, "Baidu DownloadFile, strSourceFileName: " + strSourceFileName +
				", strTargetFileName: " + strTargetFileName);		
		// Same path as OpenFile but with the CLOUD_DOWNLOAD code, so handleDownloadCommand stores
		// no localfilepath for the row.
		downloadFileFromCloud(handler,appid, CloudStorageAccess.CLOUD_DOWNLOAD,strSourceFileName,strTargetFileName);
	}

	@Override
	public void CancelUpload(Handler handler, String appid, String strUploadFileName) {
		if(DBG)Log.d(TAG, "Baidu CancelUpload");
		// Only clears the flag. The running upload stops when the PCS client next reads
		// toContinue, and handleUploadCommand then reports CLOUD_UPLOAD_CANCEL.
		if(uContinue){
			uContinue = false;			
		}
	}

	@Override
	public void CancelDownload(Handler handler, String appid, String strdownloadFileName) {
		if(DBG)Log.d(TAG, "Baidu CancelDownload");
		if(dTargetTempPath != ""){
			if(dContinue){
				// The partial file is renamed to its temp_ name before the flag is cleared. For an
				// open, handleDownloadCommand then deletes both names.
				File tempFile = new File(dTargetPath);
		
				if(tempFile!=null && tempFile.exists()){
					tempFile.renameTo(new File(dTargetTempPath));
				}
				dContinue = false;	
			}
		}
	}

	@Override
	public void deleteFile(final Handler handler, final String appid,final String strFileName) {
		if(DBG)Log.d(TAG, "Baidu deleteFile: " + strFileName);
		// Uses the static token without reloading it from the database. With no token, nothing
		// runs and no message is sent.
		if(mbOauth != null){
			if(DBG)Log.d(TAG, "Baidu deleteFile run with token");
			Thread thread = new Thread(){
				@Override
				public void run() {
					if(DBG)Log.d(TAG, "Baidu deleteFile run Begin");
					MessageParameter data = null;
					// Several paths can be joined with ";;", and each non-empty one is deleted in
					// turn. Only the last command's MessageParameter is sent, so for "a;;b" the
					// one message carries b's status.
					String[] files = strFileName.split(";;");
					for(String file : files){
						if((file != null) && !file.isEmpty()){
							data = handleDeleteCommand(handler, appid, file);
						}
					}
					if(data != null)
					{
						Message msg = Message.obtain(data.mHandler,data.miStatus,data.userinfo);		
						data.mHandler.sendMessage(msg);
						if(DBG)Log.d(TAG, "Baidu deleteFile run End");
					}
				}
			};
			thread.start();
		}	
	}

	@Override
	public void getThumbNail(Handler handler, String appid, final String strFileName, int width, int height) {
		if(DBG)Log.d(TAG, "Baidu getThumbNail: " + strFileName);
		if(mbOauth != null){
			Thread workThread = new Thread(new Runnable(){
				@Override public void run() {
					MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_GET_THUMBNAIL_DONE,appid,mServername);
					// The thumbnail goes into a ThumbNail temporary folder under the source file's
					// name. A null target gives STORAGEERROR without a server call.
					String strTargetFullPath = mStringProcess.checkDownloadFileName(mStringProcess.cutName(strFileName), mStringProcess.getTmpPath("ThumbNail",strFileName));
					if(strTargetFullPath != null){      				
						// The row is read before the network call so its id can be passed to
						// Updatefiletmppath once the image is written.
						DownloadInfo dlinfo = mQueryDBInfo.getfilelink(mContext, CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI,strFileName);
						int rWidth;
						int rHeight;
						// The requested size is capped at 850 by 580 separately on each side. For
						// example, 1080x1920 becomes 850x580, and 200x150 passes unchanged.
						if(width > 850){rWidth = 850;
						}else{rWidth = width;
						}
						if(height > 580){rHeight = 580;
						}else{rHeight = height;
						}
						BaiduPCSClient api = new BaiduPCSClient();
						api.setAccessToken(mbOauth);
						String picpath = mStringProcess.getBaiduPath(strFileName);
						PCSThumbnailResponse ret = api.thumbnail(picpath,100,rWidth,rHeight );
						if(ret != null && ret.status.errorCode == 0){
							
							if(ret != null && ret.bitmap != null){
								FileOutputStream fos;
								try {
									fos = new FileOutputStream(strTargetFullPath);
									data.userinfo.setTargetFilePath(strTargetFullPath);
									// Saved as JPEG at quality 100, and the path is then stored in
									// the row's thumbnailfilepath.
									ret.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
									fos.close();		
									Updatefiletmppath(data.miStatus, dlinfo.mRecoid,strTargetFullPath);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									data.userinfo.setStatus(CloudDataResult.FILENOTFOND);									
								} catch (IOException e) {
									e.printStackTrace();
									data.userinfo.setStatus(CloudDataResult.FAIL);
								}
							}
						}else{
							if(ret != null)Log.d(TAG, "Baidu getThumbNail fail: " + ret.status.message+
									" ret.status.errorCode="+ret.status.errorCode);
							data.userinfo.setStatus(CloudDataResult.FAIL);
						}
					}else{
						Log.d(TAG, "Baidu getThumbNail fail: strTargetFullPath="+strTargetFullPath);
						data.userinfo.setStatus(CloudDataResult.STORAGEERROR);
					}
					Message msg1=Message.obtain(handler,data.miStatus,data.userinfo);
					data.mHandler.sendMessage(msg1);
				}
				
			});
			workThread.start();
		}
	}
	@Override
	public void getQuota(final Handler handler, final String appid) {
		if(DBG)Log.d(TAG, "Baidu getQuota");
		if(mbOauth != null){
			if(DBG)Log.d(TAG, "Baidu getQuota run with token");
			Thread workThread = new Thread(new Runnable(){
				@Override public void run() {
					// Runs only when the static token is already set; otherwise no message is
					// sent. On success, total and used go into the userinfo as limit and usage,
					// and the status is left as created.
					MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_GET_QUOTA,appid,mServername);
					BaiduPCSClient api = new BaiduPCSClient();
					api.setAccessToken(mbOauth);					
					PCSQuotaResponse info=api.quota();			
					if(info.status.errorCode == 0){
						Log.d(TAG, "total = " + info.total + ", used = " +info.used);
						data.userinfo.setLimit(info.total);
						data.userinfo.setUsage(info.used);
						Log.d(TAG,"getQuota Usage="+data.userinfo.getUsage()+" Limit="+data.userinfo.getLimit());
					}else{
						data.userinfo.setStatus(CloudDataResult.FAIL);				
					}
					Message msg1=Message.obtain(data.mHandler,data.miStatus,data.userinfo);
					data.mHandler.sendMessage(msg1);
				}	
			});
			workThread.start();
		}
	}
	
	@Override
	public void createFolder(final Handler handler, final String appid, final String strFolderName) {
		// The new RuntimeException is only passed to Log.d so the calling stack gets logged.
		// Nothing is thrown.
		Log.d(TAG, "baidu createFolder handler="+handler+" appid="+appid+" strFolderName="+strFolderName,new RuntimeException());
		if(mbOauth != null){
			if(DBG)Log.d(TAG, "baidu createFolder run with token");
			Thread workThread = new Thread(new Runnable(){
				@Override public void run() {
						MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_CREATEFOLDER,appid,mServername);
						data.userinfo.setTargetFilePath(strFolderName);												
						String strName = mStringProcess.getBaiduPath(strFolderName);
						String strFullPath = strFolderName.substring(0, strName.lastIndexOf("/"));
						// The new folder's name must pass checkFilenameValid. If it does not, FAIL
						// is reported and no server call is made.
						if(mStringProcess.checkFilenameValid(mStringProcess.cutName(strFolderName))){							
							if(DBG)Log.d(TAG, "strName="+strName+" strFullPath="+strFullPath);
							
							BaiduPCSClient api = new BaiduPCSClient();	
							api.setAccessToken(mbOauth);
							PCSFileInfoResponse ret = api.makeDir(strName);
							// A zero error code leaves the status as created. Only if that status
							// equals SUCCESS does addItemIntoDB add the folder row, so the folder
							// is recorded without re-listing the server.
							if(ret.status.errorCode == 0){					
								
							}else{
								data.userinfo.setStatus(CloudDataResult.FAIL);
								Log.d(TAG, "createFolder: " + ret.status.message);					
							}
						}else{
							data.userinfo.setStatus(CloudDataResult.FAIL);
						}
						if(data.userinfo.getStatus() == CloudDataResult.SUCCESS)
						{
							if(DBG)Log.d(TAG,"createFolder Done ");
							addItemIntoDB(strFolderName,true);
						}
					Message msg1=Message.obtain(data.mHandler,data.miStatus,data.userinfo);
					data.mHandler.sendMessage(msg1);
				}
			});
			if(DBG)Log.d(TAG,"createFolder Start workThread="+workThread);
			workThread.start();	
		}	
	}
	
	@Override
	public void doRename(final Handler handler, final String appid, final String strOriName, final String strNewName) {
		if(DBG)Log.d(TAG, "baidu doRename");
		if(mbOauth != null){
			if(DBG)Log.d(TAG, "baidu doRename run with token strNewName="+strNewName);
			Thread workThread = new Thread(new Runnable(){
				@Override public void run() {
						MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_RENAME,appid,mServername);
						// checkUploadFileName gives the target full path from the new name and the
						// source's folder. A null result gives FILENOTFOND, and an invalid name
						// gives FAIL, both without a server call.
						String strTargetFullPath = mStringProcess.checkUploadFileName(CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI,mStringProcess.cutName(strNewName),mStringProcess.cutFolderName(strOriName));
						if(mStringProcess.checkFilenameValid(mStringProcess.cutName(strNewName)) && strTargetFullPath != null){
							try {
								String strOriPath = mStringProcess.getBaiduPath(strOriName);
								String strNewPath = mStringProcess.getBaiduPath(strTargetFullPath);
								String strOriDisplayName = mStringProcess.cutLastSlash(strOriPath);
								String strNewDisplayName = mStringProcess.cutLastSlash(strNewPath);

								DownloadInfo dlinfo = mQueryDBInfo.getfilelink(mContext, CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI, mStringProcess.cutLastSlash(strOriName));						
								if(DBG)Log.d(TAG,new StringBuilder("strOriDisplayName=").append(strOriDisplayName).toString());								
								BaiduPCSClient api = new BaiduPCSClient();
								api.setAccessToken(mbOauth);
								
								List<PCSFileFromToInfo> info = new ArrayList<PCSFileFromToInfo>();  
								PCSFileFromToInfo data_rename = new PCSFileFromToInfo();
								data_rename.from = strOriPath;
								// The rename request takes the full server path as from and only
								// the new bare name as to.
								data_rename.to = mStringProcess.cutName(strNewDisplayName);
								info.add(data_rename);
								
								PCSFileFromToResponse ret = api.rename(info);
								if(ret.status.errorCode == 0){
									
									data.userinfo.setStatus(CloudDataResult.SUCCESS);
									data.userinfo.setSourceFilePath(strOriPath);
									data.userinfo.setTargetFilePath(strTargetFullPath);
									
									// The existing row is updated in place, so it keeps its _id
									// and its children keep their Parents_id link. For a folder,
									// removeDBFolder(strOriName) then deletes rows still stored
									// under the old path. The renamed row no longer matches that
									// path, so only its descendants are removed.
									ContentValues values = new ContentValues();				
									
									values.put("DisplayName",mStringProcess.cutName(strNewDisplayName));
									values.put("fullPath",strTargetFullPath);
									Uri luri = ContentUris.withAppendedId(CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI, dlinfo.mRecoid);
									long noUpdated = mContext.getContentResolver().update(luri, values, null, null);
									if(dlinfo.mfoldertype == CloudAccountContextInfo.FOLDER_TYPE_FOLDER)
									{
										removeDBFolder(strOriName);
									}
									if(DBG)Log.d(TAG,new StringBuilder("Get noUpdated = ").append(noUpdated).append(" strNewDisplayName=").append(strNewDisplayName).append(" strNewName=").append(strNewName).toString());
									
								}else{
									data.userinfo.setStatus(CloudDataResult.FAIL);
									Log.e(TAG, "Baidu rename error: " + ret.status.message);					
								}		 		
							} catch (Exception e) {
								e.printStackTrace();					
								data.userinfo.setStatus(CloudDataResult.FAIL);
							}		
						}else{
							if(strTargetFullPath == null){
								data.userinfo.setStatus(CloudDataResult.FILENOTFOND);
							}else{
								data.userinfo.setStatus(CloudDataResult.FAIL);
							}
						}
					Message msg=Message.obtain(data.mHandler,data.miStatus,data.userinfo);
					
					data.mHandler.sendMessage(msg);
				}	
			});
			workThread.start();	
		}
	}
	@Override
	public void doLogout(Handler handler) {
		if(DBG)Log.d(TAG, "baidu doLogout ");
		// Clears the token, then deletes the WebView database and cookie files under the app's
		// database directory. This removes the sign-in session kept there.
		mbOauth = null;
		String dbName[] = {"webview.db","webview.db-journal",
					   "webviewCookiesChromium.db","webviewCookiesChromium.db-journal",
					   "webviewCookiesChromiumPrivate.db","webviewCookiesChromiumPrivate.db-journal"};
		for(String name : dbName){
			File dbPath = mContext.getDatabasePath(name);			
			if(DBG)Log.d(TAG, "baidu doLogout IsExists="+dbPath.exists()+ " db Path "+dbPath.getAbsolutePath());
			if(dbPath.exists()){
				boolean remove = dbPath.delete();
				if(DBG)Log.d(TAG, "baidu doLogout remove="+remove);
			}
		}
		
		// Deletes each top-level entry of the cache directory. File.delete leaves subdirectories
		// that are not empty.
		File catchPath = mContext.getCacheDir();
		
		if(catchPath.exists()){
			String list[] = catchPath.list();			
			for(String filename:list){
				File file = new File(catchPath, filename);						
				if(DBG)Log.d(TAG, "baidu doLogout IsExists="+file.exists()+" filename:"+filename);
				if(file.exists()){
					file.delete();
				}
			}
		}
		// Without Mango, the accounts of the Baidu type are removed. With Mango,
		// removeMangoAccount removes the Mango-type accounts instead.
		if(!gIsRunningOnMango)
		{
			Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.melrolia.cloud.baidu");
			for(Account account:accounts){
				AccountManager.get(mContext).removeAccount(account, null, null);
			}
		}else{
			removeMangoAccount();
		}
		MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_LOGOUT,mServername,mServername);
		// Stored account info is cleared before CLOUD_LOGOUT is posted, so the receiver already
		// sees the cleared state.
		QueryDBInfo.removeAccoundInfofromDB(mContext, mServername);
		Message msg1=Message.obtain(handler,data.miStatus,data.userinfo);
		data.mHandler.sendMessage(msg1);
	}
	/**
	 * Scans the whole table and deletes rows whose fullPath equals the cut path or starts with it
	 * plus '/'. For example, "/Baidu/x/pics" matches itself and "/Baidu/x/pics/a.jpg" but not
	 * "/Baidu/x/pics2". The appended slash is what leaves out siblings that share the prefix.
	 */
	private void removeDBFolder(String strFileName) {
		if(DBG)Log.d(TAG, "Baidu remove DB=" + strFileName); 
		String strFolder = mStringProcess.cutLastSlash(strFileName);  
		String strFolderSlash = strFolder+"/";  
		LinkedList<String> idList = new LinkedList<String>();
		Uri uri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;
		Cursor cursor = mContext.getContentResolver().query(uri,CloudStoreInfo.Account_Context_listFile, null, null, null);
		// On an empty table the loop runs zero times. Ids are collected first and only deleted
		// after the cursor is closed.
		cursor.moveToFirst();
		// collect the folder itself and everything below it
		for(int i=0; i<cursor.getCount(); i++){
			String id = cursor.getString(cursor.getColumnIndex("_id"));
			String fullPath = cursor.getString(cursor.getColumnIndex("fullPath"));
			if(fullPath.startsWith(strFolderSlash)){
				idList.add(id);
			}else if(strFolder.equals(fullPath)){
				idList.add(id);
			}
			cursor.moveToNext();
		}
		cursor.close();
		
		while(!idList.isEmpty()){
			removeDBItem(idList.removeFirst());
		}
	}
	
	/**
	 * Deletes one server path and, on a zero error code, removes its row and every row beneath it.
	 * Otherwise it reports FAIL. The status is set to SUCCESS up front, so only the failure branch
	 * changes it.
	 */
	private MessageParameter handleDeleteCommand(Handler handler, String appid, String strFileName) {
		Log.d(TAG," handleDeleteCommand Begin strFileName="+strFileName);
		String rFileName = strFileName;
		MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_DELETE,appid,mServername);
    	mQueryDBInfo.getfilelink(mContext, CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI,
    			mStringProcess.cutLastSlash(rFileName));    	
    	
		data.userinfo.setStatus(CloudDataResult.SUCCESS);
		BaiduPCSClient api = new BaiduPCSClient();
		api.setAccessToken(mbOauth);
		String path = mStringProcess.getBaiduPath(rFileName);				
		PCSSimplefiedResponse ret=api.deleteFile(path);
		if(ret.errorCode == 0){
			removeDBFolder(rFileName);
		}else{						
			Log.e(TAG, "Baidu delete error: " + ret.message);					
			data.userinfo.setStatus(CloudDataResult.FAIL);
		}
		if(DBG)Log.d(TAG," handleDeleteCommand End Status="+data.userinfo.getStatus());
		
		return data;
	}

	/**
	 * Runs handleDownloadCommand on a new thread and posts the MessageParameter it returns. By
	 * then its code may have been changed to CLOUD_DOWNLOAD_CANCEL.
	 */
	private void downloadFileFromCloud(final Handler handler, final String appid, final int iStatus,
			final String strSourceFileName, final String strTargetFileName){
		new Thread()
    	{  
    		
    		@Override    		
    		public void run()
    		{    			
    			final MessageParameter data = new MessageParameter(handler,iStatus,appid,mServername);    			
    			final MessageParameter dataReturn = handleDownloadCommand(data, strSourceFileName, strTargetFileName);
    			if(dataReturn != null){       				
    				Message msg = Message.obtain(dataReturn.mHandler,dataReturn.miStatus,dataReturn.userinfo);		
    				dataReturn.mHandler.sendMessage(msg);
    		    }
    		}
    	}.start(); 
	}
	private MessageParameter handleDownloadCommand(final MessageParameter data,final String strFileName, final String strTmpFilePath){	
		if(DBG)Log.d(TAG, "handleDownloadCommand, strFileName: " + strFileName + ", strTmpFilePath: " + strTmpFilePath
				);
    	DownloadInfo dlinfo = mQueryDBInfo.getfilelink(mContext, CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI,strFileName);    	
    	// Only the directory part of strTmpFilePath is used. The file name comes from the row's
    	// display name through checkDownloadFileName. strTmpFilePath must contain '/', or
    	// substring(0, -1) throws.
    	String strTargetFullPath = mStringProcess.checkDownloadFileName(dlinfo.mDisplayName, strTmpFilePath.substring(0,strTmpFilePath.lastIndexOf("/")));    	
		if(strTargetFullPath == null){
			data.userinfo.setStatus(CloudDataResult.FILENOTFOND);							
		}else {
			// The flag and both paths are reset for every download, so CancelDownload always acts
			// on the latest one.
			dContinue = true;
			dTargetPath = strTargetFullPath;
			if(dTargetPath.lastIndexOf("/")!=-1)
			{
				// "temp_" goes in front of the last path segment. For example, "/sdcard/d/a.jpg"
				// gives "/sdcard/d/temp_a.jpg".
				dTargetTempPath = dTargetPath.substring(0,dTargetPath.lastIndexOf("/")+1)+"temp_"+dTargetPath.substring(dTargetPath.lastIndexOf("/")+1, dTargetPath.length());
			}
			else
			{
				dTargetTempPath = "";
			}
			if(mbOauth != null){	
				if(DBG)Log.d(TAG, "Baidu handleDownloadCommand run with token");
				if(data.miStatus == CloudStorageAccess.CLOUD_OPENFILE){					
		    		// For an open, the local path is stored in the row before the transfer starts.
		    		Updatefiletmppath(data.miStatus, dlinfo.mRecoid,strTargetFullPath);
		    	}if(data.miStatus == CloudStorageAccess.CLOUD_DOWNLOAD){
		    		data.userinfo.setTargetFilePath(strTargetFullPath);
		    	}else{
		    		data.userinfo.setTargetFilePath(strTargetFullPath);} 		   	
		    	data.userinfo.setSourceFilePath(strFileName);
				data.userinfo.setMIMEType(dlinfo.mMIMEType);
				// A zero record id is treated as no matching row and reported as FILENOTFOND
				// without a server call.
				if(dlinfo.mRecoid == 0){
					data.userinfo.setStatus(CloudDataResult.FILENOTFOND);	
				}else{
					BaiduPCSClient api = new BaiduPCSClient();
					api.setAccessToken(mbOauth);
					final String source = mStringProcess.getBaiduPath(strFileName);
					final String target = strTargetFullPath;
					PCSSimplefiedResponse ret = api.downloadFileFromStream(source, target, new BaiduPCSStatusListener(){
						
						@Override
						public void onProgress(long bytes, long total) {
							// Each progress callback posts its own CLOUD_DOWNLOADING message with
							// a new userinfo, so the receiver gets a separate snapshot for every
							// report.
							MessageParameter data_downloading = new MessageParameter(data.mHandler,
									CloudStorageAccess.CLOUD_DOWNLOADING,data.userinfo.getAppID(),mServername);
							data_downloading.userinfo.setTargetFilePath(target);
							data_downloading.userinfo.setSourceFilePath(strFileName);
							data_downloading.userinfo.setMIMEType(dlinfo.mMIMEType);
							data_downloading.userinfo.setStatus(data_downloading.miStatus);
							// Percent as an int, e.g. 750 of 1500 bytes gives 50; multiplying
							// first keeps precision.
							data_downloading.userinfo.setProgress((int)(bytes*100/Math.max(total, 1)));
							data_downloading.userinfo.setDoingFileSize(bytes);
							Message msg1=Message.obtain(data_downloading.mHandler,data_downloading.miStatus,data_downloading.userinfo);
							data_downloading.mHandler.sendMessage(msg1);
							Thread.currentThread().interrupt();
							
						}							
						@Override
						public long progressInterval() {
							return 1500;
						}
						// Read by the PCS client to decide whether to keep streaming. It returns
						// the volatile flag that CancelDownload clears.
						public boolean toContinue(){
							return dContinue;
						}
					});
					// A download whose flag is still set is treated as finished. A nonzero error
					// code gives FAIL, and for -1 any temp_ file is renamed back to the target
					// name.
					if(dContinue){
						if(ret.errorCode != 0){							
							data.userinfo.setStatus(CloudDataResult.FAIL);
							Log.e(TAG, "Baidu download error: " + ret.message);					
						}
						if(ret.errorCode == -1){
							data.userinfo.setStatus(CloudDataResult.FAIL);
							File tempFile = new File(dTargetTempPath);
							if(tempFile!=null && tempFile.exists()){
								tempFile.renameTo(new File(dTargetPath));
							}
						}
					}else{
						// For an open (13) that was cancelled, the stored local path is reset to a
						// single space and the partial file, which the cancel renamed to its temp_
						// name, removed so a later open does not reuse it.
						if(data.miStatus == CloudStorageAccess.CLOUD_OPENFILE){
							Updatefiletmppath(data.miStatus, dlinfo.mRecoid," ");
							File file = new File(strTargetFullPath);
							if(file.exists()){
								file.delete();
							}
							new File(dTargetTempPath).delete();
						}
						// Both the message code and the status change, so the caller receives
						// CLOUD_DOWNLOAD_CANCEL instead of the request's own code.
						data.miStatus = CloudStorageAccess.CLOUD_DOWNLOAD_CANCEL;
						data.userinfo.setStatus(CloudDataResult.CLOUD_DOWNLOAD_CANCEL);
					}
				}
			}
		}
		return data;
	}
	private void Updatefiletmppath(int iStatus, long id, String tmpfolderName) {
		// Writes the path to localfilepath for opens or to thumbnailfilepath for thumbnails, on
		// the row with that _id. Callers only pass these two codes.
		String value = "localfilepath"; 
		ContentValues values = new ContentValues();
		if(iStatus == CloudStorageAccess.CLOUD_OPENFILE){
			values.put(value, tmpfolderName);
		}else if(iStatus == CloudStorageAccess.CLOUD_GET_THUMBNAIL_DONE){
			value = "thumbnailfilepath";
			values.put(value, tmpfolderName);
		}				
		Uri uri = ContentUris.withAppendedId(
				 CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI, id);
		long noUpdated = mContext.getContentResolver().update(uri, values, null, null);
		Log.d(TAG, "Get Updatefiletmppath noUpdated = " + noUpdated);
	}
	private MessageParameter handleUploadCommand(final Handler handler, final String appid, String sourcefile,
			final String targetfile){
		
		// Checks that the local source exists, uploads it to the server path of targetfile with
		// progress messages, then re-lists the target's parent folder so the new file appears in
		// the table. targetfile is split at its last '/'. For example, "/Baidu/x/a.jpg" gives the
		// parent "/Baidu/x" and the name "a.jpg".
		MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_UPLOAD,appid,mServername);    	
    	data.userinfo.setSourceFilePath(sourcefile);
    	data.userinfo.setTargetFilePath(targetfile);
    	File file = new File(sourcefile);
		if(!file.exists()) {
			Log.d(TAG, "\nFile " + sourcefile + "  doesn not exists in the current directory");
			data.userinfo.setStatus(CloudDataResult.FILENOTFOND);					
	    } else {					    			    								    					    		    	    		
	    	
	    	String strfile = targetfile.substring(targetfile.lastIndexOf('/') + 1);
	    	String strfilePath = targetfile.substring(0, targetfile.lastIndexOf('/'));
	    	String strlastFolderName = strfilePath.substring(strfilePath.lastIndexOf('/')+1);
	    	
	    	Log.d(TAG, "strfilePath="+strfilePath+" strfilePath.split(/).length ="+strfilePath.split("/").length);	    	
	    	Log.d(TAG, "strfile="+strfile);
	    	Log.d(TAG, "strlastFolderName="+strlastFolderName);
	    	// This log call needs at least two '/' in targetfile. With fewer, substring(0, -1)
	    	// throws before the upload starts.
	    	Log.d(TAG, "strfilePath.substring(0,strfilePath.lastIndexOf('/'))="+strfilePath.substring(0,strfilePath.lastIndexOf('/')));
				    	
	    	if(mbOauth != null){
					final String tmpFile = sourcefile;     
					final String targetNewfile = mStringProcess.getBaiduPath(targetfile);
					
					BaiduPCSClient api = new BaiduPCSClient();
					api.setAccessToken(mbOauth);
					// Reset before each upload, so a cancel of an earlier upload does not stop
					// this one.
					uContinue = true;	
					PCSFileInfoResponse response = api.uploadFile(tmpFile,targetNewfile,
						new BaiduPCSStatusListener(){	
							
							@Override
							public void onProgress(long bytes, long total) {
								
								MessageParameter data_Upding = new MessageParameter(handler,CloudStorageAccess.CLOUD_UPLOADING,appid,mServername);    	
								data_Upding.userinfo.setSourceFilePath(sourcefile);
								data_Upding.userinfo.setTargetFilePath(targetfile);
								data_Upding.userinfo.setStatus(data_Upding.miStatus);
								// Integer percent computed by multiplying first. Math.max keeps a
								// total of 0 from dividing by zero, so 0 of 0 bytes gives 0.
								data_Upding.userinfo.setProgress((int)(bytes*100/Math.max(total, 1)));
								data_Upding.userinfo.setDoingFileSize(bytes);
								Message msg1=Message.obtain(data_Upding.mHandler,data_Upding.miStatus,data_Upding.userinfo);
								data_Upding.mHandler.sendMessage(msg1);
							}
																						
							@Override
							public long progressInterval() {
								return 1500;
							}
							public boolean toContinue(){
								return uContinue;
							}
						});			
					if(response.status.errorCode != 0){						
						data.userinfo.setStatus(CloudDataResult.FAIL);
						Log.e(TAG, "Baidu download error: " + response.status.message);					
					}
					// For any code other than -1 the parent folder is re-listed. A cleared flag
					// turns the reply into CLOUD_UPLOAD_CANCEL.
					if(response.status.errorCode == -1){
						data.userinfo.setStatus(CloudDataResult.FAIL);
					}else{
						if(!uContinue){
							data.miStatus = CloudStorageAccess.CLOUD_UPLOAD_CANCEL;
							data.userinfo.setStatus(CloudDataResult.CLOUD_UPLOAD_CANCEL);
						}			
						ListSingleContents(strfilePath);
			    		Log.d(TAG,"Upload completed successfully. Check"+strfilePath+" remote folder ");			    		
					}
				}else{					
					data.userinfo.setStatus(CloudDataResult.FAIL);
				}			
	    	}
		return data;
	}	
	private void removeDBItem(String id) {		
		// Deletes one row by _id. Rows that point to it through Parents_id are not touched.
		if(DBG)Log.d(TAG, "removeDBItem id = " + id);	
		mContext.getContentResolver().delete(CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI,
			"_id=?", new String[] {id});
	}	
	private void removeDBFolderItem(DownloadInfo dlinfo){
		// Deletes all descendants of a folder row breadth-first by Parents_id. Each child folder
		// is queued before its row is deleted, so its own children are visited later. The starting
		// row is not deleted here; removeDBFolder(DownloadInfo) deletes it first.
		LinkedList<DownloadInfo> folder = new LinkedList<DownloadInfo>();
		folder.add(dlinfo);
		Uri uri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;
		while(!folder.isEmpty()){
			DownloadInfo data = folder.removeFirst();			
			Cursor cursor = mContext.getContentResolver().query(uri,
					CloudStoreInfo.Account_Context_Projection,
					"(Parents_id =?)", new String[]{Long.toString(data.mRecoid)}, null);
			if(DBG)Log.d(TAG, "Get getfilelink counter = " + cursor.getCount());
			int recordid = cursor.getColumnIndex("_id");
			int filetypeid = cursor.getColumnIndex("Folder_File_Type");
			int refid = cursor.getColumnIndex("Ref");
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				for(int i=0; i<cursor.getCount(); i++){
					DownloadInfo downloadInfo = mQueryDBInfo.newDownloadInfo();
					downloadInfo.mRef = cursor.getString(refid);
					downloadInfo.mRecoid = cursor.getLong(recordid);
					// Only the record id and the folder type drive the walk.
					downloadInfo.mfoldertype = cursor.getInt(filetypeid);							
					if(downloadInfo.mfoldertype == CloudAccountContextInfo.FOLDER_TYPE_FOLDER){
						folder.add(downloadInfo);
					}					
					removeDBItem(Long.toString(downloadInfo.mRecoid));
					cursor.moveToNext();
				}
			}
			cursor.close();		
			if(DBG)Log.d(TAG, " Folder Size="+folder.size());
		}
	}
	
	private void removetmpFiles(String query, String data){
		Uri uri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;
		String tmpFile = null;
		String tmpThumbnailFile = null;
		Cursor cursor = mContext.getContentResolver().query(uri,
				CloudStoreInfo.Account_Context_Projection,
				'('+query+" =?)", new String[]{data}, null);		
		
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			tmpFile = cursor.getString(cursor.getColumnIndex("localfilepath"));
			tmpThumbnailFile = cursor.getString(cursor.getColumnIndex("thumbnailfilepath"));				
		}
		cursor.close();
		if(tmpFile != null){
			File file = new File(tmpFile);
			if(file.exists()){
				file.delete();
			}
		}
		if(tmpThumbnailFile != null){
			File file = new File(tmpThumbnailFile);
			if(file.exists()){
				file.delete();
			}
		}
	}
	
	@Override
	public void resumeUploadFile(Handler handler, String appid, String strSourceFileName,
			String strTargetFileName) {
		// Resumes by starting over. An existing target is deleted on the server and from the table
		// on the calling thread, then the whole file is uploaded again.
		boolean bFind = mStringProcess.isFileExists(CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI, strTargetFileName);
		if(bFind){
			handleDeleteCommand(handler, appid, strTargetFileName);
		}
		UploadFile(handler, appid, strSourceFileName, strTargetFileName);
	}

	@Override
	public void resumeDownloadFile(Handler handler, String appid, String strSourceFileName,
			String strTargetFileName, long localFileSize) {
		// Also starts over: any local target file is deleted, and the whole file is downloaded
		// again.
		File file = new File(strTargetFileName);
		if(file.exists()){
			file.delete();
		}
		DownloadFile(handler, appid, strSourceFileName, strTargetFileName);
	}

	@Override
	public void syncAllfolder() {
		// Runs the full tree sync on the calling thread with whatever token is already set.
		ListAllFolderContents(BaiduRootPath);
	}

	@Override
	public String getAccessToken() {
		// Returns the static token as it is, which may be null or empty. The empty case is only
		// logged.
		if((mbOauth == null) || mbOauth.isEmpty()){
			if(DBG)Log.d(TAG, "getAccessToken mbOauth = " + mbOauth);
		}
		return mbOauth;
	}

	@Override
	public void copyFile(final Handler handler, final String appid, final String strOriName,
			final String strNewName) {
		new Thread()
    	{  
    		@Override    		
    		public void run()
    		{    			
    			final MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_FILE_COPY,appid,mServername);    			
    			data.userinfo.setSourceFilePath(strOriName);
    			// handleCopyFilesCommand writes the result into data's status. The target path is
    			// set afterwards for the reply.
    			handleCopyFilesCommand(appid, strOriName,strNewName, data);
    			data.userinfo.setTargetFilePath(strNewName);
    			if(data != null){       				
    				Message msg = Message.obtain(data.mHandler,data.miStatus,data.userinfo);		
    				data.mHandler.sendMessage(msg);
    		    }
    		}
    	}.start();
	}

	@Override
	public void moveFile(final Handler handler, final String appid, final String strOriName,
			final String strNewName) {
		new Thread()
    	{  
    		@Override    		
    		public void run()
    		{    			
    			final MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_FILE_MOVE,
    					appid,mServername);    			
    			data.userinfo.setSourceFilePath(strOriName); 
    			// Same flow as copyFile. The CLOUD_FILE_MOVE code in data makes
    			// handleCopyFilesCommand call move and remove the source rows.
    			handleCopyFilesCommand(appid, strOriName,strNewName, data);
    			data.userinfo.setTargetFilePath(strNewName);
    			Message msg = Message.obtain(data.mHandler,data.miStatus,data.userinfo);		
				data.mHandler.sendMessage(msg);
    		}
    	}.start();
	}

	private void handleCopyFilesCommand(final String appid, final String sourcefile,
			final String targetfile, MessageParameter data) {
		// Builds one from/to pair per ";;"-separated source. A source is skipped when
		// checkUploadFileName gives no target name in targetfile. All pairs go in one batch
		// request, and with no pairs it reports FAIL without a server call. Copied or moved items
		// are not added to the table here.
		if(DBG)Log.i(TAG, "handleCopyFileCommand data.miStatus ="+data.miStatus+" targetfile="+ targetfile);
		String[] files = sourcefile.split(";;");
		List<PCSFileFromToInfo> multiFilelist  = new LinkedList<PCSFileFromToInfo>();
		for(String file:files){
			PCSFileFromToInfo info = new PCSFileFromToInfo();
			String targetFilename = mStringProcess.checkUploadFileName(CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI, mStringProcess.cutName(file), targetfile);	
			
			if(targetFilename != null){
				info.from = mStringProcess.getBaiduPath(file); 
				info.to = mStringProcess.getBaiduPath(targetFilename);
				if(DBG)Log.d(TAG, "handleCopyFilesCommand info.from = " + info.from);
				if(DBG)Log.d(TAG, "handleCopyFilesCommand info.to = " + info.to);
				multiFilelist.add(info);
			}
		}
		
		if(multiFilelist.isEmpty()){
			data.userinfo.setStatus(CloudDataResult.FAIL);
		}else{
			BaiduPCSClient api = new BaiduPCSClient();
			api.setAccessToken(mbOauth);			
			PCSFileFromToResponse response;
			// status 18 is a move, anything else a copy
			if(CloudStorageAccess.CLOUD_FILE_MOVE == data.miStatus){
				response= api.move(multiFilelist);
			}else{
				response = api.copy(multiFilelist);
			}
			if(response.status.errorCode == 0){
				data.userinfo.setStatus(CloudDataResult.SUCCESS);
				
				if(CloudStorageAccess.CLOUD_FILE_MOVE == data.miStatus ){
					if(!multiFilelist.isEmpty()){
						if(DBG)Log.d(TAG,"remove File multiFilelist.size() = "+multiFilelist.size());
						for(int i=0;i<multiFilelist.size();i++){
							if(DBG)Log.d(TAG,"remove File from = "+multiFilelist.get(i).from);						
							// from is a server path, so "/Baidu" is put in front to match the
							// stored fullPath before the subtree is removed.
							removeDBFolder("/Baidu"+multiFilelist.get(i).from);
						}
					}
				}
			}else{
				data.userinfo.setStatus(CloudDataResult.FAIL);
				Log.e(TAG, "Baidu rename error: " + response.status.message);					
			}
		}
    			
	}
	
	private void removeMangoAccount(){		
		// Removes every account of FIH_ACCOUNT_TYPE, and only when the Mango flag is set.
		if(gIsRunningOnMango){
			Account[] mangoAccounts = AccountManager.get(mContext).getAccountsByType(FIH_ACCOUNT_TYPE);			
			for(Account mango:mangoAccounts){
				AccountManager.get(mContext).removeAccount(mango, null, null);
			}
		}
	}
	private Account[] getMangoAccounts(){
		Account[] mangoAccounts = null;
		if(gIsRunningOnMango){
			mangoAccounts = AccountManager.get(mContext).getAccountsByType(FIH_ACCOUNT_TYPE);
		}
		return mangoAccounts;
	}
	
}
