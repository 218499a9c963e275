/*
 * Coordinates cloud file downloads for one service. SetMultiDownload splits a ";;"-separated
 * source list into records stored in the database. A lone file whose app has no direct download
 * running goes straight to the cloud access object; anything else is queued as a group in static
 * maps, keyed by the request's timestamp, for a single worker thread. The handler mHandler
 * receives progress, cancel and completion results, sends each to the direct-download record or to
 * the worker, and forwards some to the service handler. A broadcast receiver, registered by
 * regIntent, pauses or resumes items, and loadDBInfo rebuilds the queue from the database when no
 * worker is running.
 */
package com.melrolia.cloudagent.service.dlulManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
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

public class CloudMulitDownloadManager {

	private static final String TAG = "Cloud_Multi_dl";
	private final static boolean DBG = true;
	/**
	 * Action the receiver listens for; the int extra under DownloadDoAction picks iPause or
	 * iResume, and the string array under DownloadDodata is decoded into a DlUlContextInfo.
	 */
	static public final String DownloadAction = "com.melrolia.CloudAgent.Download.Action";
	public static final String DownloadDoAction = "Action";
	public static final String DownloadDodata = "data";
	public static final int iPause = 1;
	public static final int iResume = 2;
	/**
	 * Stops loadDBInfo from reloading more than once; the CLOUD_MULITDLUL_CHECKDB handling clears
	 * it to force a fresh load.
	 */
	public static boolean mIsloadFromDB = false;

	/**
	 * Direct single-file downloads keyed by app id. An entry lives from the DownloadFile call
	 * until a CLOUD_DOWNLOAD result or a pause removes it, and its presence is what mHandler uses
	 * to route results.
	 */
	static private Map<String, signalInfo> mSinalServerruning = new HashMap<String, signalInfo>();
	/**
	 * One AppHandler per server name; the same map object is handed to the worker thread.
	 */
	static private Map<String, AppHandler> mServermap = new HashMap<String, AppHandler>();
	/**
	 * Queued groups keyed by the millisecond timestamp of the request; mDLKey keeps those keys in
	 * insertion order. Both objects are shared with the worker thread and the database loader,
	 * which fill or read them in place.
	 */
	static private HashMap<String, LinkedList<DlUlContextInfo>> mDLManager = new HashMap<String, LinkedList<DlUlContextInfo>>();
	static private ArrayList<String> mDLKey = new ArrayList<String>();
	/**
	 * Static, so every instance shares one worker; startThread replaces it only when it is absent
	 * or has stopped.
	 */
	static private MultidlulThread mMultiDownloadThread = null;
	private Handler mServerHandler;
	private Context mContext;
	private StringProcess mStringProcess = null;
	private IntentFilter mFilter;
	/**
	 * Start time for the one-second progress-write rule in mHandler; unregIntent resets it.
	 */
	private long mUpdateTime = 0;
	/**
	 * Tracks registration so that registerReceiver and unregisterReceiver each run only once per
	 * cycle.
	 */
	private boolean isReg = false;

	public CloudMulitDownloadManager(Context context) {
		mContext = context;
		mStringProcess = new StringProcess(context, null);
		// Clears the static worker reference shared by every instance, not just this one.
		mMultiDownloadThread = null;
		mFilter = new IntentFilter();
		mFilter.addAction(DownloadAction);
	}

	public void regIntent() {
		Log.i(TAG, "Intent Register ======================= isReg=" + isReg);
		if (isReg == false) {
			// The permission argument limits delivery to broadcasters holding
			// CloudMulitUploadManager.TransferPermission.
			mContext.registerReceiver(mReceiver, mFilter,
					CloudMulitUploadManager.TransferPermission, null);
			isReg = true;
		}
	}

