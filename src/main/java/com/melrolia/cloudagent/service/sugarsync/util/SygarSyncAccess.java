/*
 * Implements CloudStorageAccess for the SugarSync service. Most public operations start a worker
 * thread, call the SugarSync HTTP helper classes and report a CloudDataResult to the caller's
 * Handler in a Message whose what field is the operation code. auth or
 * getAccessToken(Handler,String) gets a refresh token, from the stored database value or from the
 * user's credentials, and then trades it for an access token. Both tokens live in fields that
 * every thread reads, and both are written back to the database. The server folder tree is
 * mirrored into rows at SUGARSYNC_CONTENT_URI. Each listing hands the existing rows of a folder to
 * xmlpaser as removeListData and afterwards deletes whatever entries remain, together with their
 * descendants. setContext must be called before any operation that uses the content resolver,
 * because the constructor leaves mContext null.
 */
package com.melrolia.cloudagent.service.sugarsync.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melrolia.cloudagent.provider.CloudAccountContextInfo;
import com.melrolia.cloudagent.provider.CloudStoreInfo;
import com.melrolia.cloudagent.provider.DlUlContextInfo;
import com.melrolia.cloudagent.service.CloudDataResult;
import com.melrolia.cloudagent.service.CloudStorageAccess;
import com.melrolia.cloudagent.service.sugarsync.auth.AccessToken;
import com.melrolia.cloudagent.service.sugarsync.auth.CreateNewUser;
import com.melrolia.cloudagent.service.sugarsync.auth.RefreshToken;
import com.melrolia.cloudagent.service.sugarsync.file.FileCreation;
import com.melrolia.cloudagent.service.sugarsync.file.FileDeleteAPI;
import com.melrolia.cloudagent.service.sugarsync.file.FileDownloadAPI;
import com.melrolia.cloudagent.service.sugarsync.file.FileInfoManager;
import com.melrolia.cloudagent.service.sugarsync.file.FileUploadAPI;
import com.melrolia.cloudagent.service.sugarsync.userinfo.UserInfo;
import com.melrolia.cloudagent.service.util.MessageParameter;
import com.melrolia.cloudagent.service.util.QueryDBInfo;
import com.melrolia.cloudagent.service.util.StringProcess;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * Every worker thread reads and replaces the token fields without synchronization. Only folder
 * listings are serialized, through mListLock.
 */
public class SygarSyncAccess implements CloudStorageAccess {
	/**
	 * Refresh token taken from the first Location header of the authorization response, or from
	 * the database. getAccessToken(Handler,String) reloads it from the database only while this
	 * field is null.
	 */
	private String mRefreshToken = null;
	/**
	 * Access token taken from the first Location header of the access-token response. Operations
	 * that check it treat a null value, or one shorter than 10 characters, as not logged in and
	 * fetch a new one first.
	 */
	private String mAccessToken = null;
	/**
	 * Used to run XPath queries on response bodies and to pretty-print XML for the debug log.
	 */
	private XmlUtil mXmlUtil = new XmlUtil();
	/**
	 * Shared helper that maps a cloud path to its database row (getfilelink) and that lists the
	 * rows of a folder (queryFolderInfo).
	 */
	private QueryDBInfo mQueryDBInfo  = new QueryDBInfo();
	private UserInfo mUserInfo = new UserInfo();
	private FileCreation mFileCreation;
	private FileUploadAPI mFileUploadAPI;
	private FileDownloadAPI mFileDownloadAPI;
	private FileDeleteAPI mFileDeleteAPI;
	private FileInfoManager mFileInfoManager;
	private StringProcess mStringProcess ;
	private Thread mFileOpen ;
	private Thread mFileDownload;
	/**
	 * Null until setContext is called. Every provider query, update and delete in this class goes
	 * through it.
	 */
	private Context mContext;
	/**
	 * Holds "Stop" or "Running" while a folder listing is in progress. ListFolder and Listfiles
	 * synchronize on mListLock.
	 */
	private String mListFile;
	/**
	 * The lock is static, so listings are serialized across all instances, not just within one.
	 */
	private static final Object mListLock = new Object();
	
	private static final String TAG = "CloudSygarSyncAccess";    
    private static final boolean DBG = true;
    /**
     * Used as the server name in every MessageParameter, as the key for token lookups in the
     * database, and as the root folder name "/SugarSync" in ListAllFolderContents.
     */
    public static final String mServername = "SugarSync";
	
    /**
     * Builds the helper objects once. The upload and download stop flags start false, so the first
     * transfer of a new instance is not treated as cancelled.
     */
    public SygarSyncAccess()
    {
    	mContext = null;
    	mListFile = "Stop";
    	mFileOpen = null;
    	mFileDownload = null;
    	// mContext is still null at this point, so StringProcess gets a null context until
    	// setContext passes the real one on.
    	mStringProcess = new StringProcess(mContext,mServername);
    	mFileCreation = new FileCreation();
    	mFileUploadAPI = new FileUploadAPI();
    	mFileUploadAPI.setStopUpload(false);
    	mFileDownloadAPI = new FileDownloadAPI();
    	mFileDownloadAPI.setStopDownalod(false);
    	mFileDeleteAPI = new FileDeleteAPI();
    	mFileInfoManager = new FileInfoManager();
 
    }
	/**
	 * Replaces only the access token; mRefreshToken is left alone. The log records only whether a
	 * token was set, so the token text itself never reaches the log.
	 */
	@Override
	public void setToken(String strAccessToken)
	{
		mAccessToken = strAccessToken;
		if (DBG)
		{
			Log.d(TAG,"Acctoken set="+(mAccessToken != null));
		}	 
	}
	/**
	 * StringProcess was built with a null context in the constructor, so it must receive the same
	 * context here before any name or path check can touch the provider.
	 */
	@Override
	public void setContext(Context lContext)
	{
		mContext = lContext;	
		mStringProcess.setContext(lContext);
	}
	/**
	 * Only the shared stop flag on mFileUploadAPI is raised. The handler, appid and file name are
	 * ignored, so the request is not tied to one particular upload.
	 */
	@Override
	public void CancelUpload(Handler handler,String appid,String strUploadFileName)
	{		
		mFileUploadAPI.setStopUpload(true);
	}
	/**
	 * Like CancelUpload, this only raises the stop flag on the shared FileDownloadAPI and ignores
	 * all three arguments.
	 */
	@Override
	public void CancelDownload(Handler handler,String appid,String strdownloadFileName)
	{		
		mFileDownloadAPI.setStopDownalod(true);    		
	}
	/**
	 * Sends AUTH_DONE_MSG carrying the current access token. A caller that triggered an operation
	 * therefore learns about a token that was refreshed in the background.
	 */
	private void syncAccessToken(Handler handler,String appid)
	{
		MessageParameter data = new MessageParameter(handler,CloudStorageAccess.AUTH_DONE_MSG,appid,mServername);
        data.userinfo.setAccessToken(mAccessToken);
        Message msg=Message.obtain(handler, data.miStatus,data.userinfo);        
        data.mHandler.sendMessage(msg);
	}
	/**
	 * Fetches the contents of one folder, parses them into the database under strFullPath and
	 * deletes the rows that the parse left in the stale map. The work is done under mListLock so
	 * that it never overlaps a Listfiles run. It is called after a folder is created, after an
	 * upload, and after a download that still fails once it has been retried.
	 */
	private void ListFolder(QueryDBInfo.DownloadInfo dlinfo,String strFullPath)  throws ParserConfigurationException, SAXException,
	IOException, XPathExpressionException
	{
		if (DBG) { Log.d(TAG, " ListFolder is "+mListFile); }
		synchronized(mListLock){
			mListFile = "Running";
			xmlpaser xparser = new xmlpaser(mContext,mServername);
			 // dlinfo.mContentslink is the folder's own link. getFolderContents first fetches that
			 // folder's representation and then follows its contents link.
			 HttpResponse folderContentsResponse = getFolderContents(dlinfo.mContentslink);
		     if (DBG)
		     {
			   	 Log.d(TAG,"folder response="+folderContentsResponse.getResponseBody());
			     Log.d(TAG,"folder name = "+ strFullPath+" dlinfo.mpid="+dlinfo.mpid);
		     }
		     // The existing rows under strFullPath are handed to the parser as removeListData. The
		     // entries still in the map after parserxml returns are removed from the database at
		     // the next step, together with all of their descendants.
		     Map<String,QueryDBInfo.DownloadInfo> infodata = mQueryDBInfo.queryFolderInfo(mContext, CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, strFullPath);
		     xparser.removeListData = infodata;
		     xparser.parserxml(folderContentsResponse.getResponseBody(), xparser.iParserOtherData,strFullPath);
			 removeDBFolder(infodata);
			mListFile = "Stop";
		}
		
	}
	/**
	 * Creates a folder on the server inside its parent and then relists that parent, so the new
	 * folder gets a database row and a link. handleCopyFilesCommand relies on that row when it
	 * copies files into the folder. If the cut path is "/SugarSync/Docs/New", strFullPath becomes
	 * "/SugarSync/Docs" and strName becomes "New".
	 */
	private void handleCreateFolderCommand(String strFolderName)  throws IOException,
		XPathExpressionException, ParserConfigurationException, SAXException

