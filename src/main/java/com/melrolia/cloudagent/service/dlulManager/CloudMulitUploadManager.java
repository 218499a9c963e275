/*
 * Queues and runs uploads of local files and folders to cloud servers, keeping each item as a
 * database record. SetMultiUpload splits the source list and turns each existing path into
 * records, walking folders breadth first. A call that yields exactly one record sends it straight
 * to the server and tracks it in mSinalServerruning by appid. A call that yields more records is
 * queued as a group in mULManager, with its order kept in mULKey, and a MultidlulThread works
 * through the groups. mHandler takes results from both paths, updates the records and forwards
 * them to the service handler given to setServiceHandler. A broadcast receiver handles pause and
 * resume, and loadDBInfo rebuilds the queue from the database.
 */
package com.melrolia.cloudagent.service.dlulManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melrolia.cloudagent.provider.CloudAccountContextInfo;
import com.melrolia.cloudagent.provider.CloudStoreInfo;
import com.melrolia.cloudagent.provider.DlUlContextInfo;
import com.melrolia.cloudagent.service.CloudDataResult;
import com.melrolia.cloudagent.service.CloudStorageAccess;
import com.melrolia.cloudagent.service.util.AppHandler;
import com.melrolia.cloudagent.service.util.MessageParameter;
import com.melrolia.cloudagent.service.util.QueryDBInfo;
import com.melrolia.cloudagent.service.util.StringProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class CloudMulitUploadManager {
	private static final boolean DBG = true;
	private static final String TAG = "Cloud_Multi_ul";
	
	/**
	 * Values of the int extra under UploadDoAction that the receiver acts on; any other value,
	 * including the default 99, does nothing.
	 */
	public static final int iPause = 1;
	public static final int iResume = 2;
	public static final String UploadAction = "com.melrolia.CloudAgent.Upload.Action";
	/** The signature permission a sender of the pause and resume broadcasts must hold. */
	public static final String TransferPermission = "com.melrolia.cloudagent.permission.TRANSFER";
	public static final String UploadDoAction = "Action";
	/**
	 * Key of the string-array extra that setArraytoData parses into the item to pause or resume.
	 */
	public static final String UploadDodata = "data";
	/**
	 * loadDBInfo reloads only while this is false and sets it to true afterwards;
	 * CLOUD_MULITDLUL_CHECKDB clears it again to force a reload.
	 */
	public static boolean mIsloadFromDB = false;
	/**
	 * Results of isFile; TypeFileNotFond paths are dropped by SetMultiUpload.
	 */
	private static final int TypeFile = 2;
	private static final int TypeFolder = 1;
	private static final int TypeFileNotFond = 3;
	/**
	 * Appid put on CLOUD_FOLDER_LIST messages sent to the service handler after a result.
	 */
	public static final String NotifyAll = "NotiFyALL";
	
	
	
    /**
     * Receives forwarded results and auth requests; while it is null, results are not forwarded.
     */
    private Handler mServerHandler;
	
	/**
	 * Single uploads sent straight to a server, keyed by appid; an entry is removed by its upload
	 * or create-folder result or by a pause.
	 */
	private static Map <String, signalInfo> mSinalServerruning = new HashMap <String, signalInfo>();	
	/**
	 * Server name to AppHandler, passed by reference to the thread, so token changes made here
	 * reach it.
	 */
	private static Map <String, AppHandler> mServermap = new HashMap<String, AppHandler>();
	
	/**
	 * Queued groups keyed by the time-stamp string of the call that made them; shared with the
	 * thread and with the database loader.
	 */
	private static HashMap<String, LinkedList<DlUlContextInfo>> mULManager = new HashMap<String, LinkedList<DlUlContextInfo>>();
	/**
	 * Group keys in insertion order; loadDBInfo removes groups through these keys, so both
	 * collections must get the same keys.
	 */
	private static ArrayList<String> mULKey = new ArrayList<String>();
	private StringProcess mStringProcess = null;
	/**
	 * Start time for the one-second progress write rule of a direct upload.
	 */
	private long mUpdateTime = 0;
	/**
	 * Keeps the receiver from being registered or unregistered twice.
	 */
	private boolean isReg = false;
	
	/**
	 * Pairs a direct upload's record with the AppHandler running it, so a pause can cancel it on
	 * that server.
	 */
	private class signalInfo {
	    	DlUlContextInfo mdata; 
	    	AppHandler mAP;
	}
	
	/**
	 * Does not register the receiver; regIntent is called later by setAccessToken and
	 * SetMultiUpload.
	 */
	public CloudMulitUploadManager(Context context) {
		mContext = context;
		mStringProcess = new StringProcess(context, null);
		mMultiUploadThread = null;
		mFilter = new IntentFilter();
		mFilter.addAction(UploadAction);
	}
	
	public void regIntent() {
		if (DBG)
			Log.i(TAG,"Intent Register ======================= isReg=" + isReg);
		if (!isReg) {
			// The permission argument means only broadcasts from senders holding
			// TransferPermission are delivered.
			mContext.registerReceiver(mReceiver, mFilter, TransferPermission, null);
			isReg = true;
		}
	}
	
	public void unregIntent(){
		if (isReg) {
			if (DBG)
				Log.w(TAG,"Intent unRegister ======================= isReg=" + isReg);
			mContext.unregisterReceiver(mReceiver);
			isReg = false;
		}
		mUpdateTime = 0;
	}
	
	
	/**
	 * Starts a new thread only when groups are queued and no thread is running; a finished thread
	 * object is replaced, not restarted.
	 */
	private void startThread() {
		if (DBG) {
			if (mMultiUploadThread == null) 
				Log.d(TAG,"startThread counter=" + mULManager.size());
			else
				Log.d(TAG,"startThread counter=" + mULManager.size() + " mMultiUploadThread.isRuning()=" + mMultiUploadThread.isRuning());
		}
		if (!mULManager.isEmpty() 
                && (mMultiUploadThread == null || 
                   (mMultiUploadThread != null && !mMultiUploadThread.isRuning()))) {
				mMultiUploadThread = null;
				if (DBG)
					Log.d(TAG,"startThread :: new MultidlulThread counter=" + mULManager.size());
			    mMultiUploadThread =  new MultidlulThread(mHandler, mContext, false, mServermap, mULManager, mULKey);
			    mMultiUploadThread.start();
		}
	}
	
	
	/**
	 * Stores the token on the server's handler, creating one if absent, then tries to start the
	 * thread, so groups loaded before a token existed begin once it arrives.
	 */
	public void setAccessToken(String server, String token) {
		this.regIntent();
		AppHandler ap = mServermap.get(server);
		Log.i(TAG, "CloudMulitUploadManager setAccessToken ap=" + ap);
		if (ap != null) {
			ap.mAccessToken = token;
			ap.mCloudAccess.setToken(token);
		} else {
			AppHandler app = new AppHandler(mContext,server,
					mStringProcess.getServerId(server),token);
			mServermap.put(server, app);
		}
		startThread();
	}
	
	/**
	 * Static, so all instances share one running upload thread.
	 */
	private static MultidlulThread mMultiUploadThread = null;

	/**
	 * Unregisters like unregIntent but leaves mUpdateTime as it is.
	 */
	public void Finalize() {
		if (isReg) {
			mContext.unregisterReceiver(mReceiver);
			isReg = false;
		}
	}

	private Context mContext;
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if (DBG)
	    		Log.d(TAG,"***** Received******=" + intent.getAction());
	    	if (UploadAction.equals(intent.getAction()))  {
	    		// The item is built only from the broadcast's data, then matched against queued
	    		// records with dataCompare.
	    		DlUlContextInfo info = new DlUlContextInfo(mContext);
	    		info.setArraytoData(intent.getStringArrayExtra(UploadDodata));
	            info.setContextandUri(mContext, CloudStoreInfo.ManagerDLandULColumns.ManagerUL_URI);
	            
	            int iAction = intent.getIntExtra(UploadDoAction, 99);
	            // The group list may be null when the group is not queued here.
	            LinkedList<DlUlContextInfo> data = mULManager.get(info.mGroup);
	            if (DBG) {
	            	Log.i(TAG,"***** List Size = " + mULManager.size()
	            			+ " GroupName=" + info.mGroup
	            	);
	            	Log.d(TAG,"KeyWord=" + mULKey.toString());
	            }
	           	switch(iAction) {
	           	case iPause:
	           		
	           		if (DBG)
	           			Log.d(TAG,"*****UPLOAD Received iPause ***** TargetPAth=" + info.mTargetPath);
	           		// Pause tries, in order: the item the thread is uploading, the queued group
	           		// (or the thread's running list), a direct upload with the same appid, and
	           		// finally a status-only update.
	           		if (mMultiUploadThread != null && mMultiUploadThread.isRuning()) {	           			
	           			if (mMultiUploadThread.isDataTheSame(info)) {
	           				mMultiUploadThread.cancelRuningItem();
	           				break;
	           			} else {
	           				if (data == null) {
	           					data = mMultiUploadThread.getRuningList();
	           				}
	           			}
	           		}	           			
	           		if (data != null) {
	           			boolean isFind = false;
	           			int size = data.size();
	           			if (DBG)
	           				Log.i(TAG,"***** List Size = " + size);
	           			for (int i = 0; i < size; i++) {
	           				if (DBG)
	           					Log.i(TAG,"***** List Size i = " + i);
	           				// The loop breaks right after the removal, so the index shift caused
	           				// by remove never matters.
	           				if (data.get(i).dataCompare(info)) {
	           					info = data.remove(i);
	           					info.setStatus(DlUlContextInfo.CANCEL);
	           					info.mFinishDate = System.currentTimeMillis();
	           					info.dbupdateData(); 
           						isFind = true;
	           					break;
	           				} 
	           			}
	           			if (isFind)
	           				break;
	           		}
	           		
	           		// The entry is removed before CancelUpload, so the later cancel result finds
	           		// no entry and is handled as a thread result.
	           		signalInfo signal = mSinalServerruning.remove(info.mAppid);
	           		if (signal != null){          		
	           			signal.mdata.setStatus(DlUlContextInfo.CANCEL);
	           			signal.mdata.mFinishDate = System.currentTimeMillis();
	           			signal.mdata.dbupdateData();
	           			signal.mAP.mCloudAccess.CancelUpload(mServerHandler, signal.mdata.mAppid, signal.mdata.mTargetPath);
	           			break;
	           		}
	           		
	           		// Reached when the item is found nowhere; only the status is written, with no
	           		// finish time.
	           		info.setStatus(DlUlContextInfo.CANCEL);
		           	info.dbupdateData();   
	           		break;
	           	case iResume:	           		
	           		if (DBG)
	           			Log.d(TAG,"*****UPLOAD Received iResume *****TargetPAth=" + info.mTargetPath);
	           		// The RESUME status is written first; with no running thread, a CHECKDB
	           		// message then reloads the queue from the database through loadDBInfo.
	           		info.setStatus(DlUlContextInfo.RESUME);
	           		info.dbupdateData();   
	           		if (mMultiUploadThread != null && mMultiUploadThread.isRuning())
	           			break;
		           	MessageParameter param = 
		           			new MessageParameter(mHandler, CloudStorageAccess.CLOUD_MULITDLUL_CHECKDB,"Resume All Item");
		           	param.userinfo.setStatus(CloudDataResult.SUCCESS);
		           	Message msg = Message.obtain(mHandler,param.miStatus, param.userinfo);
		           	mHandler.sendMessage(msg);
	           		break;
	            }
	    	}
	    }
	};
	
	
	private IntentFilter mFilter;
	/**
	 * Rebuilds the queue from the database once per cleared flag; it empties the queued groups and
	 * cancels a running thread before loading.
	 */
	public void loadDBInfo() {
		if (DBG)
			Log.i(TAG,"loadDBInfo = " + mIsloadFromDB 
					+ " mULManager size=" + mULManager.size() 
					+ " Thread running=" + (mMultiUploadThread == null ? mMultiUploadThread:mMultiUploadThread.isRuning()));
		
		if (!mIsloadFromDB) {
			if (!mULManager.isEmpty()) {
				// Removing groups through mULKey keeps the key list and the map in step.
				while( mULKey != null && !mULKey.isEmpty()) {
					String key = mULKey.remove(0);
					mULManager.remove(key);
				}
			}
			if (mMultiUploadThread != null && mMultiUploadThread.isRuning()) {
				mMultiUploadThread.cancelAll();
			}
			
			String strServerName = null;
			MultidlulLoadDataFromDB mLodFromDB = 
					new MultidlulLoadDataFromDB(mContext, false, mULManager, mULKey);
			int counter = mLodFromDB.LoadDataFromDB();
			if (DBG)
				Log.d(TAG,"loadDBInfo counter = " + counter);
	
			if (counter > 0) {
				if (!mULKey.isEmpty() && !mULManager.isEmpty() && !mServermap.isEmpty()) {
					String key = mULKey.get(0);
					LinkedList<DlUlContextInfo> Listdata = mULManager.get(key);
					// The first item of the first group decides which server's token the start
					// depends on.
					DlUlContextInfo data = Listdata.getFirst();
					strServerName = data.mServerName;
					if (data != null && mServermap.get(data.mServerName) != null && mServermap.get(data.mServerName).mAccessToken != null) {
						startThread();
					}
				}
				// Handlers without tokens are made for these two servers so loaded records for
				// them have a handler.
				if (mServermap.get("SugarSync") == null) {
					AppHandler appSugarSync = new AppHandler(
							mContext,
							"SugarSync",
							CloudStorageAccess.SugarSync, null);
					mServermap.put(
							"SugarSync", appSugarSync);
				}
				if (mServermap.get("Baidu") == null) {
					AppHandler appBaidu = new AppHandler(mContext,
							"Baidu",
							CloudStorageAccess.Baidu, null);
					mServermap.put(
							"Baidu",
							appBaidu);
				}
				// With no token yet, authentication is requested with the service handler as the
				// reply target.
				if (strServerName != null && mServermap.get(strServerName).mAccessToken == null) 
					mServermap.get(strServerName).mCloudAccess.auth(mServerHandler, "CLOUD_UPLOAD");
			}
	
			// Set even when nothing was loaded, so the next call does nothing until the flag is
			// cleared.
			mIsloadFromDB = true;
			if (DBG)
				Log.i(TAG,"loadDBInfo  size = " + mULManager.size());
		}
	}
	
	public void setServiceHandler(Handler handler) {
		mServerHandler = handler;
	}
	
	/**
	 * One pending folder in the walk: its local path, its name and the cloud path it goes under.
	 */
	public class recordFolderInfo {
		String strFullPath;
		String strDisplayName;
		String strTarget;
	}
		
	/**
	 * Adds the record as WAITING.
	 */
	private DlUlContextInfo addFileIntoUploadProcess(AppHandler ap,
			String strSource, String Targer, String timeStamp) {
		return addFileIntoUploadProcess(ap, strSource, Targer, timeStamp, DlUlContextInfo.WAITING);
	}
	
	/**
	 * Fills and inserts a record for one path; File.length gives 0 for a missing path, so such a
	 * record has size 0.
	 */
	private DlUlContextInfo addFileIntoUploadProcess(AppHandler ap,
			String strSource, String Targer, String timeStamp,int status) {
		File files = new File(strSource);
		DlUlContextInfo dlulContextInfo = DlUlContextInfo.getdlulInfo(
				mContext, ap.mCloudServer, ap.mAppid, false, timeStamp);
		mStringProcess.setServerName(dlulContextInfo.mServerName);
		
		dlulContextInfo.setValue(
				"Source_Path", strSource);
		dlulContextInfo.setValue(
				"Target_Path", Targer);
		dlulContextInfo.setValue(
				"Appid", ap.mAppid);
		dlulContextInfo.setValue(
				"Status",
				Integer.toString(status));
		dlulContextInfo.setValue(
				"MimeType", mStringProcess.findMIMETypeFromFilename(strSource));
		dlulContextInfo
				.setValue(
						"source_size",
						Long.toString(files.length()));
		dlulContextInfo.dbinsert();
		
		return dlulContextInfo;
	}
	
	/**
	 * Walks the folder breadth first, using list as a queue, and adds records to listfile in walk
	 * order. A folder's CREATEFOLDER record comes before its files, so creation is queued before
	 * the contents.
	 */
	private void addFolderIntoUploadProcess(
			AppHandler ap, String strSource, String Targer,
			String timeStamp, LinkedList<DlUlContextInfo> listfile) {
		
		ArrayList<recordFolderInfo> list = new ArrayList<recordFolderInfo>();
		DlUlContextInfo dlulContextInfo = DlUlContextInfo.getdlulInfo(
				mContext, ap.mCloudServer, ap.mAppid, false, timeStamp);
		mStringProcess.setServerName(dlulContextInfo.mServerName);
		
		StringProcess stringProcess = new StringProcess(mContext, dlulContextInfo.mServerName);
		
		
			QueryDBInfo qinfo = new QueryDBInfo();
			recordFolderInfo data = new recordFolderInfo();
			data.strTarget = stringProcess.cutLastSlash(Targer);
			data.strFullPath = stringProcess.cutLastSlash(strSource);
			// For "/sdcard/Pics" the name is "Pics"; with no slash, lastIndexOf gives -1 and the
			// whole path is kept.
			data.strDisplayName = data.strFullPath.substring(data.strFullPath.lastIndexOf("/") + 1); 
			list.add(data);
			while( !list.isEmpty()) {
				data = list.remove(0);
				String strDisplayname = data.strFullPath;
				String strTarDisplayname = data.strTarget;
				// A null target name skips this folder and everything under it.
				String targetname = mStringProcess.checkUploadFileName(ap.mUri, data.strDisplayName, strTarDisplayname); 
				if (targetname == null)
					continue;
				File[] files = new File(strDisplayname).listFiles();
				if (DBG)
					Log.d(TAG,"addFolderIntoUploadProcess counter Source=" + strDisplayname 
						+ " strTarDisplayname=" + strTarDisplayname	);
				// A folder record is added only when the target is not already a folder on the
				// cloud account.
				if (qinfo.isFolderonCloud(mContext, ap.mUri, targetname) != CloudAccountContextInfo.FOLDER_TYPE_FOLDER) {
					DlUlContextInfo Folderdata = addFileIntoUploadProcess(ap, strDisplayname, targetname, timeStamp, DlUlContextInfo.CREATEFOLDER);
					listfile.add(Folderdata);
				}
				// A folder that cannot be listed gives null and adds no items.
				for (int i = 0; files != null && i < files.length; i++) {
					 File file = files[i];
					 // A record is replaced only after it is inserted; when a file's target name
					 // is null, the same object is reused for the next file and overwritten.
					 if (dlulContextInfo == null) {
						 dlulContextInfo = DlUlContextInfo.getdlulInfo(
									mContext, ap.mCloudServer, ap.mAppid, false, timeStamp);
						 mStringProcess.setServerName(dlulContextInfo.mServerName);
					 }
					 if (file.exists()) {
						 if (file.isFile()) {
							dlulContextInfo.setValue(
									"Source_Path", file.getPath());
							String newtargetname = mStringProcess.checkUploadFileName(
	            					ap.mUri, file.getName(), targetname);
							if (newtargetname != null) {
								dlulContextInfo.setValue(
										"Target_Path", newtargetname);
								dlulContextInfo.setValue(
										"Appid", ap.mAppid);
								dlulContextInfo.setValue(
										"Status",
										Integer.toString(DlUlContextInfo.WAITING));
								dlulContextInfo.setValue(
										"MimeType", mStringProcess.findMIMETypeFromFilename(file.getName()));
								dlulContextInfo
										.setValue(
												"source_size",
												Long.toString(file.length()));
								dlulContextInfo.dbinsert();
								listfile.add(dlulContextInfo);
								// Clearing it makes the next file get a fresh record.
								dlulContextInfo = null;
							}
						 	} else {
						 		// A subfolder goes under this folder's target name and is handled
						 		// after the folders already queued.
						 		recordFolderInfo data2 = new recordFolderInfo();
						 		data2.strDisplayName = file.getName();
						 		data2.strFullPath = file.getPath();
						 		data2.strTarget = targetname;
						 		list.add(data2);
						 	}
						}	            				
					}
				}
	}
	
	/**
	 * Returns TypeFile, TypeFolder or TypeFileNotFond; the initial -1 is always overwritten.
	 */
	private int isFile(String filename) {
		int check = -1;
		File checkdir = new File(filename);
        if (checkdir.exists()) {
        	if (checkdir.isFile()) {
        		check = TypeFile;
        	} else {
        		check = TypeFolder;
        	}	
        } else {
        	check = TypeFileNotFond;
        }
        
        if (DBG)
        	Log.i(TAG,"isFile check=" + check + " filename=" + filename);
        return check;
	}
	
	public void SetMultiUpload(AppHandler ap,String strSource, String Target) {
		// Sources are separated by ";;"; ";;/a.jpg" gives an empty piece, then "/a.jpg", and the
		// empty piece is skipped below.
		String files[] = strSource.split(";;"); 
		String strTarget = mStringProcess.cutLastSlash(Target);
		// One time value is both the group key and the time stamp of every record from this call.
		long time = System.currentTimeMillis();
		LinkedList<DlUlContextInfo> multiFilelist = new LinkedList<DlUlContextInfo>();
		this.regIntent();
		
		// The handler is found by server name; a new one takes the caller's token, and an existing
		// one without a token gets it.
		AppHandler app = mServermap.get(mStringProcess.getServername(ap.mCloudServer));
		if (app == null) {
			app = new AppHandler(mContext,mStringProcess.getServername(ap.mCloudServer),
					ap.mCloudServer,ap.mAccessToken);
			if (DBG)
				Log.d(TAG,"ap.mAccessToken set=" + (ap.mAccessToken != null));
			mServermap.put(mStringProcess.getServername(ap.mCloudServer), app);
		} else if (app.mAccessToken == null) {
			app.setAccessToken(ap.mAccessToken);			
		}
		
		if (DBG)
			Log.d(TAG,"reqUploadFileFromCloud Length=" + files.length + " Target=" + Target);
		
		for (String file : files) {
			if (DBG)
				Log.d(TAG,"reqUploadFileFromCloud source File = " + file
					+ " time=" + time);
			if (file.isEmpty()) 
				continue;
			int filetype = isFile(file);
			if (TypeFile == filetype) {
				String targetname = mStringProcess.checkUploadFileName(
	            					ap.mUri, mStringProcess.cutName(file), strTarget);
				if (targetname == null)
					continue;
				DlUlContextInfo data = addFileIntoUploadProcess(ap,file, targetname, Long.toString(time));
				if (data != null)
					multiFilelist.add(data);
				
			} else if (TypeFolder == filetype) {
				addFolderIntoUploadProcess(ap,file, strTarget, Long.toString(time), multiFilelist);
			}
		}
		
		// More than one record becomes a queued group; a single record goes straight to the server
		// unless a direct upload with the same appid is running, in which case it is queued too.
		if (!multiFilelist.isEmpty()) { 			
			if (multiFilelist.size()> 1) {
				mULKey.add(Long.toString(time));
				mULManager.put(Long.toString(time), multiFilelist);
			}	else {
				 DlUlContextInfo data = multiFilelist.get(0);
				 if (mSinalServerruning.get(data.mAppid) == null) {
			         signalInfo info = new signalInfo();
			         info.mdata = data;
			         info.mAP = ap;
			         mSinalServerruning.put(data.mAppid, info);
			         // A folder record is created on the server; a file record is uploaded and
			         // marked UPLOADING.
			         if (data.getStatus() == DlUlContextInfo.CREATEFOLDER)
			        	 ap.mCloudAccess.createFolder(mHandler,data.mAppid, data.mTargetPath);
			         else { 
			        	 ap.mCloudAccess.UploadFile(mHandler, data.mAppid, data.mSourcePath, data.mTargetPath);
			        	 data.setStatus(DlUlContextInfo.UPLOADING);
			        	 data.dbupdateData();
			        }
				} else {
					mULKey.add(Long.toString(time));
					mULManager.put(Long.toString(time), multiFilelist);
				 }
			}
		}
		
		// Without a non-empty token, queued groups wait for setAccessToken to start the thread.
		if (app.mAccessToken != null && !app.mAccessToken.isEmpty())
			startThread();
	}
		
	/**
	 * Built with no looper argument, so it uses the looper of the thread that creates the manager.
	 */
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			// A copy is made so the appid can be changed without touching the sender's result.
			CloudDataResult result = new CloudDataResult((CloudDataResult) msg.obj);
        	
			
        	// A result whose appid has a direct entry belongs to that upload; any other result is
        	// given the thread's current appid.
        	signalInfo signal = mSinalServerruning.get(result.getAppID());
			boolean isSendtoServer = signal != null;
			if (!isSendtoServer) {
				if (mMultiUploadThread != null) {
					result.setAPPID(mMultiUploadThread.getAppid());
				}	
			} else
				result.setAPPID(signal.mdata.mAppid);
			if (DBG)
				Log.d(TAG,"handleMessage Status=" + result.getStatus() 
					+ " SendtoServer=" + isSendtoServer
					+ " Source=" + result.getSourcePath() 
					+ " Tarage = " + result.getTargetFilePath());
			
			
			
			switch (msg.what) {
			// A direct folder result updates the status, removes the database row and drops the
			// entry; for the thread, dontWaiting lets it go on to the next item.
			case CloudStorageAccess.CLOUD_CREATEFOLDER:
				if (DBG)
					Log.d(TAG,"CloudStorageAccess.CLOUD_CREATEFOLDER result.getTargetFilePath()=" + result.getTargetFilePath()
							+ " Status=" + result.getStatus());
				if (isSendtoServer) {
					signal.mdata.updateStatus(result.getStatus());
					signal.mdata.RemovedbData();
					mSinalServerruning.remove(result.getAppID());
				} else {
					if (mMultiUploadThread != null) {
		        		mMultiUploadThread.removeDB(result.getStatus());
		        		mMultiUploadThread.dontWaiting();
		        	}
				}				
				// Results are forwarded for direct uploads, or when the thread's work totals one
				// item.
				if (((mMultiUploadThread != null && mMultiUploadThread.getTotalItem() == 1)
						|| isSendtoServer) && mServerHandler != null) {
	        		Message msg1 = Message.obtain(mServerHandler, CloudStorageAccess.CLOUD_UPLOAD, result);
	            	mServerHandler.sendMessage(msg1);
	            	CloudDataResult result2 = new CloudDataResult(result);
	            	result2.setAPPID(NotifyAll);
	            	msg1 = Message.obtain(mServerHandler, CloudStorageAccess.CLOUD_FOLDER_LIST, result2);
	            	mServerHandler.sendMessage(msg1);
				}
	        	break;
        	case CloudStorageAccess.CLOUD_UPLOADING:
        		if (!isSendtoServer) {
        			if (DBG)
        				Log.d(TAG,"CloudStorageAccess.CLOUD_UPLOADING =" + result.getProgress() 
        					+ " Status=" + result.getStatus() 
        					+ " Path=" + result.getTargetFilePath()
        			);
        		}
        		if (isSendtoServer) {
        			long newTime = System.currentTimeMillis();
        			// A stored size of 0 marks the first progress report, which starts the time
        			// window.
        			if (signal.mdata.mDoingSize == 0) {
        				mUpdateTime = newTime;
        			}
        			// The record is written when the whole percent rises or more than one second
        			// has passed since mUpdateTime. With size 1000 and 120 stored (12%), 125 is
        			// still 12% and waits, while 130 is 13% and is written. Math.max keeps a zero
        			// size from dividing by zero.
        			if ((int)(result.getDoingFileSize()*100L / Math.max(signal.mdata.mOriSize, 1)) > (int)((signal.mdata.mDoingSize*100L/Math.max(signal.mdata.mOriSize, 1))) ||         				
        					(newTime - mUpdateTime) > 1000) {
        				signal.mdata.mDoingSize = result.getDoingFileSize();
        				signal.mdata.dbupdateData();
        			} 
				} else {
					
					if (mMultiUploadThread != null) {
		        		mMultiUploadThread.updateSize(result.getDoingFileSize());
		        	}
				}
				if (((mMultiUploadThread != null && mMultiUploadThread.getTotalItem() == 1) 
						|| isSendtoServer) && mServerHandler != null)  {
					Message msg1 = Message.obtain(mServerHandler, CloudStorageAccess.CLOUD_UPLOADING, result);
	            	mServerHandler.sendMessage(msg1);
				}
        		break;
        	
        	case CloudStorageAccess.CLOUD_UPLOAD_CANCEL:
        		if (DBG)
        			Log.d(TAG,"CloudStorageAccess.CLOUD_UPLOAD_CANCEL Status=" + result.getStatus()
					+ " Path=" + result.getTargetFilePath());
        		// A cancel resets the progress size for either path.
        		if (!isSendtoServer && mMultiUploadThread != null) {
					mMultiUploadThread.updateSize(0);
					mMultiUploadThread.dontWaiting();
				} else if (isSendtoServer) {
					signal.mdata.mDoingSize = 0;
        			signal.mdata.dbupdateData();
				}
        	
        		// Cancels are always forwarded while a service handler is set, each with a
        		// folder-list refresh.
        		if (mServerHandler != null) {
        			Message msg1 = Message.obtain(mServerHandler, CloudStorageAccess.CLOUD_UPLOAD_CANCEL, result);
	            	CloudDataResult result2 = new CloudDataResult(result);
	            	result2.setAPPID(NotifyAll);
	            	mServerHandler.sendMessage(msg1);
	            	msg1 = Message.obtain(mServerHandler, CloudStorageAccess.CLOUD_FOLDER_LIST, result2);
	            	mServerHandler.sendMessage(msg1);
        		}
        		break;
    
        	case CloudStorageAccess.CLOUD_UPLOAD:
        		if (DBG)
        			Log.d(TAG,"CloudStorageAccess.CLOUD_UPLOAD Status=" + result.getStatus() 
        					+ " appid=" + result.getAppID()
        					+" TargetPAth=" + result.getTargetFilePath()
        			);
        		if (DBG)
        			Log.d(TAG,"CloudStorageAccess.CLOUD_UPLOAD isSendtoServer=" + isSendtoServer);
     
        		// A direct upload ends here: the final status is written and its entry is dropped,
        		// which frees its appid for the next single upload.
        		if (isSendtoServer) {
        			signal.mdata.updateStatus(result.getStatus());
        			signal.mdata.dbupdateData();
        			mSinalServerruning.remove(result.getAppID());
        		} else {
	        		if (mMultiUploadThread != null) {
	            		mMultiUploadThread.updateDB(result.getStatus());
	            		mMultiUploadThread.dontWaiting();
	            	}
	        	}
	        	
        		if (((mMultiUploadThread != null
						&& mMultiUploadThread.getTotalItem() == 1) || isSendtoServer)
						&& mServerHandler != null) {
        			Message msg1 = Message.obtain(mServerHandler, CloudStorageAccess.CLOUD_UPLOAD, result);
        			mServerHandler.sendMessage(msg1);	        		
	        	}
        		// Every upload result asks the service for a folder-list refresh.
        		if (mServerHandler != null) {
        			CloudDataResult result2 = new CloudDataResult(result);
	            	result2.setAPPID(NotifyAll);
		        	Message msg1 = Message.obtain(mServerHandler, CloudStorageAccess.CLOUD_FOLDER_LIST, result2);
		        	mServerHandler.sendMessage(msg1);
	        	}
	        	break;
        	case CloudStorageAccess.CLOUD_MULITTHREAD_DONE:
        		if (DBG)
        			Log.d(TAG,"CloudStorageAccess.CLOUD_MULITTHREAD_DONE Status=" + result.getStatus()
							+ " mULManager.size=" + mULManager.size()
        			);

        		// With no groups left, a database re-check is posted to this handler after 10000
        		// ms; otherwise the next thread is started. Either way the code goes on into the
        		// check below.
        		if (mULManager.size() == 0) {	 
        			CloudDataResult result2 = new CloudDataResult(result);
        			Message msg1 = Message.obtain(mServerHandler, CloudStorageAccess.CLOUD_MULITDLUL_CHECKDB, result2);
        			mHandler.sendMessageDelayed(msg1, 10000);
        		} else {
        			startThread();
        		}
        		// falls through to re-check the database
        		
			case CloudStorageAccess.CLOUD_MULITDLUL_CHECKDB:
				if (DBG) {
					if (mMultiUploadThread == null) 
						Log.d(TAG,"CloudStorageAccess.CLOUD_MULITDLUL_CHECKDB Status=" + result.getStatus()
								+ " mULManager.size=" + mULManager.size()
								+ " mMultiUploadThread is null"
							);
					else
						Log.d(TAG,"CloudStorageAccess.CLOUD_MULITDLUL_CHECKDB Status=" + result.getStatus()
								+ " mULManager.size=" + mULManager.size()
								+ " mMultiUploadThread.isRuning()=" + mMultiUploadThread.isRuning()
							);
				}
				// The reload runs only when no thread is running; clearing the flag is what lets
				// loadDBInfo reload.
				if (mMultiUploadThread == null ||  
						(mMultiUploadThread != null && !mMultiUploadThread.isRuning())) {
		        	mIsloadFromDB = false;
		        	loadDBInfo();
				}
		        break;
        	}
        }
	};

}