	public void unregIntent() {
		if (isReg) {

			Log.w(TAG, "Intent unRegister ======================= isReg="
					+ isReg);
			mContext.unregisterReceiver(mReceiver);
			isReg = false;
		}
		// Zeroed so the next direct download starts its progress timing afresh.
		mUpdateTime = 0;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "***** Received *****" + intent.getAction());
			if (DownloadAction.equals(intent.getAction())) {
				// Rebuilds the item from the broadcast's string array and binds it to the
				// download-manager URI, so dbupdateData writes to that table.
				DlUlContextInfo info = new DlUlContextInfo(mContext);
				info.setArraytoData(intent.getStringArrayExtra(DownloadDodata));
				info.setContextandUri(mContext,
						CloudStoreInfo.ManagerDLandULColumns.ManagerDL_URI);

				// Null when the item's group is not queued in the map, for example when it was
				// sent as a direct download.
				LinkedList<DlUlContextInfo> data = mDLManager.get(info.mGroup);

				Log.i(TAG, "***** List Size = " + mDLManager.size()
						+ " GroupName=" + info.mGroup);
				Log.d(TAG, "KeyWord=" + mDLKey.toString());

				// Default 99 matches neither case, so a missing or unknown action is ignored.
				int icmd = intent.getIntExtra(DownloadDoAction, 99);
				switch (icmd) {
				case iPause:
					if (DBG) {
						Log.d(TAG,
								"*****DOWNLOAD Received iPause *****TargetPAth="
										+ info.mTargetPath);
					}
					// If the worker is downloading this very item, cancelling it is enough;
					// otherwise, when the group is not in the map, the worker's own running list
					// is searched instead.
					if (mMultiDownloadThread != null
							&& mMultiDownloadThread.isRuning()) {
						if (mMultiDownloadThread.isDataTheSame(info)) {
							mMultiDownloadThread.cancelRuningItem();
							break;
						} else if (data == null) {
							data = mMultiDownloadThread.getRuningList();
						}
					}
					if (data != null) {
						int iSize = data.size();
						boolean isFind = false;
						Log.i(TAG, "***** List Size = " + iSize);
						for (int i = 0; i < iSize; i++) {
							Log.i(TAG, "***** List Size i = " + i);
							DlUlContextInfo currentdata = data.get(i);
							// Only the first matching entry is removed; it is marked CANCEL with a
							// finish time, and breaking out of the switch skips the
							// direct-download handling below.
							if (currentdata.dataCompare(info)) {
								info = data.remove(i);
								// paused
								info.setStatus(DlUlContextInfo.CANCEL);
								info.mFinishDate = System.currentTimeMillis();
								info.dbupdateData();
								isFind = true;
								break;
							}
						}
						if (isFind) {
							break;
						}
					}

					// Not found in any list: if the app has a direct download, its stored record
					// is cancelled and the cloud access object is asked to stop; otherwise only
					// the broadcast's record is marked cancelled.
					signalInfo mSignaldata = mSinalServerruning.remove(info.mAppid);
					if (mSignaldata != null) {
						mSignaldata.mdata.setStatus(DlUlContextInfo.CANCEL);
						mSignaldata.mdata.mFinishDate = System
								.currentTimeMillis();
						mSignaldata.mdata.dbupdateData();
						mSignaldata.mAP.mCloudAccess.CancelDownload(
								mServerHandler, mSignaldata.mdata.mAppid,
								mSignaldata.mdata.mTargetPath);
					} else {
						info.setStatus(DlUlContextInfo.CANCEL);
						info.dbupdateData();
					}
					break;
				case iResume:
					if (DBG) {
						Log.d(TAG,
								"*****DOWNLOAD Received iResume *****TargetPAth="
										+ info.mTargetPath);
					}
					// Resume only marks the record RESUME in the database; the CHECKDB message
					// below reloads pending records, and it is sent only when no worker is
					// running.
					info.setStatus(DlUlContextInfo.RESUME);
					info.dbupdateData();
					if (mMultiDownloadThread == null
							|| mMultiDownloadThread.isRuning() == false) {
						// reloads pending items from the database
						MessageParameter messageinfo = new MessageParameter(
								mHandler, CloudStorageAccess.CLOUD_MULITDLUL_CHECKDB,
								"Resume All Item");
						// Status SUCCESS is set because handleMessage copies msg.obj into a
						// CloudDataResult before acting on it.
						messageinfo.userinfo
								.setStatus(CloudDataResult.SUCCESS);
						Message msg = Message.obtain(mHandler,
								messageinfo.miStatus, messageinfo.userinfo);
						mHandler.sendMessage(msg);
					}
					break;
				}
			}
		}

	};

	/**
	 * Starts a worker only when the queue holds a group and no worker is running, so repeated
	 * calls are harmless. For example, with two groups queued and a worker running, nothing
	 * happens.
	 */
	private void startThread() {

		if (mMultiDownloadThread != null) {
			Log.d(TAG, "startThread counter = " + mDLManager.size()
					+ " mMultiDownloadThread.isRuning()="
					+ mMultiDownloadThread.isRuning());
		} else {
			Log.d(TAG, "startThread counter = " + mDLManager.size());
		}
		if (!mDLManager.isEmpty()
				&& (mMultiDownloadThread == null || !mMultiDownloadThread
						.isRuning())) {
			mMultiDownloadThread = null;
			Log.d(TAG, "startThread :: new MultidlulThread counter = "
					+ mDLManager.size());
			// The new worker receives the same static maps and key list, so groups added later by
			// SetMultiDownload are visible to it.
			mMultiDownloadThread = new MultidlulThread(mHandler, mContext,
					true, mServermap, mDLManager, mDLKey);
			mMultiDownloadThread.start();
		}

	}

	/**
	 * Unregisters the receiver like unregIntent, but leaves mUpdateTime unchanged.
	 */
	public void Finalize() {
		if (isReg) {

			mContext.unregisterReceiver(mReceiver);
			isReg = false;
		}
	}

	/**
	 * Runs only while mIsloadFromDB is false. It drops the queued groups, cancels a running worker
	 * and reloads pending records into the same maps. A worker starts only if the first group's
	 * server already has an AppHandler with a token; otherwise setAccessToken starts it later. The
	 * flag is set even when nothing was loaded.
	 */
	public void loadDBInfo() {
		Log.i(TAG, "loadDBInfo = " + mIsloadFromDB + " mULManager size="
				+ mDLManager.size() + " Thread running="
				+ ((mMultiDownloadThread == null) ? mMultiDownloadThread
						: mMultiDownloadThread.isRuning()));
		if (mIsloadFromDB == false) {
			if (!mDLManager.isEmpty()) {
				// Removes each listed key together with its group, so map and key list stay in
				// step; only groups whose key is listed in mDLKey are dropped.
				while (mDLKey != null && !mDLKey.isEmpty()) {
					String key = mDLKey.remove(0);
					mDLManager.remove(key);
				}
			}

			if (mMultiDownloadThread != null
					&& mMultiDownloadThread.isRuning()) {
				mMultiDownloadThread.cancelAll();
			}

			boolean SugarSync = false;
			String strServerName = null;

			MultidlulLoadDataFromDB mLodFromDB = new MultidlulLoadDataFromDB(
					mContext, true, mDLManager, mDLKey);
			int counter = mLodFromDB.LoadDataFromDB();
			Log.d(TAG, "loadDBInfo counter = " + counter);

			if (counter > 0) {
				if (!mDLKey.isEmpty() && !mDLManager.isEmpty()
						&& !mServermap.isEmpty()) {
					String key = mDLKey.get(0);
					LinkedList<DlUlContextInfo> Listdata = mDLManager.get(key);
					DlUlContextInfo data = Listdata.getFirst();
					if (data != null) {
						if (mServermap.get(data.mServerName) != null) {
							if (mServermap.get(data.mServerName).mAccessToken != null) {
								startThread();
							}
						}
					}

				}

				// Adds handlers with a null token for these two server names when absent, so later
				// lookups by those names find an entry.
				if (mServermap
						.get("SugarSync") == null) {
					AppHandler appSugarSync = new AppHandler(
							mContext,
							"SugarSync",
							CloudStorageAccess.SugarSync, null);
					mServermap
							.put("SugarSync",
									appSugarSync);
				}
				if (mServermap
						.get("Baidu") == null) {
					AppHandler appBaidu = new AppHandler(mContext,
							"Baidu",
							CloudStorageAccess.Baidu, null);
					mServermap.put("Baidu",
							appBaidu);
				}

				if (SugarSync == true
						&& (mServermap.get(strServerName).mAccessToken == null)) {
					mServermap
							.get(strServerName).mCloudAccess
							.auth(mServerHandler, "CLOUD_UPLOAD");
				}
			}

			mIsloadFromDB = true;
			Log.i(TAG, "loadDBInfo  size = " + mDLManager.size());
		}

	}

	public void setServiceHandler(Handler handler) {
		mServerHandler = handler;
	}

	/**
	 * Updates the token on both the handler and its cloud access object, or creates a handler with
	 * the server id resolved by StringProcess. It then registers the receiver and calls
	 * startThread, so groups loaded before a token existed can begin.
	 */
	public void setAccessToken(String server, String token) {
		AppHandler ap = mServermap.get(server);
		Log.i(TAG, "CloudMulitDownloadManager setAccessToken ap=" + ap
				+ " token set=" + (token != null));
		regIntent();
		if (ap != null) {
			ap.mAccessToken = token;
			ap.mCloudAccess.setToken(token);

		} else {
			AppHandler app = new AppHandler(mContext, server,
					mStringProcess.getServerId(server), token);
			mServermap.put(server, app);

		}
		startThread();
	}

	/**
	 * Builds a WAITING record and copies media type, local path and size from the account row
	 * whose fullPath equals the source; with no such row those values stay unset. The record is
	 * inserted into the database before it is returned.
	 */
	private DlUlContextInfo addFileIntoDownloadProcess(AppHandler ap,
			String strSource, String Targer, String timeStamp) {

		DlUlContextInfo dlulContextInfo = DlUlContextInfo.getdlulInfo(mContext,
				ap.mCloudServer, ap.mAppid, true, timeStamp);
		mStringProcess.setServerName(dlulContextInfo.mServerName);

		dlulContextInfo.setValue("Source_Path", strSource);
		dlulContextInfo.setValue("Target_Path", Targer);
		dlulContextInfo.setValue("Appid", ap.mAppid);
		dlulContextInfo.setValue("Status",
				Integer.toString(DlUlContextInfo.WAITING));

		String selection = "(fullPath =?)";
		String selectionArgs[]={strSource};
		Cursor cursor = mContext.getContentResolver().query(
				ap.mUri, CloudStoreInfo.Account_Context_Projection,
				selection, selectionArgs, null);
		Log.d(TAG, "addFileIntoDownloadProcess counter = "
				+ cursor.getCount());
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			dlulContextInfo.setValue("MimeType",
					cursor.getString(cursor
							.getColumnIndex("MediaType")));
			dlulContextInfo.setValue("localfilepath",
					cursor.getString(cursor
							.getColumnIndex("localfilepath")));
			dlulContextInfo.setValue("source_size",
					cursor.getString(cursor
							.getColumnIndex("Size")));
		}
		cursor.close();
		dlulContextInfo.dbinsert();
		return dlulContextInfo;
	}

	/**
	 * A folder still to be walked: its row id (children are found by Parents_id), display name,
	 * cloud path and the local directory its contents go to.
	 */
	public class recordFolderInfo {
		long iID;
		String strDisplayName;
		String strFullPath;
		String strTarget;
	}

	private void addFolderIntoDownloadProcess(AppHandler ap,
			String strSource, String Targer, long iId, String timeStamp,
			LinkedList<DlUlContextInfo> listfile) {
		ArrayList<recordFolderInfo> list = new ArrayList<recordFolderInfo>();

		DlUlContextInfo dlulContextInfo = DlUlContextInfo.getdlulInfo(mContext,
				ap.mCloudServer, ap.mAppid, true, timeStamp);
		mStringProcess.setServerName(dlulContextInfo.mServerName);
		StringProcess stringProcess = new StringProcess(mContext,
				dlulContextInfo.mServerName);
		recordFolderInfo data = new recordFolderInfo();
		data.iID = iId;
		data.strTarget = stringProcess.cutLastSlash(Targer);

		data.strFullPath = stringProcess.cutLastSlash(strSource);
		// Takes the text after the last slash: "/A/B" gives "B", and a path with no slash gives
		// the whole string, since lastIndexOf returns -1.
		data.strDisplayName = data.strFullPath
				.substring(data.strFullPath.lastIndexOf("/") + 1);
		list.add(data);

		// Walk the folder tree breadth-first, queueing every file found
		while (!list.isEmpty()) {
			data = list.remove(0);

			String strDisplayname = data.strFullPath;
			String strTarDisplayname = data.strTarget;
			// Resolves the local directory for this folder under its target; a null result skips
			// the folder and, since its children are never queued, its whole subtree.
			String targetname = mStringProcess.checkDownloadFileName(
					data.strDisplayName, strTarDisplayname);
			Log.d(TAG, "addFolderIntoDownloadProcess counter id="
					+ data.iID + " Source=" + strDisplayname
					+ " strTarDisplayname=" + strTarDisplayname);
			if (targetname == null)
				continue;

			// Creates the local directory before any file inside it is queued.
			File file = new File(targetname);
			if (!file.exists()) {
				file.mkdirs();
			}

			String selection = "(Parents_id =?)";
			String selectionArgs[] = { Long.toString(data.iID) };
			Cursor cursor = mContext.getContentResolver().query(
					ap.mUri, CloudStoreInfo.Account_Context_Projection,
					selection, selectionArgs, null);
			Log.d(TAG, "addFolderIntoDownloadProcess counter = "
					+ cursor.getCount());
			if (cursor.getCount() > 0) {
				int iID = cursor.getColumnIndex("_id");
				int iType = cursor
						.getColumnIndex("Folder_File_Type");
				int iDisplayname = cursor
						.getColumnIndex("DisplayName");
				int iStrLFullPath = cursor
						.getColumnIndex("fullPath");

				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					// One record object is reused until a file row consumes it; folder rows leave
					// it for the next file, and a fresh one is built only after an insert.
					if (dlulContextInfo == null) {
						dlulContextInfo = DlUlContextInfo.getdlulInfo(mContext,
								ap.mCloudServer, ap.mAppid, true, timeStamp);
						mStringProcess.setServerName(dlulContextInfo.mServerName);
					}
					int ifolderinfo = cursor.getInt(iType);

					if (ifolderinfo == CloudAccountContextInfo.FOLDER_TYPE_FILE) {
						dlulContextInfo
								.setValue(
										"Source_Path",
										strDisplayname
												+ "/"
												+ cursor.getString(iDisplayname));

						// Each file's target name is chosen inside the folder's resolved local
						// directory.
						String newtargetname = mStringProcess
								.checkUploadFileName(ap.mUri,
										cursor.getString(iDisplayname),
										targetname);
						dlulContextInfo
								.setValue(
										"Target_Path",
										newtargetname);
						dlulContextInfo.setValue("Appid",
								ap.mAppid);
						dlulContextInfo
								.setValue(
										"Status",
										Integer.toString(DlUlContextInfo.WAITING));

						dlulContextInfo
								.setValue(
										"MimeType",
										cursor.getString(cursor
												.getColumnIndex("MediaType")));
						dlulContextInfo
								.setValue(
										"localfilepath",
										cursor.getString(cursor
												.getColumnIndex("localfilepath")));
						dlulContextInfo
								.setValue(
										"source_size",
										cursor.getString(cursor
												.getColumnIndex("Size")));
						dlulContextInfo.dbinsert();
						// Added to the caller's list so SetMultiDownload can group all files of
						// the request together.
						listfile.add(dlulContextInfo);
						dlulContextInfo = null;
					} else if (ifolderinfo == CloudAccountContextInfo.FOLDER_TYPE_FOLDER) {
						recordFolderInfo folder = new recordFolderInfo();
						folder.iID = cursor.getLong(iID);
						folder.strDisplayName = cursor.getString(iDisplayname);
						folder.strFullPath = cursor.getString(iStrLFullPath);
						// Subfolders use their parent's resolved directory as target, so the cloud
						// tree is mirrored locally.
						folder.strTarget = targetname;
						list.add(folder);
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	/**
	 * Registers the receiver, makes sure a handler with a token exists for the server, and turns
	 * each source path into records. Folders expand recursively, and all records of the request
	 * share one timestamp. The records are then queued, started directly or, if none were
	 * produced, reported at once.
	 */
	public void SetMultiDownload(AppHandler ap, String strSource, String Target) {

		// Empty pieces are skipped below: "a;;;;b" gives "a", "", "b".
		String[] files = strSource.split(";;");
		long iID = 0;
		String targetname;
		long time = System.currentTimeMillis();
		LinkedList<DlUlContextInfo> multiFilelist = new LinkedList<DlUlContextInfo>();
		QueryDBInfo qinfo = new QueryDBInfo();
		AppHandler app;

		regIntent();
		// Handlers are keyed by the server name derived from ap.mCloudServer; an existing handler
		// without a token takes the caller's token.
		app = mServermap.get(mStringProcess.getServername(ap.mCloudServer));
		if (app == null) {
			app = new AppHandler(mContext,
					mStringProcess.getServername(ap.mCloudServer),
					ap.mCloudServer, ap.mAccessToken);
			Log.d(TAG, "ap.mAccessToken set=" + (ap.mAccessToken != null));
			mServermap.put(mStringProcess.getServername(ap.mCloudServer), app);
		} else if (app.mAccessToken == null) {
			app.setAccessToken(ap.mAccessToken);
		}
		Log.d(TAG,"reqDownloadFileFromCloud Length=" + files.length
						+ " Target=" + Target);

		for (String file : files) {

			Log.d(TAG,
					"reqDownloadFileFromCloud source File = " + file
							+ " time=" + time);
			if (!file.isEmpty()) {

				QueryDBInfo.FolderQuery folderQuery = qinfo.isFolderonCloud( mContext, 
																				ap.mUri, file, iID);
				// The id found here is passed to the query for the next source path.
				iID = folderQuery.id;
				
				if (folderQuery.foldertype == CloudAccountContextInfo.FOLDER_TYPE_FILE) {

					targetname = mStringProcess.checkDownloadFileName(
							mStringProcess.cutName(file), Target);

					if (targetname != null) {
						DlUlContextInfo data = addFileIntoDownloadProcess(ap,
								file, targetname, Long.toString(time));
						if (data != null) {
							multiFilelist.add(data);
						}
					}

				} else if (folderQuery.foldertype == CloudAccountContextInfo.FOLDER_TYPE_FOLDER) {
					Log.d(TAG,
							"folderRecordID = "
									+ iID);
					addFolderIntoDownloadProcess(ap, file, Target, iID,
							Long.toString(time), multiFilelist);
				}
			}

		}

		if (!multiFilelist.isEmpty()) {
			// Several records become one queued group. A single record runs directly unless its
			// app already has a direct download, in which case it is queued too.
			if (multiFilelist.size() > 1) {

				mDLKey.add(Long.toString(time));
				mDLManager.put(Long.toString(time), multiFilelist);

			} else {
				DlUlContextInfo data = multiFilelist.get(0);
				if (mSinalServerruning.get(data.mAppid) == null) {
					// A single file for an idle app is downloaded directly, not through the thread
					signalInfo info = new signalInfo();
					info.mdata = data;
					info.mAP = ap;
					mSinalServerruning.put(data.mAppid, info);
					// Uses the caller's AppHandler, and the same object is stored so a later pause
					// cancels through it.
					ap.mCloudAccess.DownloadFile(mHandler, data.mAppid,
							data.mSourcePath, data.mTargetPath);
					data.setStatus(DlUlContextInfo.DOWNLOADING);
					data.dbupdateData();

				} else {
					mDLKey.add(Long.toString(time));
					mDLManager.put(Long.toString(time), multiFilelist);
				}			
			}
		} else {
			// Nothing was produced, so a CLOUD_DOWNLOAD message with the original source and
			// target is sent at once to the service handler.
			MessageParameter data = new MessageParameter(mServerHandler,
					CloudStorageAccess.CLOUD_DOWNLOAD, ap.mAppid,
					mStringProcess.getServername(ap.mCloudServer));

			data.userinfo.setTargetFilePath(Target);
			data.userinfo.setSourceFilePath(strSource);
			Message msg = Message.obtain(data.mHandler, data.miStatus,
					data.userinfo);
			data.mHandler.sendMessage(msg);
		}
		Log.d(TAG, "app=" + app);
		Log.d(TAG,"mMultiDownloadThread=" + mMultiDownloadThread);
		// Always called, so any group queued above starts if the worker is idle.
		startThread();
	}

	/**
	 * Pairs a direct download's record with the AppHandler that started it, for updates and
	 * cancelling.
	 */
	private class signalInfo {
		DlUlContextInfo mdata;
		AppHandler mAP;
	}

	/**
	 * Routes each cloud result: if its app id has a direct-download entry, the stored record is
	 * updated; otherwise the result is stamped with the worker's current app id and handed to the
	 * worker.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			CloudDataResult result = new CloudDataResult(
					(CloudDataResult) msg.obj);
			boolean isSendtoServer = false;
			signalInfo info = mSinalServerruning
					.get(result.getAppID());

			if (info != null) {
				isSendtoServer = true;
			}
			if(!isSendtoServer){
				if(mMultiDownloadThread!=null)
					result.setAPPID(mMultiDownloadThread.getAppid());
			}else{
				result.setAPPID(info.mdata.mAppid);
			}
			if (DBG) {
				Log.d(TAG, "handleMessage " + " Status=" + result.getStatus()
						+ " SendtoServer=" + isSendtoServer + " Source="
						+ result.getSourcePath() + " Tarage = "
						+ result.getTargetFilePath());
			}
			switch (msg.what) {
			case CloudStorageAccess.CLOUD_DOWNLOADING:
				if (DBG && isSendtoServer == false)
					Log.d(TAG, "CloudStorageAccess.CLOUD_DOWNLOADING =" + result.getProgress() + " Status=" + result.getStatus() + " Path=" + result.getTargetFilePath());
				if (isSendtoServer) {

					long now = System.currentTimeMillis();
					// The first progress callback, when nothing has been recorded yet, starts the
					// one-second timer.
					if (info.mdata.mDoingSize == 0) {
						mUpdateTime = now;
					}

					// Write progress on each new percent or after more than a second
					if (((int) ((result.getDoingFileSize() * 100) / Math.max(info.mdata.mOriSize, 1)) > (int) ((info.mdata.mDoingSize * 100) / Math.max(info.mdata.mOriSize, 1)))
							|| (now - mUpdateTime) > 1000) {

						info.mdata.mDoingSize = result.getDoingFileSize();
						info.mdata.dbupdateData();
					}

				} else {

					if (mMultiDownloadThread != null)
						mMultiDownloadThread.updateSize(result
								.getDoingFileSize());
				}

				// Progress reaches the service handler only for direct downloads or when the
				// worker's total item count is 1.
				if (((mMultiDownloadThread != null && mMultiDownloadThread
						.getTotalItem() == 1) || isSendtoServer)
						&& mServerHandler != null) {
					Message data = Message.obtain(mServerHandler,
							CloudStorageAccess.CLOUD_DOWNLOADING, result);
					mServerHandler.sendMessage(data);
				}

				break;

			case CloudStorageAccess.CLOUD_DOWNLOAD_CANCEL:
				if (DBG)
					Log.d(TAG, "CloudStorageAccess.CLOUD_DOWNLOAD_CANCEL Status=" + result.getStatus() + " Path=" + result.getTargetFilePath());

				// The worker's progress is reset and dontWaiting releases it to continue; a direct
				// record keeps its map entry but its progress is zeroed.
				if (!isSendtoServer && mMultiDownloadThread != null) {
					mMultiDownloadThread.updateSize(0);
					mMultiDownloadThread.dontWaiting();
				} else if (isSendtoServer) {
					info.mdata.mDoingSize = 0;
					info.mdata.dbupdateData();
				}

				if (mServerHandler != null) {
					
					Message data = Message.obtain(mServerHandler,
							CloudStorageAccess.CLOUD_DOWNLOAD_CANCEL, result);
					mServerHandler.sendMessage(data);
				}
				break;

			case CloudStorageAccess.CLOUD_DOWNLOAD:
				if (DBG) {
					Log.d(TAG, "CloudStorageAccess.CLOUD_DOWNLOAD Status="
							+ result.getStatus() + " appid="
							+ result.getAppID() + " TargetPAth="
							+ result.getTargetFilePath());
					Log.d(TAG, "CloudStorageAccess.CLOUD_DOWNLOAD isSendtoServer="
							+ isSendtoServer);
				}
				// The direct record takes the status and the target path reported in the result,
				// and removing its entry lets the next single file for that app run directly.
				if (isSendtoServer) {
					info.mdata.updateStatus(result.getStatus());
					if (!info.mdata.mTargetPath.equals(result.getTargetFilePath()))
						info.mdata.mTargetPath = result.getTargetFilePath();

					info.mdata.dbupdateData();
					mSinalServerruning.remove(result.getAppID());
				} else if(mMultiDownloadThread != null){
					// The worker records the status, is released from waiting, and stores the
					// final target file name.
					mMultiDownloadThread.updateDB(result.getStatus());
					mMultiDownloadThread.dontWaiting();
					mMultiDownloadThread.updateDBTargetFileName(result.getTargetFilePath());
				}

				if (((mMultiDownloadThread != null && mMultiDownloadThread
						.getTotalItem() == 1) || isSendtoServer)
						&& mServerHandler != null) {
					Message data = Message.obtain(mServerHandler,
							CloudStorageAccess.CLOUD_DOWNLOAD, result);
					mServerHandler.sendMessage(data);
				}
				break;

			// Reloads from the database only when no worker is running, clearing the flag so
			// loadDBInfo really reloads.
			case CloudStorageAccess.CLOUD_MULITDLUL_CHECKDB:
				if (DBG) {
					if (mMultiDownloadThread == null) {
						Log.d(TAG, "CloudStorageAccess.CLOUD_MULITDLUL_CHECKDB Status="
										+ result.getStatus() + " mDLManager.size="
										+ mDLManager.size() + " mMultiDownloadThread is null");
					} else {
						Log.d(TAG,"CloudStorageAccess.CLOUD_MULITDLUL_CHECKDB Status="
										+ result.getStatus() + " mDLManager.size="
										+ mDLManager.size() + " mMultiDownloadThread.isRuning()=" + mMultiDownloadThread.isRuning());
					}
				}
				if (mMultiDownloadThread == null || !mMultiDownloadThread.isRuning()) {
					mIsloadFromDB = false;
					loadDBInfo();
				}
				break;
			case CloudStorageAccess.CLOUD_MULITTHREAD_DONE:
				if (DBG) {
					Log.d(TAG,"CloudStorageAccess.CLOUD_MULITTHREAD_DONE Status="
							+ result.getStatus() + " mDLManager.size="
							+ mDLManager.size());
				}
				// With groups still queued the next worker starts at once; otherwise a copy of the
				// result is posted as the payload of the delayed check.
				if (mDLManager.size() == 0) {
					// Nothing queued: check the database again in 10 seconds
					CloudDataResult data = new CloudDataResult(result);
					Message msg1 = Message.obtain(mServerHandler,
							CloudStorageAccess.CLOUD_MULITDLUL_CHECKDB, data);
					mHandler.sendMessageDelayed(msg1, 10000);
				} else {
					startThread();
				}
				break;
			// Folder-creation results are only logged.
			case CloudStorageAccess.CLOUD_CREATEFOLDER:

				if (DBG) {
					Log.d(TAG, "CloudStorageAccess.CLOUD_CREATEFOLDER result.getTargetFilePath()="
							+ result.getTargetFilePath() + " Status="
							+ result.getStatus());
				}

				break;
			}

		}
	};

}