    {
    	if (DBG) { Log.d(TAG, "handleCreateFolderCommand strFolderName="+strFolderName); }
    	String strName = mStringProcess.cutLastSlash(strFolderName);
    	String strFullPath = strName.substring(0, strName.lastIndexOf("/"));
    	strName = strName.substring(strName.lastIndexOf("/")+1);
    	// The parent folder must already have a row. Its mRef, when present, is used in place of
    	// mContentslink, the same choice the upload, copy, delete and rename code makes.
    	QueryDBInfo.DownloadInfo dlinfo = mQueryDBInfo.getfilelink(mContext, CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI,strFullPath);
    	String mContentslink;
    	if (dlinfo.mRef == null)
    		mContentslink = dlinfo.mContentslink;
    	else
    		mContentslink = dlinfo.mRef;
    	 if (DBG)
  	     { Log.d(TAG,"strName="+strName+" strFullPath="+strFullPath+" strFolderContentLink="+mContentslink); }
    	HttpResponse resp = mFileCreation.createFolder(mContentslink,strName,mAccessToken);
    	// A status outside 200–299 throws at this point, so the relisting below happens only after
    	// the server accepted the creation.
    	validateHttpResponse(resp);
    	ListFolder(dlinfo,strFullPath);
    }
		
    
	/**
	 * The whole request runs on a worker thread. Only the last path segment is checked with
	 * checkFilenameValid; an invalid name gives FAIL without any server call. Any of the four
	 * checked exceptions also gives FAIL. A CLOUD_CREATEFOLDER message carrying the target path is
	 * sent on every path through run.
	 */
	@Override
	public void createFolder(final Handler handler,final String appid,final String strFolderName) {
		if (DBG) { Log.i(TAG, "========= createFolder "+" handler="+handler+" appid="+appid+" strFolderName="+strFolderName); }  
		Thread workThread =new Thread() {
	    	 public void run() {
	    		 MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_CREATEFOLDER,appid,mServername);	    		
	    		 data.userinfo.setTargetFilePath(strFolderName);
	    		 if (mStringProcess.checkFilenameValid(mStringProcess.cutName(strFolderName)))
	    		 {	    		 
		    		 try {
		    			 handleCreateFolderCommand(strFolderName);
					} catch (IOException e) {
						e.printStackTrace();
						data.userinfo.setStatus(CloudDataResult.FAIL);
					} catch (XPathExpressionException e) {
						e.printStackTrace();
						data.userinfo.setStatus(CloudDataResult.FAIL);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
						data.userinfo.setStatus(CloudDataResult.FAIL);
					} catch (SAXException e) {
						e.printStackTrace();
						data.userinfo.setStatus(CloudDataResult.FAIL);
					}
	    		 }
	    		 else
	    		 {
	    			data.userinfo.setStatus(CloudDataResult.FAIL);
	    		 }
	             Message msg=Message.obtain(data.mHandler,data.miStatus,data.userinfo);
	             data.mHandler.sendMessage(msg); 
	         } 	         
	     };
	     if (DBG) { Log.d(TAG, "createFolder Start workThread="+workThread); }  
		 workThread.start();	 
	}

	/**
	 * Runs handleUploadCommand on a worker thread. The MessageParameter built here, which already
	 * holds both paths, reports an exception. Otherwise the parameter returned by
	 * handleUploadCommand replaces it.
	 */
	@Override
	public void UploadFile(final Handler handler,final String appid,final String strSourceFileName, final String strTargetFileName) {				
		Thread workThread =new Thread() {
	    	 public void run() {
	    		 MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_UPLOAD,appid,mServername);
	    		 data.userinfo.setSourceFilePath(strSourceFileName);
	    		 data.userinfo.setTargetFilePath(strTargetFileName);
	    		 try {
					// A null result means the upload was cancelled and the partly created file was
					// deleted. Listfiles then reports the folder, so the null check below skips
					// this thread's own message.
					data = handleUploadCommand(handler,appid,strSourceFileName,strTargetFileName);
				} catch (XPathExpressionException e) {
					e.printStackTrace();
					data.userinfo.setStatus(CloudDataResult.FAIL);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
					data.userinfo.setStatus(CloudDataResult.FAIL);
				} catch (IOException e) {
					e.printStackTrace();
					// An IOException is reported as CONNECTFAIL rather than FAIL. The IOExceptions
					// that handleUploadCommand catches itself, around the server calls, never
					// reach this point.
					data.userinfo.setStatus(CloudDataResult.CONNECTFAIL);
				}
	    		 if (data != null)
	    		 {
		             Message msg=Message.obtain(data.mHandler,data.miStatus,data.userinfo);
		             data.mHandler.sendMessage(msg); 
	    		 }
	         }
	     };
	     workThread.start();	 
	     
	}
	/**
	 * The file name may hold several paths separated by ";;"; handleDeleteCommand runs them one by
	 * one on the worker thread and returns a single combined result.
	 */
	@Override
	public void deleteFile(final Handler handler,final String appid, final String strFileName) {
		Thread workThread =new Thread() {
	    	 public void run() {
	    		 MessageParameter data = handleDeleteCommand(handler,appid,strFileName);
	    		 if (data != null)
	    		 {
		             Message msg=Message.obtain(data.mHandler,data.miStatus,data.userinfo);
		             data.mHandler.sendMessage(msg); 
	    		 }
	         }
	     };
	     workThread.start();	 	
		
	}
	/**
	 * Downloads the file into the "ThumbNail" temporary folder and sends CLOUD_GET_THUMBNAIL_DONE
	 * with the requested size and the resize flag set. handleDownloadCommand accepts only
	 * image/jpg and image/jpeg for this code and records the local path in the row's
	 * thumbnailfilepath column.
	 */
	@Override
	public void getThumbNail(final Handler handler,final String appid, final String strFileName, int width, int height) {
	    Thread workThread = new Thread(){
			 public void run() {
				   	MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_GET_THUMBNAIL_DONE,appid,mServername);
				   	data.mXMax = width;
					data.mYMax = height;
					data.misNeedResize = true;
					try {
						String tempfolder = mStringProcess.getTmpPath("ThumbNail",strFileName);
						if (DBG) { Log.d(TAG, "Thumbnail Path="+tempfolder+" strFileName="+strFileName); }
						// A null temporary folder gives STORAGEERROR. A null name from
						// checkDownloadFileName gives FILENOTFOND. In both cases no download is
						// attempted.
						if (tempfolder != null)
						{
							String strTargetFullPath = mStringProcess.checkDownloadFileName(mStringProcess.cutName(strFileName),tempfolder);
							if (strTargetFullPath != null)
							{
								data = handleDownloadCommand(data,strFileName,strTargetFullPath);
							}
							else
							{
								data.userinfo.setStatus(CloudDataResult.FILENOTFOND);
							}
						}
						else
						{
							data.userinfo.setStatus(CloudDataResult.STORAGEERROR);
						}
					} catch (XPathExpressionException e) {
						e.printStackTrace();
						data.userinfo.setStatus(CloudDataResult.FAIL);
					}
	    		 if (data != null)
	    		 {
		             Message msg=Message.obtain(data.mHandler,data.miStatus,data.userinfo);
		             data.mHandler.sendMessage(msg); 
	    		 }
			 }
		 };
		 workThread.start();	 
	}
	/**
	 * Works out the temporary paths on the calling thread. The download into the "tmp" folder runs
	 * on a worker; otherwise the failure is reported at once from this thread.
	 */
	@Override
	public void OpenFile(Handler handler,String appid,String strFileName) 
	{		
		String tempfolder = mStringProcess.getTmpPath("tmp",strFileName);
		// checkDownloadFileName is called even when tempfolder is null. The check below then picks
		// FILENOTFOND when the target name is null, whatever the folder's value, and STORAGEERROR
		// only when the folder alone is null.
		String strTargetFullPath = mStringProcess.checkDownloadFileName(mStringProcess.cutName(strFileName),tempfolder);
		if (tempfolder != null && strTargetFullPath != null)
		{
			downloadFileFromCloud(handler,appid,CloudStorageAccess.CLOUD_OPENFILE,strFileName,strTargetFullPath).start();
		}
		else
		{					
			MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_OPENFILE,appid,mServername);			
			if (strTargetFullPath == null)
			{
				data.userinfo.setStatus(CloudDataResult.FILENOTFOND);
			}
			else
				data.userinfo.setStatus(CloudDataResult.STORAGEERROR);
			Message msg=Message.obtain(data.mHandler,data.miStatus,data.userinfo);
            data.mHandler.sendMessage(msg); 
		}
	}
		
	/**
	 * Returns an unstarted thread; the caller starts it. iStatus becomes the message code and also
	 * selects the branches that handleDownloadCommand takes, such as recording a temporary path or
	 * creating a separate progress parameter.
	 */
	private Thread downloadFileFromCloud(final Handler handler,final String appid, final int iStatus, final String strSourceFileName,final String strTargetFileName)
	{
		return new Thread() {
			public void run() {
				MessageParameter data =  new MessageParameter(handler,iStatus,appid,mServername);
		    	try {
					data = handleDownloadCommand(data,strSourceFileName,strTargetFileName);
				} catch (XPathExpressionException e) {
					e.printStackTrace();
				}
    		    // handleDownloadCommand returns null after a cancelled download, and in that case
    		    // no message is sent.
    		    if (data != null)
		    	{
		             Message msg=Message.obtain(data.mHandler,data.miStatus,data.userinfo);
		             data.mHandler.sendMessage(msg); 
		    	}
	         }
	     };		    	                   
		
	}

	/**
	 * Refreshes the listing on a worker thread while holding mListLock. An empty table triggers a
	 * full crawl through ListAllFolderContents. Otherwise a WAITLISTFILES message goes out first,
	 * and then only the requested folder, or the root, is re-read. The final message reports
	 * SUCCESS or the first failure status that was set.
	 */
	@Override
	public void Listfiles(final Handler handler,final String appid,final String strFolderName)
	{	
		Thread workThread = new Thread() {
	    	 public void run() {
	    		 if (DBG) { Log.d(TAG, " Listfiles is "+mListFile); }
    		     synchronized(mListLock){
    		 	 mListFile = "Running";
			     MessageParameter data =  new MessageParameter(handler,CloudStorageAccess.CLOUD_FOLDER_LIST,appid,mServername);
			     data.userinfo.setSourceFilePath(strFolderName);
				 // Only the row count is needed here. It decides between a full crawl (zero rows)
				 // and a refresh of the single folder that was asked for.
				 Cursor cursor = mContext.getContentResolver().query(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, new String[]{"_id"} , 
						  null, null, null);
				 if (DBG) { Log.d(TAG, "Get Listfiles counter = "+ cursor.getCount()); }
				 int idbSize = cursor.getCount();
				 cursor.close();
				 if (mAccessToken == null || mAccessToken.length() < 10)
				 {
					// getAccessToken(Handler,String) reloads the token and also sends an
					// AUTH_DONE_MSG. When it fails, NOLOGINININFO is sent and the thread returns
					// without listing.
					boolean islogin = getAccessToken(data.mHandler,data.userinfo.getAppID());
					if (!islogin)
					{
						data.userinfo.setStatus(CloudDataResult.NOLOGINININFO);
						Message msg=Message.obtain(handler,data.miStatus,data.userinfo);
	                    data.mHandler.sendMessage(msg); 
						return;
					}
				 }
				 if ( idbSize == 0 )
				 {
				   try {
					   // A false result from ListAllFolderContents means only that the user-info
					   // response was null, and it is mapped to FAIL.
					   data.userinfo.setStatus((ListAllFolderContents())? CloudDataResult.SUCCESS:CloudDataResult.FAIL);
				  } catch (XPathExpressionException e) {
					  e.printStackTrace();
					  data.userinfo.setStatus(CloudDataResult.FAIL);
				  } catch (IOException e) {
					  e.printStackTrace();
					  data.userinfo.setStatus(CloudDataResult.FAIL);
				  } catch (ParserConfigurationException e) {
					 e.printStackTrace();
					 data.userinfo.setStatus(CloudDataResult.FAIL);
				  } catch (SAXException e) {
					 e.printStackTrace();
					 data.userinfo.setStatus(CloudDataResult.FAIL);
				  }
    		   }
			 else
			 {
				 QueryDBInfo.DownloadInfo dlinfo;
				 // The interim message with status 12 carries a copy, since the final message
				 // below goes on with the same userinfo object.
				 data.userinfo.setStatus(CloudDataResult.WAITLISTFILES);						 				
				 Message msg=Message.obtain(data.mHandler,data.miStatus,new CloudDataResult(data.userinfo));
                 data.mHandler.sendMessage(msg);
				 String fullname = mStringProcess.cutLastSlash(strFolderName);
			     // A record id of 0 from getfilelink is handled below as the root, which is listed
			     // from the user-info document instead of from a folder link.
			     dlinfo = mQueryDBInfo.getfilelink(mContext, CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI,fullname);													
				 xmlpaser xparser = new xmlpaser(mContext,mServername);
				 Map<String,QueryDBInfo.DownloadInfo> infodata;
				 if (DBG) { Log.d(TAG, "Get strFolderName= "+strFolderName+" fullname="+fullname); }
				 if (dlinfo.mRecoid == 0)
				 { //Root Directory
					 // At the root the stale candidates are the rows of USERINFO type whose parent
					 // id is 0. queryRootInfo returns null when there are none, and removeDBFolder
					 // ignores a null map.
					 infodata = queryRootInfo();
					 try {
						 HttpResponse folderContentsResponse = mUserInfo.getUserInfo(mAccessToken);
						 xparser.removeListData = infodata;
						 xparser.parserxml(folderContentsResponse.getResponseBody(),xparser.iParserUserInfo,fullname);
						 // Each folder the parser queued gets getFolderInfo, which reads its
						 // timeCreated value from the server and stores it as LastModified.
						 while (!xparser.mFolderinfo.isEmpty())
						 {
							 xmlpaser.FolderInfo info = xparser.mFolderinfo.removeFirst();
							 if (DBG) { Log.d(TAG, "II LinkSize="+xparser.mFolderinfo.size());
							 		  Log.d(TAG, "DisplayName="+info.strDisplayName+" info.bUserinfo="+info.bUserinfo);							 		
							 }
							 getFolderInfo(info);
						 }
					 } catch (ParserConfigurationException e) {
						 e.printStackTrace();
						 data.userinfo.setStatus(CloudDataResult.FAIL);
					 } catch (SAXException e) {
						 e.printStackTrace();
						 data.userinfo.setStatus(CloudDataResult.FAIL);
					 } catch (IOException e) {
						 e.printStackTrace();
						 data.userinfo.setStatus(CloudDataResult.FAIL);
					 } catch (XPathExpressionException e) {
						 e.printStackTrace();
						 data.userinfo.setStatus(CloudDataResult.FAIL);
					 }
					 
					// At the root, stale rows are removed after the timestamp loop, while the
					// folder branch below removes them before its loop. The deleted rows are never
					// among the queued FolderInfo records whose ids getFolderInfo updates.
					removeDBFolder(infodata);
				}
			 	else if (dlinfo.mfoldertype == CloudAccountContextInfo.FOLDER_TYPE_FOLDER)
			 	{	
		    	 try {
						HttpResponse folderContentsResponse = getFolderContents(dlinfo.mContentslink);									
						if (DBG) {Log.d(TAG, "folder name = "+fullname+" dlinfo.mpid="+dlinfo.mpid); }
						infodata = mQueryDBInfo.queryFolderInfo(mContext, CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, fullname);
						xparser.removeListData = infodata;
						xparser.parserxml(folderContentsResponse.getResponseBody(), xparser.iParserOtherData,fullname);
						removeDBFolder(infodata);
						while (!xparser.mFolderinfo.isEmpty())
						{
							 xmlpaser.FolderInfo info = xparser.mFolderinfo.removeFirst();
							 if (DBG) { Log.w(TAG, "II LinkSize="+xparser.mFolderinfo.size());
							 		  Log.d(TAG, "DisplayName="+info.strDisplayName+" info.bUserinfo="+info.bUserinfo);							 		
							 }
							 getFolderInfo(info);
						 }									
		    		} catch (XPathExpressionException e) {
						e.printStackTrace();
						data.userinfo.setStatus(CloudDataResult.FAIL);
					} catch (IOException e) {
						e.printStackTrace();
						data.userinfo.setStatus(CloudDataResult.FAIL);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
						data.userinfo.setStatus(CloudDataResult.FAIL);
					} catch (SAXException e) {
						e.printStackTrace();
						data.userinfo.setStatus(CloudDataResult.FAIL);
					}
			 	 }
				 else
				 {
					  data.userinfo.setStatus(CloudDataResult.FAIL);
				 }
			 	}
			 	// The interim status 12 becomes 0 for the final message; a failure keeps its status.
			 	if (data.userinfo.getStatus() == CloudDataResult.WAITLISTFILES)
			 		data.userinfo.setStatus(CloudDataResult.SUCCESS);
			 	Message msg1=Message.obtain(data.mHandler,data.miStatus,data.userinfo);
                data.mHandler.sendMessage(msg1);
			}
    	    // The marker is reset after the lock is released. It only feeds the debug log in
    	    // ListFolder and Listfiles and plays no part in the locking itself.
    	    mListFile = "Stop";
	      }
	    };
	    workThread.start();
	}
	/**
	 * An access token longer than 10 characters is sent back at once, from the calling thread.
	 * Otherwise a worker takes the refresh token from the database when it is non-empty, or
	 * obtains one from the given username and password. It then fetches an access token and stores
	 * both tokens. An IOException reports CONNECTFAIL and any other exception reports FAIL.
	 */
	@Override
	public void auth(final Handler handler,final String appid,final String username,final String password) {
		// The stored refresh token is read on the calling thread before any branch is chosen. The
		// worker thread below captures this local copy, not the field.
		String lRefreshToken = QueryDBInfo.getDBRefreshTokenToken(mContext, mServername);
		if (mAccessToken != null &&  mAccessToken.length() > 10)
		{
			if (DBG)
			{
				Log.d(TAG,"accessToken = "+mAccessToken.length());
			}
			MessageParameter data = new MessageParameter(handler,CloudStorageAccess.AUTH_DONE_MSG,appid,mServername);	
			data.userinfo.setAccessToken(mAccessToken);
            Message msg=Message.obtain(handler, data.miStatus,data.userinfo);        
            data.mHandler.sendMessage(msg);
		}
		else
		{
			new Thread() {
			 public void run() {
			    	MessageParameter data = new MessageParameter(handler,CloudStorageAccess.AUTH_DONE_MSG,appid,mServername);
					try {
						data.mStrUsername = username;
						data.mStrPassword = password;
						if (lRefreshToken == null || (lRefreshToken != null && lRefreshToken.isEmpty()))
							mRefreshToken = getRefreshToken(data.mStrUsername,data.mStrPassword);
						else
							mRefreshToken = lRefreshToken;
						if (DBG)
						{
							Log.d(TAG,"refreshToken set="+(mRefreshToken != null));
						}
						// getAccessToken(String) returns null when the server answers with a
						// status above 299. That null is then sent to the caller and also saved to
						// the database.
						mAccessToken = getAccessToken(mRefreshToken);
						data.userinfo.setAccessToken(mAccessToken);
						if (DBG)
						{
							Log.d(TAG,"accessToken set="+(mAccessToken != null));
						}
						QueryDBInfo.updateAccoundInfointoDB(mContext, mServername, mRefreshToken, mAccessToken);
					}
					catch (IOException e) {
						Log.w(TAG,e.toString(),e);
						data.userinfo.setStatus(CloudDataResult.CONNECTFAIL);
					}
					catch (Exception e) {
						Log.w(TAG,e.toString(),e);
						data.userinfo.setStatus(CloudDataResult.FAIL);
					} 
		            Message msg=Message.obtain(handler, data.miStatus,data.userinfo);
		            data.mHandler.sendMessage(msg);
		    }
			}.start();
		}
	
	}
	/**
	 * Fetches the user document on a worker thread, reloading the access token first if it is
	 * missing, and returns the raw XML body as the data result. The finally block sends the result
	 * message however the try block ends.
	 */
	@Override
	public void getUserInfo(final Handler handler,final String appid) throws IOException {
		new Thread() {
			 public void run() {
			    	MessageParameter data = new MessageParameter(handler,CloudStorageAccess.USERINFO_MSG,appid,mServername);
			    	try {
			    		if (mAccessToken == null || mAccessToken.length() < 10)
						{
							boolean islogin = getAccessToken(data.mHandler,data.userinfo.getAppID());
							if (!islogin)
							{
								data.userinfo.setStatus(CloudDataResult.NOLOGINININFO);
								Message msg=Message.obtain(handler,data.miStatus,data.userinfo);
			                    data.mHandler.sendMessage(msg); 
								return;
							}
						}
						HttpResponse httpResponse = mUserInfo.getUserInfo(mAccessToken);
						if (DBG)
						{
							Log.d(TAG, "***** getUserInfo *****\n" + httpResponse.toString());
						}
						// A status outside 200–299 throws an IOException, which the catch below
						// maps to FAIL, so no error body is passed on as data.
						validateHttpResponse(httpResponse);
						data.userinfo.setDataResult(httpResponse.getResponseBody());						
					}
					catch (IOException e) {
						Log.w(TAG,e.toString(),e);
						data.userinfo.setStatus(CloudDataResult.FAIL);
					}
					finally
					{
			            Message msg=Message.obtain(data.mHandler,data.miStatus,data.userinfo);
			            data.mHandler.sendMessage(msg);
					}
			    }
		 }.start();			    	
	}


	/**
	 * Returns the first Location header value as the refresh token. Any status above 299 logs the
	 * error and returns null. A status below 200 is not rejected here, unlike in
	 * validateHttpResponse.
	 */
	private String getRefreshToken(String username, String password) throws IOException
	{
		String Respurls=null;
		RefreshToken refreshToken = new RefreshToken();
		HttpResponse httpResponse = refreshToken.getAuthorizationResponse(username, password);

		if (httpResponse.getHttpStatusCode() > 299)
		{
			Log.w(TAG,"Error while getting refresh token!");
			if (DBG)
			{
				printResponse(httpResponse);
			}

		}
		else
		{
			Respurls = httpResponse.getHeader("Location").get(0);
		}
		return Respurls;
	}

	/**
	 * Same pattern as getRefreshToken: the first Location header of a response with status 299 or
	 * lower is the token, and a higher status gives null.
	 */
	private String getAccessToken(String refreshToken) throws IOException
	{
		String Respurls=null;
		AccessToken accessToken = new AccessToken();
		HttpResponse httpResponse = accessToken.getAccessTokenResponse(refreshToken);


		if (httpResponse.getHttpStatusCode() > 299)
		{
			Log.w(TAG,"Error while getting access token!");
			if (DBG)
			{
				printResponse(httpResponse);
			}

		}
		else
		{
			if (DBG)
			{
				Log.d(TAG,"AccessToken="+httpResponse.getResponseBody());
			}
			Respurls = httpResponse.getHeader("Location").get(0);
		}
		return Respurls;
	}

	/**
	 * Tries to pretty-print the body as XML. If formatting throws any exception, the raw body is
	 * logged instead, so logging a response never throws.
	 */
	private void printResponse(HttpResponse response) {
		Log.d(TAG, "STATUS CODE: " + response.getHttpStatusCode());
		String responseBodyString;
		try {
			responseBodyString = mXmlUtil.formatXml(response.getResponseBody());
		} catch (Exception e) {
			responseBodyString = response.getResponseBody();
		}
		Log.d(TAG, "RESPONSE BODY:\n" + responseBodyString);
	}
	
	/**
	 * Only statuses 200–299 pass. A 304 or a 100 is logged and thrown just like a 500. Many
	 * callers depend on this throw to skip their follow-up steps.
	 */
	private void validateHttpResponse(HttpResponse httpResponse) throws IOException {
		if (httpResponse.getHttpStatusCode() > 299
		  || httpResponse.getHttpStatusCode() < 200) {
			printResponse(httpResponse);
			throw new IOException("HTTP ERROR!" + " ...getHttpStatusCode=" + httpResponse.getHttpStatusCode());
		}
	}

	/**
	 * Crawls the whole account into the database. It starts from the user document under the path
	 * "/SugarSync", then repeatedly takes the first entry of xparser.mFolderinfo, parses that
	 * folder's contents with the same parser and records its timestamp. The walk therefore covers
	 * whatever folders the parser queues, and it ends once the queue is empty. The method returns
	 * false only when the first user-info response is null.
	 */
	private boolean ListAllFolderContents() throws IOException, ParserConfigurationException, SAXException,
	XPathExpressionException
	{
		String strfullPath="";
		xmlpaser xparser = new xmlpaser(mContext,mServername);
		if (DBG)
		{Log.d(TAG,"ListAllFolderContents");}
		HttpResponse ContentsResponse = mUserInfo.getUserInfo(mAccessToken);
		strfullPath = strfullPath+"/"+mServername;
		boolean retv = true;
		if (ContentsResponse == null)
			retv = false;
		else
		{

			Map<String,QueryDBInfo.DownloadInfo> infodata = queryRootInfo();
			xparser.removeListData = infodata;
			// Parsing the user document with iParserUserInfo fills mFolderinfo with the top-level
			// links. Rows of USERINFO type that are left in the map afterwards are deleted on the
			// next line.
			xparser.parserxml(ContentsResponse.getResponseBody(), xparser.iParserUserInfo,strfullPath);
			removeDBFolder(infodata);
			if (DBG)
			{Log.d(TAG,"OO StrPAth="+strfullPath+"  LinkSize="+xparser.mFolderinfo.size());}
			while (!xparser.mFolderinfo.isEmpty())
			{
				xmlpaser.FolderInfo info = xparser.mFolderinfo.removeFirst();
				strfullPath = info.strFullPath ;
				if (DBG)
				{
					Log.w(TAG,"II StrPAth="+strfullPath+"  LinkSize="+xparser.mFolderinfo.size()); 
					Log.d(TAG,"DisplayName="+info.strDisplayName+" info.bUserinfo="+info.bUserinfo+
							" info.strContentLink="+info.strContentLink);
				}

				// Entries that came from the user document go through getFolderContents, which
				// fetches the representation and then its contents link. Other entries are fetched
				// directly with a GET on strContentLink.
				if (info.bUserinfo)
				{
					ContentsResponse = getFolderContents(info.strContentLink);
				}
				else
				{
					ContentsResponse = SugarSyncHTTPGetUtil.getRequest(info.strContentLink,mAccessToken);
				}

				// A null response skips the parse and the stale-row cleanup for that folder, but
				// its timestamp is still requested below.
				if (ContentsResponse != null)
				{
					infodata = mQueryDBInfo.queryFolderInfo(mContext, CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, strfullPath);
					xparser.removeListData = infodata;
					xparser.parserxml(ContentsResponse.getResponseBody(), xparser.iParserOtherData,strfullPath);
					removeDBFolder(infodata);

				}
				getFolderInfo(info);
			}
		}
		return retv;
	}
	/**
	 * Updates the LastModified column of row info.iDBRecordID from the folder's server info. The
	 * link used is strRef when it is non-empty and strContentLink otherwise. An IOException while
	 * fetching leaves the row unchanged.
	 */
	private void getFolderInfo(xmlpaser.FolderInfo info) throws XPathExpressionException
	{
		String fileDataURL;
		if (info.strRef == null || info.strRef.length() == 0)
		{
			fileDataURL = info.strContentLink;
		}
		else
		{
			fileDataURL = info.strRef;
		}
		
		HttpResponse ContentsResponse = null;
		try {
			ContentsResponse = mFileInfoManager.downloadInfo(fileDataURL,mAccessToken);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (ContentsResponse != null)
		{
			if (DBG)
			{Log.d(TAG," response="+ContentsResponse.getResponseBody());}
			// Only the first /folder/timeCreated text node is used. StringProcess.updateTime
			// converts it to the stored form before the row update by id.
			String strContents = mXmlUtil.getNodeValues(ContentsResponse.getResponseBody(), "/folder/timeCreated/text()").get(0);
			if (DBG)
			{Log.d(TAG," response="+strContents+" ID="+info.iDBRecordID);}
			 ContentValues values = new ContentValues();
			 values.put("LastModified", StringProcess.updateTime(strContents));
			 final	Uri uri = ContentUris.withAppendedId(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, info.iDBRecordID);
			 long noUpdated = mContext.getContentResolver().update(uri, values, null, null);
			 if (DBG)
			 { Log.d(TAG, "Get Updatefiletmppath noUpdated = "+noUpdated);}
		}
	}
	/**
	 * Walks a slash-separated path down from the user document. For "/SugarSync/syncFolders/Docs"
	 * the split gives "", "SugarSync", "syncFolders" and "Docs". At i 0 nothing is done; at i 1
	 * the user info is fetched; at i 2 the link at /user/syncFolders/text() is followed; at i 3
	 * the folder collection named "Docs" is found in those contents and fetched.
	 */
	private HttpResponse ListFolderContents (String folderName) throws ParserConfigurationException, SAXException,
			IOException, XPathExpressionException
			{
		String strfullPath = "/";
		HttpResponse ContentsResponse = null;
		int i=0;
		String[] strFolderName = folderName.split("/");
		for (String filename : strFolderName)
		{
			if (DBG)
			{Log.v(TAG,"Folder="+filename);}
			// A path with no slash, such as "Docs", splits into one element and returns null. When
			// a step finds no link, the previous response is kept and the walk continues.
			if (strFolderName.length <= 1)
			{
				ContentsResponse = null;
				if (DBG)
				{Log.d(TAG,"(strFolderName.length <= 1)");}
				break;
			}
			else
			{
				if (i == 1)
				{
					ContentsResponse = mUserInfo.getUserInfo(mAccessToken);
					strfullPath = strfullPath+"/"+filename;
					if (ContentsResponse == null)
						return ContentsResponse;
					if (DBG)
					{Log.d(TAG,ContentsResponse.toString());}
				}
				if (i > 1)
				{
					String FolderLink = null;
					strfullPath = strfullPath+"/"+filename;
					try {
						if (i == 2)
						{
							if (DBG)
							{Log.d(TAG,"File PATH= /user/"+filename+"/text()");}
							FolderLink = mXmlUtil.getNodeValues(ContentsResponse.getResponseBody(), "/user/"+filename+"/text()").get(0);
						}
						else
						{
							//Folder Contents
							FolderLink = parserContents(filename,ContentsResponse.getResponseBody(),"folder");
						}
					} catch (XPathExpressionException e) {
						e.printStackTrace();
					}
					if (DBG)
					{Log.d(TAG,"PATH="+FolderLink);}
					if (FolderLink != null && FolderLink.length() > 0)
					{
						ContentsResponse = getFolderContents(FolderLink);
					}
				}
				i++;
			}
		}										
	    return ContentsResponse;
}
	/**
	 * Looks up a child of a collectionContents document by display name. The type "folder" returns
	 * the contents link of the matching folder collection; any other type returns the fileData
	 * link of the matching file. The first match is returned, or null when nothing matches.
	 */
	private String parserContents(String filename,String strBody,String strType) throws XPathExpressionException
	{
		List<String> strContents;
		if (strType.equals("folder"))
		{
			strContents = mXmlUtil.getNodeValues(strBody, "/collectionContents/collection[@type=\"folder\"][displayName=\""+filename+"\"]/contents/text()");
		}
		else
		{
			strContents = mXmlUtil.getNodeValues(strBody, "/collectionContents/file[displayName=\""+filename+"\"]/fileData/text()");
		}
		String FolderLink = null;
		if (strContents.isEmpty())
			return null;
		FolderLink = strContents.get(0);
		return FolderLink;
	}
	private HttpResponse getFileContents(String strfilePath) throws XPathExpressionException,
	ParserConfigurationException, SAXException, IOException
	{
		return ListFolderContents(strfilePath);
	}
	/**
	 * Two requests: the folder representation first, then, if it has a /folder/contents link, that
	 * link. With no contents link the representation itself is returned. Both responses must pass
	 * validateHttpResponse.
	 */
	private HttpResponse getFolderContents(String strFolderName) throws XPathExpressionException,IOException
	{
		HttpResponse folderResponse = getMagicFolderRepresentation(strFolderName);
		validateHttpResponse(folderResponse);

		HttpResponse folderContentsResponse;
		List<String> strContentsLinks = mXmlUtil.getNodeValues(folderResponse.getResponseBody(), "/folder/contents/text()");			
		if (strContentsLinks == null || strContentsLinks.isEmpty())
			folderContentsResponse = folderResponse;
		else
		{
			String strContentsLink = strContentsLinks.get(0);
			if (DBG)
			{
				Log.d(TAG,"Contents PATH="+strContentsLink);
			}
			folderContentsResponse = SugarSyncHTTPGetUtil.getRequest(strContentsLink, mAccessToken);
			validateHttpResponse(folderContentsResponse);
		}
		if (DBG)
		{
			Log.d(TAG,"folderContentsResponse="+folderContentsResponse);
		}
		return folderContentsResponse;
}
	/**
	 * A single GET with the access token. A status outside 200–299 throws before the response is
	 * returned.
	 */
	private HttpResponse getMagicFolderRepresentation(String magicBriefcaseFolderLink) throws IOException, XPathExpressionException
	{
		HttpResponse folderRepresentationResponse = SugarSyncHTTPGetUtil.getRequest(magicBriefcaseFolderLink,mAccessToken);
		validateHttpResponse(folderRepresentationResponse);
		return folderRepresentationResponse;
	}

	/**
	 * Uploads a local file in steps. It creates the file entry in the target folder, sends the
	 * bytes to the entry's Location plus "/data", relists the folder, and for images writes the
	 * pixel size into the entry's info. data_Upding, coded CLOUD_UPLOADING with the same paths, is
	 * handed to uploadFile. Its status is then checked for CLOUD_UPLOAD_CANCEL, which deletes the
	 * new entry and returns null.
	 */
	private MessageParameter handleUploadCommand(Handler handler,String appid,String sourcefile,String targetfile) throws XPathExpressionException,
	ParserConfigurationException, SAXException, IOException{
		 MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_UPLOAD,appid,mServername);	
		 MessageParameter data_Upding = new MessageParameter(handler,CloudStorageAccess.CLOUD_UPLOADING,appid,mServername);
		 if (DBG) { Log.i(TAG, "handleUploadCommand targetfile="+targetfile); }  
		 data.userinfo.setSourceFilePath(sourcefile);
		 data_Upding.userinfo.setSourceFilePath(sourcefile);
		 data.userinfo.setTargetFilePath(targetfile);
		 data_Upding.userinfo.setTargetFilePath(targetfile);
	     // A missing source file returns FILENOTFOND without contacting the server.
	     if (!new File(sourcefile).exists()){
	    	 	data.userinfo.setStatus(CloudDataResult.FILENOTFOND);
	            if (DBG) { Log.d(TAG, "\nFile "+sourcefile +"  doesn not exists in the current directory"); }
	     }
		 else{
			 // For "/SugarSync/Docs/a.jpg" the target folder is "/SugarSync/Docs". That folder
			 // needs a database row, because its link is where the file entry is created.
			 String strTargetFolder= targetfile.substring(0,targetfile.lastIndexOf("/"));
		     String strfileName = mStringProcess.cutName(targetfile);
		     if (DBG) { Log.d(TAG, "handleUploadCommand strTargetFolder="+strTargetFolder+"  strfileName="+strfileName); }
			 QueryDBInfo.DownloadInfo dlinfo;
			 dlinfo = mQueryDBInfo.getfilelink(mContext, CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI,strTargetFolder);														
			 if (DBG)
			 { Log.d(TAG, "Folder ContentLink="+dlinfo.mContentslink+" dlinfo="+dlinfo); }
			 HttpResponse resp = null;
			 try {
				String strMIMETYPE = mStringProcess.findMIMETypeFromFilename(sourcefile);
				
				resp = mFileCreation.createFile((dlinfo.mRef == null)? dlinfo.mContentslink:dlinfo.mRef, strfileName, strMIMETYPE, mAccessToken);
				validateHttpResponse(resp);
				
				if (DBG)
				{
					Log.d(TAG," Res="+resp.getResponseBody());
				}
				// The Location header of the creation response is the new file's info URL. The
				// bytes go to that URL plus "/data", and the URL alone is used for the info update
				// and for any delete.
				String fileDataURL = resp.getHeader("Location").get(0);
				String fileDataUrl = resp.getHeader("Location").get(0)+"/data" ;
				if (DBG)
				{
					Log.d(TAG, "fileDataUrl="+fileDataUrl+" sourcefile="+sourcefile);
                }                  
				resp = mFileUploadAPI.uploadFile(fileDataUrl, sourcefile,mAccessToken,data_Upding);
				validateHttpResponse(resp);
                // The folder is relisted before the cancel check, so the new entry gets a row even
                // when it is about to be deleted.
                ListFolder(dlinfo,strTargetFolder);
                // The size update is only attempted for MIME types starting with "image" and only
                // when the upload was not cancelled.
                if (strMIMETYPE.startsWith("image") && data_Upding.userinfo.getStatus() != CloudDataResult.CLOUD_UPLOAD_CANCEL)
                {
                	HttpResponse ContentsResponse = null;
                	try {
						// A failure to read the info back is rethrown. The outer catch then
						// reports the whole upload as FAIL even though the bytes were already
						// sent.
						ContentsResponse = mFileInfoManager.downloadInfo(fileDataURL,mAccessToken);
					} catch (IOException e) {
						e.printStackTrace();
						// Reported as a failed upload, like a failed info update below.
						throw e;
					}
                Log.i(TAG, "ContentsResponse="+ContentsResponse);
                Log.i(TAG, "ContentsResponse getResponseBody="+ContentsResponse.getResponseBody());
				// The template replaces the "</file>" marker in the fetched info document. The
				// height and width read from the local bitmap are put in that order, with rotation
				// 0. If decoding fails, both stay 0.
				String CREATE_IMAGE_FILE_REQUEST_TEMPLATE = "<image><height>%s</height><width>%s</width>"
							+ "<rotation>0</rotation></image></file>";
				int height=0,width=0;
				try {					
					Bitmap _bitmapPreScale = BitmapFactory.decodeFile(sourcefile);
					width = _bitmapPreScale.getWidth();
					height = _bitmapPreScale.getHeight();
				} catch (Exception e) {
					Log.w(TAG, e);
				}             
				Log.d(TAG, "Upload File Resolution "+width+"X"+height);
				String strUpdateXml = ContentsResponse.getResponseBody();
				strUpdateXml = strUpdateXml.replace("</file>", String.format(CREATE_IMAGE_FILE_REQUEST_TEMPLATE,height,width));
				Log.i(TAG, "ContentsResponse getResponseBody 2 ="+strUpdateXml);
				mFileInfoManager.updateInfo(fileDataURL, mAccessToken, strUpdateXml);
                }
                // On cancellation the created entry is deleted and Listfiles both refreshes and
                // reports the folder. Returning null makes UploadFile skip its own message.
                if (data_Upding.userinfo.getStatus() == CloudDataResult.CLOUD_UPLOAD_CANCEL)
                {
                	resp = mFileDeleteAPI.deleteFileData(fileDataURL, mAccessToken);
                	validateHttpResponse(resp);
                	Listfiles(handler,appid,strTargetFolder);     
                	return null;
                }
				
			} catch (IOException e) {
				e.printStackTrace();
				data.userinfo.setStatus(CloudDataResult.FAIL);
			}
			// resp holds the last response assigned: the upload response on success, or the
			// creation or upload response that failed validation. Its body becomes the data result
			// in both cases.
			if (resp != null)
			{
				data.userinfo.setDataResult(resp.getResponseBody());
			}
			if (data.userinfo.getStatus() == CloudDataResult.SUCCESS)
				if (DBG) { Log.d(TAG, "Upload completed successfully. Check"+ strTargetFolder +" remote folder "); }
		}
	return data;	
}
/**
 * Stores the local copy's path in the matching row: OPENFILE writes localfilepath and
 * GET_THUMBNAIL_DONE writes thumbnailfilepath. Any other status writes an empty ContentValues. A
 * cancelled transfer calls this with " " to blank the stored path.
 */
private void Updatefiletmppath(int iStatus,long id, String tmpfolderName)
{
	 ContentValues values = new ContentValues();
	 if (iStatus == CloudStorageAccess.CLOUD_OPENFILE)						 
		 values.put("localfilepath", tmpfolderName);
	 else if (iStatus == CloudStorageAccess.CLOUD_GET_THUMBNAIL_DONE)
		 values.put("thumbnailfilepath", tmpfolderName);
	 final	Uri uri = ContentUris.withAppendedId(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, id);
	 long noUpdated = mContext.getContentResolver().update(uri, values, null, null);
	 if (DBG)
	 { Log.d(TAG, "Get Updatefiletmppath noUpdated = "+noUpdated);}
}
/**
 * Loads the refresh token from the database only while the field is null, trades it for an access
 * token and announces it through syncAccessToken. It returns false on a RuntimeException from the
 * database read or an IOException from the request. A status above 299 still returns true, with
 * mAccessToken left null.
 */
private boolean getAccessToken(Handler handler,String appid)
{
	 if (mRefreshToken == null)
	 {
	 	try{
	 		mRefreshToken = QueryDBInfo.getDBRefreshTokenToken(mContext, mServername);
	 	}
	 	catch (RuntimeException e)
	     {
	     	if (DBG)
				{
					Log.d(TAG," Auth="+e.toString());
				}
	     	return false;
	     }
	     if (DBG)
	 	 { Log.w(TAG, "refreshToken set="+(mRefreshToken != null)); }
	 }
	  		
     try{      
    	mAccessToken = getAccessToken(mRefreshToken);     
     } catch (IOException e) {
    		e.printStackTrace();
    		return false;
     }
     syncAccessToken(handler,appid);
     if (DBG)
     { Log.w(TAG, "accessToken set="+(mAccessToken != null)); }
     return true;

}
/**
 * Resolves strFileName to its row and downloads it next to strTmpFilePath under the server's
 * display name. It checks that the row exists, that the file is on the server and, for thumbnails,
 * that it is a JPEG. After a first CONNECTFAIL it refreshes the token and tries once more. A
 * cancellation deletes the partial file and returns null; a second failure relists the parent
 * folder.
 */
private MessageParameter handleDownloadCommand(MessageParameter data,String strFileName,String strTmpFilePath) 
			throws XPathExpressionException
	{
		   	if (DBG)
			{
				Log.d(TAG, "handleDownloadCommand strFileName="+strFileName+" strTmpFilePath="+strTmpFilePath);
			}

		   	QueryDBInfo.DownloadInfo dlinfo = mQueryDBInfo.getfilelink(mContext, CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, strFileName);	

			//To parse Display Name
			String strTargetFullPath = mStringProcess.checkDownloadFileName(dlinfo.mDisplayName,strTmpFilePath.substring(0,strTmpFilePath.lastIndexOf("/")));
			if (strTargetFullPath == null)
			{
				data.userinfo.setStatus(CloudDataResult.FILENOTFOND);
				return data;
			}
    	     File file = new File(strTargetFullPath.substring(0, strTargetFullPath.lastIndexOf("/")));	
			 if (!file.exists())
			 {
				file.mkdirs();
			 }
			 // For DOWNLOAD and OPENFILE, a separate CLOUD_DOWNLOADING parameter is passed to the
			 // transfer while data keeps the final code. A thumbnail passes data itself.
			 MessageParameter data_downloading = data;
			 if (data.miStatus == CloudStorageAccess.CLOUD_DOWNLOAD
					 || data.miStatus == CloudStorageAccess.CLOUD_OPENFILE)
				data_downloading = new MessageParameter(data.mHandler,CloudStorageAccess.CLOUD_DOWNLOADING,data.userinfo.getAppID(),mServername);		 			 
			 data.userinfo.setSourceFilePath(strFileName);
			 if (data.miStatus == CloudStorageAccess.CLOUD_DOWNLOAD
					 || data.miStatus == CloudStorageAccess.CLOUD_OPENFILE)
			 {
				data_downloading.userinfo.setTargetFilePath(strTargetFullPath);
				data_downloading.userinfo.setSourceFilePath(strFileName);
			 }
   		     if (data.miStatus == CloudStorageAccess.CLOUD_GET_THUMBNAIL_DONE || data.miStatus == CloudStorageAccess.CLOUD_OPENFILE)
			 {												 
				 // The temporary path is recorded before the transfer starts. A later cancellation
				 // overwrites it with " ".
				 Updatefiletmppath(data.miStatus,dlinfo.mRecoid,strTargetFullPath);
			 }
			 data.userinfo.setTargetFilePath(strTargetFullPath);
			 data.userinfo.setSourceFilePath(strFileName);
			 data.userinfo.setMIMEType(dlinfo.mMIMEType);
			 data_downloading.userinfo.setMIMEType(dlinfo.mMIMEType);
			 if (dlinfo.mRecoid == 0)
			 {
				 data.userinfo.setStatus(CloudDataResult.FILENOTFOND);
			 }
			 else if (!dlinfo.mPresentOnServer)
			 {
				 data.userinfo.setStatus(CloudDataResult.THEFILEISNOTPRESENTONSERVER);	 
			 }
			 else if ( (data.miStatus == CloudStorageAccess.CLOUD_GET_THUMBNAIL_DONE) && 
					 !(dlinfo.mMIMEType.equalsIgnoreCase("image/jpg")  
					 || dlinfo.mMIMEType.equalsIgnoreCase("image/jpeg") )  )
			 {
				 data.userinfo.setStatus(CloudDataResult.FILEISNOTSUPPORTTHUMNAIL);
			 }
			 else
			 {
				 // Trace: the first attempt fails and sets CONNECTFAIL; the status is reset to
				 // SUCCESS, the token is refreshed and needRunAgain becomes true. If the second
				 // attempt also fails, needRunAgain turns false and the loop ends with
				 // CONNECTFAIL; if it succeeds, the loop ends with SUCCESS. A successful first
				 // attempt leaves needRunAgain false and ends the loop at once.
				 boolean needRunAgain = false;
				 do 
				 {
					 HttpResponse fileContentsResponse;
		         	 try {
		                 fileContentsResponse = mFileDownloadAPI.downloadFileData(dlinfo.mFileData,data.userinfo.getTargetFilePath(),mAccessToken,Long.toString(dlinfo.mSize),data_downloading);
		                 validateHttpResponse(fileContentsResponse);
		             } catch (IOException e) {
		                	e.printStackTrace();
		                	data.userinfo.setStatus(CloudDataResult.CONNECTFAIL);
		             }
		         	 if (needRunAgain == false)
		         	 {
		         		 if (data.userinfo.getStatus() == CloudDataResult.CONNECTFAIL)
			             {		
				            data.userinfo.setStatus(CloudDataResult.SUCCESS);	 
							needRunAgain = true;
							if (DBG) Log.d(TAG, "handleDownloadCommand ReTry Again++++++++++++++");
							// The refresh sends an AUTH_DONE_MSG on data's handler with
							// "ReGatAccessToken" as its app id.
							this.getAccessToken(data.mHandler,"ReGatAccessToken");
						 }
		         	 }
		         	 else if (true == needRunAgain)
					 {
		         		needRunAgain = false;
					 }
				 }while(needRunAgain);
				 // Cancellation is read from data_downloading, which is a different object from
				 // data for DOWNLOAD and OPENFILE. A null return tells the caller to send no
				 // message.
				 if (data_downloading.userinfo.getStatus() == CloudDataResult.CLOUD_DOWNLOAD_CANCEL)
				 {
					 if (data.miStatus == CloudStorageAccess.CLOUD_GET_THUMBNAIL_DONE || data.miStatus == CloudStorageAccess.CLOUD_OPENFILE)
	    			 {
						 Updatefiletmppath(data.miStatus,dlinfo.mRecoid, " ");						 	 	
	    			 }
	    			 File file2 = new File(strTargetFullPath);
	    			 if (file2.exists())
	    			 {
	  	      			file2.delete();
	    			 }
	    			 data = null;
				 }
				 else if (data.userinfo.getStatus() == CloudDataResult.CONNECTFAIL)
				 {
					 // If the cut source path is "/SugarSync/Docs/a.jpg", the folder
					 // "/SugarSync/Docs" is relisted. Exceptions from that listing are only
					 // logged, and the result keeps CONNECTFAIL.
					 String ListFileName = mStringProcess.cutLastSlash(data.userinfo.getSourcePath());
					 ListFileName = ListFileName.substring(0, ListFileName.lastIndexOf("/"));
					 dlinfo = mQueryDBInfo.getfilelink(mContext, CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI,ListFileName);	
					 try {
						ListFolder(dlinfo, ListFileName);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				 }
			 }
	 return data;
}
	/**
	 * query is a column name, "_id" or "Ref", placed into the selection, and data is its bound
	 * value. Only the first matching row is read, and its local and thumbnail temporary files are
	 * deleted if they exist.
	 */
	private void removetmpFiles(String query, String data)
	{
		final Uri uri = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;
		 Cursor cursor = mContext.getContentResolver().query(uri, CloudStoreInfo.Account_Context_Projection, 
				 new StringBuilder("(")
		         .append(query).append(" =?)").toString(), new String[] {data},
			       null);
		 String tmpFile = null,tmpThumbnailFile = null;
		 if (cursor.getCount() > 0 )
		 {
			 cursor.moveToFirst();
			 tmpFile = cursor.getString( 
					 cursor.getColumnIndex("localfilepath"));
			 tmpThumbnailFile = cursor.getString(
					 cursor.getColumnIndex("thumbnailfilepath"));
		 }
		 cursor.close();
		 File sourcefile ;
				
		 if (tmpFile  != null)
		 {
			 sourcefile = new File(tmpFile);
			 if (sourcefile.exists())
				 sourcefile.delete();
		 }
		 if (tmpThumbnailFile  != null)
		 {
			 sourcefile = new File(tmpThumbnailFile);
			 if (sourcefile.exists())
			 {
			  sourcefile.delete();			  
			 }
		 }
		 	
	}
	/**
	 * The temporary files are removed first because their paths are stored in the row that the
	 * next call deletes.
	 */
	private void removeDBItem(long id)
	{	
		removetmpFiles("_id",Long.toString(id));		 	
	    mContext.getContentResolver().delete(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, "_id=?"      
			  ,new String[] {Long.toString(id)});
	}
	/**
	 * Deletes every row that has this Ref value. The temporary files are taken only from the first
	 * matching row.
	 */
	private void removeDBRefItem(String id)
	{	
		removetmpFiles("Ref",id);	 	
	    mContext.getContentResolver().delete(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, "Ref=?"      
			  ,new String[] {id});
	}
	/**
	 * Deletes all descendants of the given folder, level by level, using Parents_id. The folder's
	 * own row is not touched here. Each child is deleted by its Ref when it has one, and by its id
	 * otherwise.
	 */
	private void removeDBFolderItem(QueryDBInfo.DownloadInfo dlinfo)
	{
		LinkedList<QueryDBInfo.DownloadInfo> folder = new LinkedList<QueryDBInfo.DownloadInfo>();
		folder.add(dlinfo);
    	final Uri uri = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;
    	while (!folder.isEmpty())
    	{
    		dlinfo = folder.removeFirst();
    		Cursor cursor = mContext.getContentResolver().query(uri, CloudStoreInfo.Account_Context_Projection, 
    				 "(Parents_id =?)", new String[] {Long.toString(dlinfo.mRecoid)},
    			       null);
    	     if (DBG)
    	     { Log.d(TAG, "Get getfilelink counter = "+ cursor.getCount()); }     
    	     int recordid = cursor.getColumnIndex("_id");
    	     int filetypeid = cursor.getColumnIndex("Folder_File_Type");
    	     int refid = cursor.getColumnIndex("Ref");
    	     if (cursor.getCount() > 0 )
    		 {
    			 cursor.moveToFirst();
    			 for (int i=0;i<cursor.getCount() ;i++ )
    			 {
    				 QueryDBInfo.DownloadInfo linkinfo = mQueryDBInfo.newDownloadInfo();
    				 
    				 linkinfo.mRef = cursor.getString(refid);				 
    				 linkinfo.mRecoid = cursor.getLong(recordid);
    				 linkinfo.mfoldertype = cursor.getInt(filetypeid);
    				 // A subfolder is queued before its row is deleted. Its children are found
    				 // later through the mRecoid saved in linkinfo, so deleting the row first does
    				 // not lose them.
    				 if (linkinfo.mfoldertype == CloudAccountContextInfo.FOLDER_TYPE_FOLDER)
    					 folder.add(linkinfo);
    				 
    				 if (linkinfo.mRef != null)
    					 removeDBRefItem(linkinfo.mRef);
    				 else
    					 removeDBItem(linkinfo.mRecoid);
    				 cursor.moveToNext();
    			 }
    		 }
    	     cursor.close();
    	     if (DBG)
	         { Log.d(TAG," Folder Size="+folder.size()); }    
    	}    	 	
		
	}
	/**
	 * Deletes the row itself, by Ref when it is set and otherwise by id, and then, for a folder,
	 * all rows beneath it.
	 */
	private void removeDBFolder(QueryDBInfo.DownloadInfo dlinfo)
	{
		
	    if (dlinfo.mRef != null)
			 removeDBRefItem(dlinfo.mRef);
	    else
			 removeDBItem(dlinfo.mRecoid);	
		if (dlinfo.mfoldertype == CloudAccountContextInfo.FOLDER_TYPE_FOLDER)
		{			
			removeDBFolderItem(dlinfo);
		}
	}
	/**
	 * Used with the stale-row maps left after a parse. A null or empty map does nothing, and each
	 * entry is removed along with its descendants.
	 */
	private void removeDBFolder(Map<String, QueryDBInfo.DownloadInfo> info)
	{
		if (info == null || info.isEmpty())
			return;	
		
		Collection<QueryDBInfo.DownloadInfo> collection = info.values();
	    Iterator<QueryDBInfo.DownloadInfo> iterator = collection.iterator();
	    while (iterator.hasNext()) {
	    	QueryDBInfo.DownloadInfo id =  iterator.next();
	    	if (DBG)
	        { Log.d(TAG, "remove Item ="+id.mDisplayName); }
	    	
	        removeDBFolder(id);
	    }
		
	}
	/**
	 * Deletes each ";;"-separated path. The local rows are removed first and the server delete is
	 * sent after. The status is reset to SUCCESS at every path, so the returned status is that of
	 * the last non-empty path. For "a;;b", where a fails and b succeeds, the result is SUCCESS.
	 */
	private MessageParameter handleDeleteCommand(Handler handler,String appid, String strFileName)
	{
        MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_DELETE,appid,mServername);
        String[] files = strFileName.split(";;");
        for (String file : files) {
        	// A leading ";;" yields an empty first element, which is skipped here.
        	if ( file == null || file.isEmpty()) continue;
	        if (DBG)
	        { Log.d(TAG, "Delete Filename ="+file); }
	   		HttpResponse fileContentsResponse;
	   		QueryDBInfo.DownloadInfo dlinfo = mQueryDBInfo.getfilelink(mContext, CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, mStringProcess.cutLastSlash((file)));
	   		String fileDataURL;
	   		if (dlinfo.mRef == null)
				fileDataURL = dlinfo.mContentslink;
			else
				fileDataURL = dlinfo.mRef;
	   		
	   		data.userinfo.setStatus(CloudDataResult.SUCCESS);
	   		// A row with neither Ref nor a contents link, including a path that has no row,
	   		// reports FILENOTFOND. In that case no row is deleted and no server call is made.
	   		if (fileDataURL != null)
	   		{	
	   			removeDBFolder(dlinfo);
	   			try
	   			{
					fileContentsResponse = mFileDeleteAPI.deleteFileData(fileDataURL, mAccessToken);
					validateHttpResponse(fileContentsResponse);
		            Log.w(TAG, "getResponseBody="+fileContentsResponse.getResponseBody());
				} catch (IOException e) {
					e.printStackTrace();
					data.userinfo.setStatus(CloudDataResult.CONNECTFAIL);
				}
	   				  	         
	   		}
	   		else
	   		{ 
	   			data.userinfo.setStatus(CloudDataResult.FILENOTFOND);
	   		}
      }
      return data;
	}
	/**
	 * Reads the cached quota from the USERINFO rows whose parent id is 0. Their DisplayName
	 * "limit" or "usage" selects which value the Contents column fills, parsed as a long.
	 */
	private void queryQuota(CloudDataResult userinfo)
	{
		Cursor cursor = mContext.getContentResolver().query(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, CloudStoreInfo.Account_Context_Projection, 
		 "(Folder_File_Type =?) AND (Parents_id =?)", new String[] {Long.toString(CloudAccountContextInfo.FOLDER_TYPE_USERINFO),Long.toString(0)},
		       null);
		  if (DBG)
		  { Log.d(TAG, "Get getfilelink counter = "+ cursor.getCount()); }
		  if (cursor.getCount() > 0 )
		  {
			  cursor.moveToFirst();
			  for (int i=0;i<cursor.getCount() ;i++ )
			  {
				  String name = cursor.getString( 
						  cursor.getColumnIndex("DisplayName"));
				  String data = cursor.getString( 
						  cursor.getColumnIndex("Contents"));
				  if (DBG)
				  {
					  Log.d(TAG,"queryQuota name="+name+" data="+data);
				  }
				  if (name.equalsIgnoreCase("limit"))	  
					   userinfo.setLimit(Long.parseLong(data));
				  else if (name.equalsIgnoreCase("usage"))
					   userinfo.setUsage(Long.parseLong(data));
				  
				  cursor.moveToNext();
			  }
		  }
		  cursor.close();
	}
	/**
	 * Returns the root-level USERINFO rows keyed by their record id as a string, or null when
	 * there are none. The callers use the map as the stale-row set for a root parse.
	 */
	private Map<String,QueryDBInfo.DownloadInfo> queryRootInfo()
	{
		Map<String,QueryDBInfo.DownloadInfo> result_data = null;
		Cursor cursor = mContext.getContentResolver().query(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, CloudStoreInfo.Account_Context_Projection, 
				 "(Folder_File_Type =?) AND (Parents_id =?)", new String[] {Long.toString(CloudAccountContextInfo.FOLDER_TYPE_USERINFO),Long.toString(0)},
			       null);
			  if (DBG)
			  { Log.d(TAG, "Get queryRootInfo counter = "+ cursor.getCount()); }
			  if (cursor.getCount() > 0 )
			  {
				  result_data = new HashMap<String,QueryDBInfo.DownloadInfo>();
				  int recordid = cursor.getColumnIndex("_id");
				  int filetypeid = cursor.getColumnIndex("Folder_File_Type");
				  int refid = cursor.getColumnIndex("Ref");		
				  cursor.moveToFirst();
				  for (int i=0;i<cursor.getCount() ;i++ )
				  {
					  QueryDBInfo.DownloadInfo downloadinfo = mQueryDBInfo.newDownloadInfo();
					  downloadinfo.mRef = cursor.getString(refid);
					  downloadinfo.mRecoid = cursor.getLong(recordid);
					  downloadinfo.mfoldertype = cursor.getInt(filetypeid);
					  result_data.put(Long.toString(downloadinfo.mRecoid), downloadinfo);
					  cursor.moveToNext();
				  }

			  }
			  cursor.close();
			  return result_data;
	}
	
	/**
	 * Fills limit and usage from the database first, then from /user/quota in a fresh user
	 * document. A server value of 0 does not replace the cached one; for example, a usage of 0
	 * keeps the stored usage.
	 */
	@Override
	public void getQuota(Handler handler,String appid) {
		new Thread() {
		 public void run() {
		    	MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_GET_QUOTA,appid,mServername);
				try {
					queryQuota(data.userinfo);
					// Unlike getUserInfo, this does not reload a missing access token before the
					// request.
					HttpResponse httpResponse = mUserInfo.getUserInfo(mAccessToken);
					if (DBG)
					{
						Log.d(TAG, "***** getUserInfo *****\n" + httpResponse.toString());
					}
			        validateHttpResponse(httpResponse);
				      try {
						  String limit = mXmlUtil.getNodeValues(httpResponse.getResponseBody(), "/user/quota/limit/text()").get(0);
						  String usage = mXmlUtil.getNodeValues(httpResponse.getResponseBody(), "/user/quota/usage/text()").get(0);
						  if (Long.parseLong(limit) != 0)
							  data.userinfo.setLimit(Long.parseLong(limit));
						  if (Long.parseLong(usage) != 0)
							  data.userinfo.setUsage(Long.parseLong(usage));
						  if (DBG)
						  {
							  Log.d(TAG,"getQuota Usage="+data.userinfo.getUsage()+" Limit="+data.userinfo.getLimit());
						  }
					 } catch (XPathExpressionException e1) {
						 e1.printStackTrace();
						 data.userinfo.setStatus(CloudDataResult.FAIL);
					 }												
				}
				catch (IOException e) {
					Log.w(TAG,"==== getQuota ===== ",e);
					data.userinfo.setStatus(CloudDataResult.FAIL);
				}						
				finally
				{
		            Message msg=Message.obtain(data.mHandler,data.miStatus,data.userinfo);
		            data.mHandler.sendMessage(msg);
				}
		    }
		 }.start();				    	
	}
	/**
	 * Only the folder part of strTargetFileName is used. The file is saved under the server's
	 * display name, as worked out in handleDownloadCommand.
	 */
	@Override
	public void DownloadFile(Handler handler,String appid,String strSourceFileName,String strTargetFileName) 
	{
		downloadFileFromCloud(handler,appid,CloudStorageAccess.CLOUD_DOWNLOAD,strSourceFileName,strTargetFileName).start();
	}
	/**
	 * The new name is checked, then passed through checkUploadFileName, which may adjust it. The
	 * adjusted name is written into the server info document, the row's DisplayName and its
	 * fullPath.
	 */
	@Override
	public void doRename(final Handler handler,final String appid, final String strOriName, final String strNewName) {
		// The new name must pass checkFilenameValid, or the result is FAIL. It then goes through
		// checkUploadFileName in the original folder; a null result gives FILENOTFOND. The server
		// info is rewritten with renameInfoxml and sent back, and then the row is updated by its
		// record id.
		new Thread() {
			 public void run() {
			    	MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_RENAME,appid,mServername);					    	
			    	if (mStringProcess.checkFilenameValid(mStringProcess.cutName(strNewName)))
			    	{
			    	String strTargetFullPath = mStringProcess.checkUploadFileName(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, mStringProcess.cutName(strNewName),
			    			mStringProcess.cutFolderName(strOriName));
			    	if (strTargetFullPath != null)
			    	{
			    		String strNewDisplayName = mStringProcess.cutName(strTargetFullPath);
			    		QueryDBInfo.DownloadInfo dlinfo = mQueryDBInfo.getfilelink(mContext, CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, mStringProcess.cutLastSlash(strOriName));	
			    		String fileDataURL;
				   		if (dlinfo.mRef == null)
				   			fileDataURL = dlinfo.mContentslink;
				   		else
				   			fileDataURL = dlinfo.mRef;
				   		
				   		data.userinfo.setStatus(CloudDataResult.SUCCESS);
				   		data.userinfo.setSourceFilePath(strOriName);
					    data.userinfo.setTargetFilePath(strTargetFullPath);
			    		try
				   		{	
				   			if (DBG)
				   			{
				   				Log.d(TAG, "strOriName="+strOriName);
				   			}
				   			// The info document is read from the Ref when there is one, otherwise
				   			// from the contents link, and the update is sent to the same URL.
				   			HttpResponse fileContentsResponse = mFileInfoManager.downloadInfo(fileDataURL,mAccessToken);
				   			String newXml = mStringProcess.renameInfoxml(strTargetFullPath,fileContentsResponse.getResponseBody());
				   			if (DBG)
				   			{
				   				Log.d(TAG, "New Info="+newXml);
				   			}
							mFileInfoManager.updateInfo(fileDataURL, mAccessToken, newXml);
							if (fileDataURL != null)
				   		    {
				   		     ContentValues values = new ContentValues();
				   		     values.put("DisplayName", strNewDisplayName);
				   		     values.put("fullPath", strTargetFullPath);
				   		     final	Uri luri = ContentUris.withAppendedId(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, dlinfo.mRecoid);
				   		     long noUpdated = mContext.getContentResolver().update(luri, values, null, null);
				   		     // For a renamed folder only its descendant rows are removed. The
				   		     // folder's own row keeps the updated DisplayName and fullPath.
				   		     if (dlinfo.mfoldertype == CloudAccountContextInfo.FOLDER_TYPE_FOLDER)
								 removeDBFolderItem(dlinfo);
				   		     if (DBG)
						     { Log.d(TAG, "Get "+" noUpdated = "+noUpdated+" strNewDisplayName="+strNewDisplayName); }
				   	         
				   		   }
				   		} catch (IOException e) {
							e.printStackTrace();
							data.userinfo.setStatus(CloudDataResult.FAIL);
				   		}
			    	}
			    	else
			    	{
			    		data.userinfo.setStatus(CloudDataResult.FILENOTFOND);
			    	}
			    	}
			    	else
			    	{
			    		data.userinfo.setStatus(CloudDataResult.FAIL);
			    	}
			    	Message msg=Message.obtain(data.mHandler,data.miStatus,data.userinfo);
			        data.mHandler.sendMessage(msg);
			    }
		}.start();
	}
	/**
	 * Reads the stored refresh token on the calling thread. A RuntimeException there sends
	 * NOLOGINININFO and clears the access token. An access token already held is returned at once.
	 * Otherwise a worker gets a refresh token, from the stored credentials when none is saved, and
	 * then an access token, falling back to the stored access token when that comes back null or
	 * empty.
	 */
	@Override
	public void auth(Handler handler,String appid) {
		MessageParameter data = new MessageParameter(handler,CloudStorageAccess.AUTH_DONE_MSG,appid,mServername);
        String lrefreshToken;
        try{
        	lrefreshToken = QueryDBInfo.getDBRefreshTokenToken(mContext, mServername);
        }
 	    catch (RuntimeException e)
        {
        	if (DBG)
				{
					Log.d(TAG," Auth="+e.toString());
				}
        	data.userinfo.setStatus(CloudDataResult.NOLOGINININFO);
        	Message msg=Message.obtain(handler, data.miStatus,data.userinfo);	
        	data.mHandler.sendMessage(msg);
        	mAccessToken = null;
	       	return;
        }
		if (mAccessToken != null &&  mAccessToken.length() > 10)
		{
			if (DBG)
			{
				Log.d(TAG,"accessToken = "+mAccessToken.length());
			}			
			data.userinfo.setAccessToken(mAccessToken);
            Message msg=Message.obtain(handler, data.miStatus,data.userinfo);        
            data.mHandler.sendMessage(msg);
		}
		else
		{
			// A separate final copy is needed because lrefreshToken is assigned inside the try
			// block and so cannot be captured by the anonymous thread.
			final String lRefreshToken = lrefreshToken;
			new Thread() {
			 public void run() {
			    	MessageParameter data = new MessageParameter(handler,CloudStorageAccess.AUTH_DONE_MSG,appid,mServername);
					try {
						
						if (lRefreshToken == null || (lRefreshToken != null && lRefreshToken.isEmpty()))
						{
							QueryDBInfo dbinfo = new QueryDBInfo();
							QueryDBInfo.accountLoginInfo accoundinfo = dbinfo.getDBUsernamePasswordToken(mContext,mServername);
						    data.mStrUsername = accoundinfo.name;
							data.mStrPassword = accoundinfo.password;
							if (DBG)
				 		    { Log.d(TAG, "auth data.mStrUsername,"+data.mStrUsername); }
							mRefreshToken = getRefreshToken(data.mStrUsername,data.mStrPassword);						 
						}
						else
							mRefreshToken = lRefreshToken;
						if (DBG)
						{
							Log.d(TAG,"refreshToken set="+(mRefreshToken != null));
						}
						mAccessToken = getAccessToken(mRefreshToken);	
						if (mAccessToken == null || (mAccessToken != null && mAccessToken.isEmpty()))
							mAccessToken = QueryDBInfo.getDBAccessTokenToken(mContext, mServername);
						data.userinfo.setAccessToken(mAccessToken);
						if (DBG)
						{
							Log.d(TAG,"accessToken set="+(mAccessToken != null));
						}
						QueryDBInfo.updateAccoundInfointoDB(mContext, mServername, mRefreshToken, mAccessToken);
					}
					catch (IOException e) {
						Log.w(TAG,e.toString(),e);
						// An IOException whose text contains "Received authentication challenge is
						// null", while no refresh token is held, counts as rejected credentials.
						// It reports LOGINFAIL and deletes this server's row from the account
						// table. Every other IOException reports CONNECTFAIL.
						if (e.toString().indexOf("Received authentication challenge is null") != -1
								&& (mRefreshToken == null || (mRefreshToken != null && mRefreshToken.isEmpty())) )
						{// Login out
							data.userinfo.setStatus(CloudDataResult.LOGINFAIL);
				    		mContext.getContentResolver().delete(CloudStoreInfo.AccountInfoColumns.ACCOUNT_URI, "CloudServerName=?",new String[]{mServername});	
						}
						else
						{
							data.userinfo.setStatus(CloudDataResult.CONNECTFAIL);
						}
					}
					catch (Exception e) {
						Log.w(TAG,e.toString(),e);
						// Any other exception whose text mentions UnknownHostException is treated
						// as a connection failure, and everything else as FAIL.
						if (e.toString().indexOf("UnknownHostException") != -1)
						{
							data.userinfo.setStatus(CloudDataResult.CONNECTFAIL);
						}
						else
							data.userinfo.setStatus(CloudDataResult.FAIL);
					} 
		            Message msg=Message.obtain(handler, data.miStatus,data.userinfo);
		            data.mHandler.sendMessage(msg);
		    }
			}.start();
		}
	}
	/**
	 * Registers a user with the credentials stored in the database, then gets both tokens as auth
	 * does and saves them. On success the handler receives AUTH_DONE_MSG twice: once from
	 * syncAccessToken and once at the end.
	 */
	@Override
	public void createNewUser(final Handler handler,final String appid) {
		new Thread() {
			 public void run() {
				QueryDBInfo dbinfo = new QueryDBInfo();
			    MessageParameter data = new MessageParameter(handler,CloudStorageAccess.AUTH_DONE_MSG,appid,mServername);
			    QueryDBInfo.accountLoginInfo accoundinfo = dbinfo.getDBUsernamePasswordToken(mContext,mServername);
				data.mStrUsername = accoundinfo.name;
				data.mStrPassword = accoundinfo.password;
				if (DBG)
	 		    { Log.d(TAG, "createNewUser data.mStrUsername,"+data.mStrUsername); }
				CreateNewUser newUser = new CreateNewUser();
				try {					
					newUser.CreateNewUserForSugarsync(data.mStrUsername, data.mStrPassword);
					mRefreshToken = getRefreshToken(data.mStrUsername,data.mStrPassword);
					if (DBG)
					{
						Log.d(TAG,"refreshToken set="+(mRefreshToken != null));
					}
					mAccessToken = getAccessToken(mRefreshToken);	
					data.userinfo.setAccessToken(mAccessToken);
					if (DBG)
					{
						Log.d(TAG,"accessToken set="+(mAccessToken != null));
					}
					QueryDBInfo.updateAccoundInfointoDB(mContext, mServername, mRefreshToken, mAccessToken);
					syncAccessToken(handler,appid);
				}
				catch (IOException e) {
					Log.w(TAG,e.toString(),e);
					data.userinfo.setStatus(CloudDataResult.CONNECTFAIL);
				}
				catch (Exception e) {
					Log.w(TAG,e.toString(),e);
					data.userinfo.setStatus(CloudDataResult.FAIL);
				} 
	            Message msg=Message.obtain(handler, data.miStatus,data.userinfo);
	            data.mHandler.sendMessage(msg);
		    }
			}.start();
		
	}
	/**
	 * Clears both tokens, raises both stop flags, removes every Android account of this type and
	 * the stored account info, and then sends CLOUD_LOGOUT with mServername in the app id
	 * position.
	 */
	@Override
	public void doLogout(Handler handler)
	{
		if (DBG)
        {Log.d(TAG,"SugarSync doLogout");}
		mRefreshToken = null;
    	mAccessToken = null;
    	mFileUploadAPI.setStopUpload(true);
    	mFileDownloadAPI.setStopDownalod(true);
    	AccountManager accountManage = AccountManager.get(mContext);
    	Account[] accounts = accountManage.getAccountsByType("com.melrolia.cloud.sugarsync");
    	for (Account account : accounts){
    		accountManage.removeAccount(account, null, null);
    	}
     
    	MessageParameter data = new MessageParameter(handler, CloudStorageAccess.CLOUD_LOGOUT,mServername,mServername);
        QueryDBInfo.removeAccoundInfofromDB(mContext, mServername);       
        Message msg=Message.obtain(handler, data.miStatus,data.userinfo);        
        data.mHandler.sendMessage(msg);
	}
	/**
	 * No partial resume takes place. If the target already has a row, it is deleted through
	 * handleDeleteCommand on the calling thread, with its result discarded, and the whole file is
	 * then uploaded again.
	 */
	@Override
	public void resumeUploadFile(Handler handler,String appid,String strSourceFileName,String strTargetFileName)
	{
		if (mStringProcess.isFileExists(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, strTargetFileName))
			handleDeleteCommand(handler,appid,strTargetFileName);
		UploadFile(handler,appid,strSourceFileName,strTargetFileName);
	}
	
	/**
	 * localFileSize is not used. Any partial local file is deleted and the download starts from
	 * the beginning.
	 */
	@Override
	public void resumeDownloadFile(Handler handler,String appid,String strSourceFileName,String strTargetFileName,long localFileSize)
	{
		File file = new File(strTargetFileName);
	    if (file.exists()) 
	    {
	    	file.delete();
	    }
	    DownloadFile(handler,appid,strSourceFileName,strTargetFileName);
	}
	/**
	 * Runs the full crawl on the calling thread without taking mListLock, and the exceptions are
	 * only logged.
	 */
	@Override
	public void syncAllfolder() {
		try 
		{
			ListAllFolderContents();
		} catch (XPathExpressionException e) 
		{
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the field as it stands, which may be null before auth or after logout. An empty or
	 * null value only produces a debug log line.
	 */
	@Override
	public String getAccessToken() {	
		 if (mAccessToken == null || mAccessToken.isEmpty())
		 {
			if (DBG)
			{
				Log.d(TAG,"Acctoken="+mAccessToken);
			}	
		 }		
		return mAccessToken;
	}
	/**
	 * Work item used by addFolderIntoCopyFileProcess. iID is the source folder's row id,
	 * strFullPath its source path, strTarget the destination parent path, and strDisplayName the
	 * name it takes under that parent.
	 */
	public class recordFolderInfo {
		long iID;
		String  strDisplayName;
		String  strTarget;
		String  strFullPath;
	}
	/**
	 * Runs all copies on a worker thread. The target path is set after the copy, so the message
	 * shows the requested destination rather than the last item's. The source path keeps the last
	 * item's value set by handleCopyFileCommand.
	 */
	@Override
	public void copyFile(final Handler handler,final String appid,final String strOriName,final String strNewName) {
		new Thread() {
	   	 public void run() {
	   		 MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_FILE_COPY,appid,mServername);
	   		 data.userinfo.setSourceFilePath(strOriName);
	   	     handleCopyFilesCommand(appid,strOriName,strNewName,data);
	   		 data.userinfo.setTargetFilePath(strNewName);
	   		 if (data != null)
	   		 {
	             Message msg=Message.obtain(data.mHandler,data.miStatus,data.userinfo);
	             data.mHandler.sendMessage(msg); 
	   		 }
	     }
	  }.start();		
		
	}
	@Override
	public void moveFile(final Handler handler,final String appid,final String strOriName,final String strNewName) {
		new Thread() {
		   	 public void run() {
		   		 MessageParameter data = new MessageParameter(handler,CloudStorageAccess.CLOUD_FILE_MOVE,appid,mServername);
		   		 data.userinfo.setSourceFilePath(strOriName);
		   		 handleCopyFilesCommand(appid,strOriName,strNewName,data);
		   		 data.userinfo.setTargetFilePath(strNewName);
		   		 // The sources are deleted only when the status still reads SUCCESS after copying.
		   		 // Any item that set FAIL or FILENOTFOND prevents the delete. The delete results
		   		 // are discarded and the copy status is what gets reported.
		   		 if (data.userinfo.getStatus() == CloudDataResult.SUCCESS)
		   		 {
		   			 String[] files = strOriName.split(";;");
		   			 for (String file : files) {
		   				handleDeleteCommand(handler,appid,file);
		   			 }
	    		 }
		   		 if (data != null)
		   		 {
		             Message msg=Message.obtain(data.mHandler,data.miStatus,data.userinfo);
		             data.mHandler.sendMessage(msg); 
		   		 }
		     }
		  }.start();		
	}
	/**
	 * Processes the work list in order. A CREATEFOLDER item creates the destination folder, which
	 * also relists its parent and so gives the folder a row. Later file items look that row up as
	 * their target. A failed item sets FAIL and the remaining items still run.
	 */
	private void handleCopyFilesCommand(String appid,String sourcefile,String targetfile,MessageParameter data)
	{				
		LinkedList<DlUlContextInfo> multiFilelist = SetMultiCopyFiles(sourcefile, targetfile, appid);
			if (!multiFilelist.isEmpty())
			{
				while (!multiFilelist.isEmpty())
				{
					DlUlContextInfo workItem = multiFilelist.remove(0);
					if (workItem.getStatus()  == DlUlContextInfo.CREATEFOLDER)
						try {
							handleCreateFolderCommand(workItem.mTargetPath);
					} catch (IOException e) {
						e.printStackTrace();
						data.userinfo.setStatus(CloudDataResult.FAIL);
					} catch (XPathExpressionException e) {
						e.printStackTrace();
						data.userinfo.setStatus(CloudDataResult.FAIL);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
						data.userinfo.setStatus(CloudDataResult.FAIL);
					} catch (SAXException e) {
						e.printStackTrace();
						data.userinfo.setStatus(CloudDataResult.FAIL);
					}
					else
					handleCopyFileCommand(workItem.mSourcePath,workItem.mTargetPath,data);
				}
			}
			else
			{
				data.userinfo.setStatus(CloudDataResult.FILENOTFOND);
			}
	}
	/**
	 * Copies one file on the server into the target folder's link. The source link is the source
	 * row's file data link when present, otherwise its Ref. Both rows are looked up in the
	 * database, so the target folder must already be listed.
	 */
	private void handleCopyFileCommand(String sourcefile,String targetfile,MessageParameter data) 
	{
		if (DBG) { Log.i(TAG, "handleCopyFileCommand targetfile="+targetfile); }
        data.userinfo.setSourceFilePath(sourcefile);
		data.userinfo.setTargetFilePath(targetfile);
		String strTargetFolder= targetfile.substring(0,targetfile.lastIndexOf("/"));
	    String strfileName = mStringProcess.cutName(targetfile);
	    if (DBG) { Log.d(TAG, "handleUploadCommand strTargetFolder="+strTargetFolder+"  strfileName="+strfileName); }
		QueryDBInfo.DownloadInfo dlinfo;
		dlinfo = mQueryDBInfo.getfilelink(mContext, CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI,strTargetFolder);
		QueryDBInfo.DownloadInfo dlinfoSource;
		dlinfoSource = mQueryDBInfo.getfilelink(mContext, CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI,sourcefile);
		if (DBG)
		{ Log.d(TAG, "Folder ContentLink="+dlinfo.mContentslink+" dlinfo="+dlinfo); }
		try 
		{		
			String sourceContentLink = (dlinfoSource.mFileData != null)?dlinfoSource.mFileData:dlinfoSource.mRef; 
			HttpResponse resp = mFileCreation.copyFile((dlinfo.mRef == null)? dlinfo.mContentslink:dlinfo.mRef, sourceContentLink,strfileName,mAccessToken);
			validateHttpResponse(resp);
			if (DBG)
			{Log.d(TAG," Res="+resp.getResponseBody());}
			if (DBG) 
			{ Log.d(TAG, "Copy File completed successfully. Check"+ strTargetFolder +" remote folder ");}
		} catch (IOException e) {
			e.printStackTrace();
			data.userinfo.setStatus(CloudDataResult.FAIL);
		} 
	}
	/**
	 * Expands a ";;"-separated source list into copy work items, with every item sharing one
	 * timestamp. A file gets a single item with its target name from checkUploadFileName. A folder
	 * is walked by addFolderIntoCopyFileProcess. Each isFolderonCloud call receives the record id
	 * returned by the previous call, starting at 0.
	 */
	public LinkedList<DlUlContextInfo> SetMultiCopyFiles(String strSource,String Target,String strAppid)
	{
		String[] files = strSource.split(";;");
		long folderRecordID =0;
		long time = System.currentTimeMillis( );
		LinkedList<DlUlContextInfo> multiFilelist = new LinkedList<DlUlContextInfo>();
		QueryDBInfo qinfo = new QueryDBInfo();
		Log.d(TAG, "SetMultiCopyFiles Length="+files.length+" Target="+Target);		
		for (String file : files) 
		{
			Log.d(TAG, "SetMultiCopyFiles source File = "+file+" time="+time); 
			if ( file == null || file.isEmpty()) continue;
			QueryDBInfo.FolderQuery folderQuery = qinfo.isFolderonCloud(mContext, CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI,file,folderRecordID);
			folderRecordID = folderQuery.id;
			if (folderQuery.foldertype == CloudAccountContextInfo.FOLDER_TYPE_FILE)
			{
				String strTargetFullPath = mStringProcess.checkUploadFileName(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, mStringProcess.cutName(file),Target);
				if (strTargetFullPath != null)
				{
					DlUlContextInfo data= addFileIntoCopyFileProcess(strAppid, file,strTargetFullPath,Long.toString(time));
					if (data != null)
						multiFilelist.add(data);
				}
			}
			else if (folderQuery.foldertype == CloudAccountContextInfo.FOLDER_TYPE_FOLDER)
			{
				Log.d(TAG, "folderRecordID = "+folderRecordID); 
				addFolderIntoCopyFileProcess(strAppid, file,Target,folderRecordID,Long.toString(time),multiFilelist);
			}			
		}
		return  multiFilelist;		
	}
	/**
	 * Builds one WAITING copy item from source to target. Its MIME type, local path and size are
	 * copied from the first row whose fullPath equals the source path; when no row matches, those
	 * values are not set.
	 */
	private DlUlContextInfo addFileIntoCopyFileProcess(String strAppid,String strSource,String Targer,String timeStamp)
	{
		DlUlContextInfo dlulContextInfo = DlUlContextInfo.getdlulInfo(mContext, CloudStorageAccess.SugarSync, strAppid,true,timeStamp);
		mStringProcess.setServerName(dlulContextInfo.mServerName);
		dlulContextInfo.setValue("Source_Path", strSource);
		dlulContextInfo.setValue("Target_Path", Targer);
		dlulContextInfo.setValue("Appid", strAppid);
		dlulContextInfo.setValue("Status", Integer.toString(DlUlContextInfo.WAITING));
		//Query Cloud store Info
	 	 Cursor cursor = mContext.getContentResolver().query(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, CloudStoreInfo.Account_Context_Projection, 
				 "(fullPath =?)", new String[] {strSource},
			       null);
	 	if (DBG)	 {Log.d(TAG, "addFileIntoCopyFileProcess counter = "+ cursor.getCount());}
		  if (cursor.getCount() > 0 )
		  {
			  cursor.moveToFirst();
			  dlulContextInfo.setValue("MimeType", 
					  cursor.getString( 
							  cursor.getColumnIndex("MediaType")));
			  dlulContextInfo.setValue("localfilepath", 
					  cursor.getString( 
							  cursor.getColumnIndex("localfilepath")));
			  dlulContextInfo.setValue("source_size", 
					  cursor.getString( 
							  cursor.getColumnIndex("Size")));
		  }
		  cursor.close();
		 return dlulContextInfo;
		
	}
	/**
	 * Queues copy items for a folder tree, breadth first. First comes a CREATEFOLDER item for the
	 * top folder under the name that checkUploadFileName allows. Then, for each folder taken from
	 * the queue, each child file gets a WAITING item and each subfolder gets a CREATEFOLDER item
	 * and is queued in turn. A folder's CREATEFOLDER item therefore always comes before the items
	 * for its contents.
	 */
	private void addFolderIntoCopyFileProcess(String strAppid,String strSource,String Targer,long folderRecordID,String timeStamp,LinkedList<DlUlContextInfo> listfile)
	{
		if (DBG) { Log.d(TAG, "addFolderIntoCopyFileProcess Targer="+Targer+" strSource="+strSource); }
		int iCreateID;
		ArrayList<recordFolderInfo> list = new ArrayList<recordFolderInfo>();
		DlUlContextInfo dlulContextInfo = DlUlContextInfo.getdlulInfo(mContext, CloudStorageAccess.SugarSync, strAppid,true,timeStamp);
		mStringProcess.setServerName(dlulContextInfo.mServerName);
		 StringProcess stringProcess = new StringProcess(mContext,dlulContextInfo.mServerName);
		//Create Target Folder
		 recordFolderInfo data = new recordFolderInfo();
		 data.iID = folderRecordID;
		 data.strTarget = stringProcess.cutLastSlash(Targer);
		 data.strFullPath = stringProcess.cutLastSlash(strSource);

		 data.strDisplayName = data.strFullPath.substring(data.strFullPath.lastIndexOf("/")+1);
		 String newTarget = mStringProcess.checkUploadFileName(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, data.strDisplayName,data.strTarget);
		if (DBG) { Log.d(TAG, "addFolderIntoCopyFileProcess newTarget="+newTarget); }
		// A null name from checkUploadFileName skips the whole folder, and no items are added.
		if (newTarget != null)
		{
			// The adjusted top name is what children are placed under. If "/SugarSync/A" is copied
			// into "/SugarSync/T" and the check returns "/SugarSync/T/A(1)", files go to
			// "/SugarSync/T/A(1)/…". Subfolder names below it are not checked.
			data.strDisplayName = newTarget.substring(newTarget.lastIndexOf("/")+1);
		    list.add(data);
		    dlulContextInfo = DlUlContextInfo.getdlulInfo(mContext, CloudStorageAccess.SugarSync, strAppid,true,timeStamp);
		    dlulContextInfo.setValue("Target_Path",newTarget);
		    dlulContextInfo.setValue("Status", Integer.toString(DlUlContextInfo.CREATEFOLDER));
		    listfile.add(dlulContextInfo);
		    dlulContextInfo = null;
		    while (!list.isEmpty())
		    {
			 data = list.remove(0);
			 String strDisplayname = data.strFullPath;
			 String strTarDisplayname = data.strTarget;				 			 
			 String targetname = strTarDisplayname+"/"+data.strDisplayName;
			 if (DBG) 
			 { 
			 	 Log.d(TAG, "addFolderIntoCopyFileProcess counter id="+data.iID+" Source="+strDisplayname+" strTarDisplayname="+strTarDisplayname);				 	
			 }
		      Cursor cursor = mContext.getContentResolver().query(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, CloudStoreInfo.Account_Context_Projection, 
					 "(Parents_id =?)", new String[] {Long.toString(data.iID)},
				       null);
		      if (DBG) 
			  { 
			 	 Log.d(TAG, "addFolderIntoCopyFileProcess counter = "+ cursor.getCount());				 	
			  } 
		      if (cursor.getCount() > 0 )
		      {
		    	  iCreateID = cursor.getColumnIndex("_id");
		    	  int foldertype = cursor.getColumnIndex("Folder_File_Type");
		    	  int displayName = cursor.getColumnIndex("DisplayName");
		    	  int fullPath = cursor.getColumnIndex("fullPath");
		    	  cursor.moveToFirst();
		    	  for (int i=0;i<cursor.getCount() ;i++ )
		    	  {
		    		  // A new item is made only after the previous one was queued and set to null.
		    		  // An item left unqueued, because its target name came back null, is reused
		    		  // for the next file row.
		    		  if (dlulContextInfo == null)
		    		  {
		    			dlulContextInfo = DlUlContextInfo.getdlulInfo(mContext, CloudStorageAccess.SugarSync, strAppid,true,timeStamp);
		    			mStringProcess.setServerName(dlulContextInfo.mServerName);
		    		  }
		    		  int folderinfo = cursor.getInt(foldertype);
		    		  if (folderinfo == CloudAccountContextInfo.FOLDER_TYPE_FILE)
		    		  {
		    			  dlulContextInfo.setValue("Source_Path", strDisplayname+"/"+cursor.getString(displayName));
		    			  String newtargetname = mStringProcess.checkUploadFileName(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, cursor.getString(displayName),targetname);
		    			  if (newtargetname != null)
		    			  {
		    				  dlulContextInfo.setValue("Target_Path",newtargetname);
		    				  dlulContextInfo.setValue("Appid", strAppid);
		    				  dlulContextInfo.setValue("Status", Integer.toString(DlUlContextInfo.WAITING));
			    			  dlulContextInfo.setValue("MimeType", 
			    					 cursor.getString( cursor.getColumnIndex("MediaType")));
			    			  dlulContextInfo.setValue("localfilepath",
									  cursor.getString(cursor.getColumnIndex("localfilepath")));
								  dlulContextInfo.setValue("source_size", 
										  cursor.getString( cursor.getColumnIndex("Size")));
								   
								  listfile.add(dlulContextInfo);
								  dlulContextInfo = null;
		    			  }
			    	  }
					  else if (folderinfo == CloudAccountContextInfo.FOLDER_TYPE_FOLDER)
					  {
						  recordFolderInfo childfolder = new recordFolderInfo();
						  childfolder.iID = cursor.getLong(iCreateID);
						  childfolder.strDisplayName = cursor.getString(displayName);
						  childfolder.strFullPath  = cursor.getString(fullPath);
						  childfolder.strTarget = targetname;													  
						  dlulContextInfo = DlUlContextInfo.getdlulInfo(mContext, CloudStorageAccess.SugarSync, strAppid,true,timeStamp);
						  // A subfolder's target is built from targetname and the subfolder's own
						  // name, and the same path is recorded in childfolder.strTarget plus
						  // strDisplayName, so its children are placed beneath it.
						  dlulContextInfo.setValue("Target_Path",childfolder.strTarget+"/"+childfolder.strDisplayName);
						  dlulContextInfo.setValue("Status", Integer.toString(DlUlContextInfo.CREATEFOLDER));
						  listfile.add(dlulContextInfo);
						  dlulContextInfo = null;
						  list.add(childfolder);
					  }
		    		  cursor.moveToNext();
		    	  }
		      }
			  cursor.close();
		    }
		}
	}

}
