/*
 * Runs a sticky Android service that gives client apps access to SugarSync and Baidu cloud storage
 * through the ICloudService binder. A client calls setCloudServer to create an AppHandler under
 * its appid in the static servermap, then registerCallback, then the request methods. Each request
 * is checked for a login and a network, then handed to the handler's cloud access object or to the
 * multi download and upload managers, together with mHandler. Results come back as Messages on
 * mHandler, and its switch routes each CloudDataResult to the first callback registered for that
 * appid. Tokens from AUTH_DONE_MSG are kept per server name and pushed into the managers and into
 * matching handlers. Cursors over pending transfer rows drive two ongoing notifications and a
 * partial wake lock, and a self-rescheduling message syncs all folders of logged-in servers every
 * fifteen minutes.
 */
package com.melrolia.cloudagent.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.cloudagent.R;
import com.melrolia.cloudagent.provider.CloudStoreInfo;
import com.melrolia.cloudagent.provider.DlUlContextInfo;
import com.melrolia.cloudagent.service.dlulManager.CloudMulitDownloadManager;
import com.melrolia.cloudagent.service.dlulManager.CloudMulitUploadManager;
import com.melrolia.cloudagent.service.dlulManager.UI.dlulFileList;
import com.melrolia.cloudagent.service.util.AppHandler;
import com.melrolia.cloudagent.service.util.MessageParameter;
import com.melrolia.cloudagent.service.util.QueryDBInfo;
import com.melrolia.cloudagent.service.util.StringProcess;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CloudService extends Service {
	protected static final String TAG = "CloudService";
	/**
	 * Client handlers keyed by appid. The map is static, so it is shared by every instance and by
	 * all binder threads. The methods that iterate or replace entries lock on it, but plain get
	 * calls do not.
	 */
	private static Map<String, AppHandler> servermap = new HashMap<String, AppHandler>();
	/**
	 * Access tokens keyed by server name as reported by result.getServerName(). getAccessToken
	 * reads only the keys "SugarSync" and "Baidu", so only those spellings reach new AppHandlers.
	 */
	private static Map<String, String> serverAccessToken = new HashMap<String, String>();
	/**
	 * Both managers are built in field initializers, with this, before onCreate runs. onCreate
	 * then registers their intents, loads their saved state and gives them mHandler.
	 */
	private CloudMulitDownloadManager mCloudMultiDownloadProcess = new CloudMulitDownloadManager(
			this);
	private CloudMulitUploadManager mCloudMultiUploadProcess = new CloudMulitUploadManager(
			this);
	/**
	 * Each transfer kind has one notification ID, so notify replaces it in place and cancel
	 * removes it.
	 */
	public static final int mNotifyIDDownload = 9;
	public static final int mNotifyIDUpload = 10;
	/**
	 * 1000 * 60 * 15 = 900000 ms, which is 15 minutes between automatic folder syncs.
	 */
	private final long delaysynctime = 1000 * 60 * 15;
	private Context mContext = this;
	private IntentFilter mIntentFilter;
	/**
	 * True while an auto-sync message is pending or after onDestroy. sendAutoSyncCommand does
	 * nothing while it is set, so at most one sync message is queued at a time.
	 */
	private boolean misPolling = false;
	private NotificationManager mNotificationManager = null;
	private StringProcess mStringProcess = null;
	/**
	 * Live query of download rows in the downloading, waiting or resume states. Its count is the
	 * number shown in the download notification.
	 */
	private Cursor mDateCursorDownloading = null;
	/**
	 * Count last shown or cancelled for downloads. The observer compares it with a fresh count so
	 * the same notification is not posted again.
	 */
	private int mdownloadCounter = 0;
	/**
	 * Upload counterpart of mDateCursorDownloading.
	 */
	private Cursor mDateCursorUploading = null;
	/**
	 * Upload counterpart of mdownloadCounter. cancelNotification adds the two counters to decide
	 * whether the wake lock can go.
	 */
	private int muploadCounter = 0;
	private PowerManager mgr = null;
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Guards the wake lock so acquire and release happen once each. Android wake locks are
	 * reference counted by default, so a second acquire would need a second release.
	 */
	private boolean mIsSetWakelock = false;
	/**
	 * Number of binds minus unbinds. It is only written to the log, and onCreate and onDestroy
	 * reset it to zero.
	 */
	private int mbinderCount = 0;

	/**
	 * System model number, read in onCreate and used only for log output.
	 */
	private String modelNum = null;

	/**
	 * On the SYNC_ACCOUNTMANAGER broadcast, the receiver logs out of any server that still has a
	 * stored login but no matching account in the system AccountManager.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive=" + intent.getAction());
			if (intent.getAction()
					.equals("com.melrolia.cloudagent.SYNC_ACCOUNTMANAGER")) {
				Log.d(TAG, "onReceive syncAccountManager");
				Account[] accounts = null;
				try {
					// mBinder is set by a field initializer, and those run before any callback, so
					// in practice these null checks pass.
					if (mBinder != null
							&& mBinder.hasLoginAccount(CloudStorageAccess.SugarSync)) {
						// SugarSync accounts are only looked up when the SugarSync login package
						// is installed.
						if (checkSupportCloudLogin(CloudStorageAccess.SugarSync)) {
							accounts = AccountManager.get(mContext)
									.getAccountsByType("com.melrolia.cloud.sugarsync");
							Log.d(TAG,
									"onReceive  SugarSync accounts.length="
											+ accounts.length);
							if (accounts.length == 0) {
								mBinder.LogoutServer(CloudStorageAccess.SugarSync);
							}
						}
					}
					if (mBinder != null && mBinder.hasLoginAccount(CloudStorageAccess.Baidu)) {
						// For Baidu, the account type queried depends on which login package check
						// succeeds: the Baidu type, or the generic type used with the Mango login
						// package.
						if (checkSupportCloudLogin(CloudStorageAccess.Baidu)) {
							accounts = AccountManager.get(mContext)
									.getAccountsByType("com.melrolia.cloud.baidu");
							Log.d(TAG,
									"onReceive  baidu accounts.length="
											+ accounts.length);
						} else if (checkSupportCloudLogin(CloudStorageAccess.Mango)) {
							accounts = AccountManager.get(mContext)
									.getAccountsByType("com.melrolia.account");
							Log.d(TAG,
									"onReceive  Mango accounts.length="
											+ accounts.length);
						}
						// An empty result for the queried type triggers LogoutServer. Its outcome
						// arrives later as CLOUD_LOGOUT on mHandler.
						if (accounts.length == 0) {
							mBinder.LogoutServer(CloudStorageAccess.Baidu);
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}
		}
	};

	/**
	 * Returns true when the login package for the given server is installed. It probes with
	 * getPackageInfo, which throws NameNotFoundException when the package is absent. Any other
	 * server id returns false. Example: for Baidu with only the Mango login package installed, the
	 * first probe throws, the fallback finds the Mango package, and the result is true.
	 */
	private boolean checkSupportCloudLogin(int iCloud) {
		boolean bAccount = false;
		PackageManager pm = getPackageManager();
		Log.d(TAG, " checkSupportCloudLogin iCloud =" + iCloud);
		String loginPackage = null;
		switch (iCloud) {
		case CloudStorageAccess.Baidu:
			loginPackage = "com.melrolia.cloudagent.baidulogin";
			break;

		case CloudStorageAccess.SugarSync:
			loginPackage = "com.melrolia.cloudagent.sugarsync";
			break;

		case CloudStorageAccess.Mango:
			loginPackage = "com.melrolia.cloudagent.mangologin";
			break;
		default:
			Log.e(TAG, "Error Cloud Item");
			return bAccount;

		}
		try {
			pm.getPackageInfo(loginPackage,
					PackageManager.GET_ACTIVITIES);
			bAccount = true;
		} catch (PackageManager.NameNotFoundException nfe) {
			Log.w(TAG, "NameNotFoundException" + nfe.toString());
			// Baidu login may also be provided by the Mango login package
			if (CloudStorageAccess.Baidu == iCloud) {
				try {
					Log.d(TAG,
							" checkSupportCloudLogin check Mango ");
					loginPackage = "com.melrolia.cloudagent.mangologin";
					pm.getPackageInfo(
							loginPackage, PackageManager.GET_ACTIVITIES);
					bAccount = true;

				} catch (PackageManager.NameNotFoundException n) {
					Log.w(TAG, "NameNotFoundException" + n.toString());
				}
			}
		}
		return bAccount;
	}

	/**
	 * Plain holder pairing a client appid with a folder name.
	 */
	public class ListFolderInfo {
		public String mAppid = null;
		public String mFolderName = null;

		public ListFolderInfo(String app, String name) {
			mAppid = app;
			mFolderName = name;
		}

	}

	/**
	 * Acquires the partial wake lock without a timeout, so the CPU stays awake until
	 * releaseWakeLock runs. PowerManager and the lock are recreated when null, because onDestroy
	 * clears both.
	 */
	private void setWakeLock() {
		if (!mIsSetWakelock) {
			Log.i(TAG, "CloudService setWakeLock");
			if (mgr == null)
				mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);

			if (mWakeLock == null)
				mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						TAG);

			mIsSetWakelock = true;
			mWakeLock.acquire();
		}
	}

	/**
	 * Does nothing unless the lock is held, which keeps releases matched to the single acquire.
	 */
	private void releaseWakeLock() {
		if (mIsSetWakelock) {
			Log.i(TAG, "CloudService releaseWakeLock");
			mIsSetWakelock = false;
			mWakeLock.release();
		}
	}

	/**
	 * Tears down the service in a set order: manager intents, notifications, cursor observers,
	 * static state, wake lock, and finally the pending sync message and the receiver.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.w(TAG, "CloudService onDestory");

		if (mCloudMultiDownloadProcess != null) {
			mCloudMultiDownloadProcess.unregIntent();
		}
		if (mCloudMultiUploadProcess != null) {
			mCloudMultiUploadProcess.unregIntent();
		}

		// The notifications are cancelled while their cursors can still be counted.
		cancelNotification(true);
		cancelNotification(false);
		if (mDateCursorDownloading != null) {
			mDateCursorDownloading
					.unregisterContentObserver(mContentdownloadObserver);
			mDateCursorDownloading.close();
		}
		if (mDateCursorUploading != null) {
			mDateCursorUploading
					.unregisterContentObserver(mContentuploadingObserver);
			mDateCursorUploading.close();
		}
		// The maps are static and are cleared here. A new instance therefore starts with no client
		// handlers and no tokens until fresh auth results arrive.
		servermap.clear();
		serverAccessToken.clear();
		// cancelNotification already releases when both counts are zero. This call covers the case
		// where rows are still pending.
		releaseWakeLock();
		mgr = null;
		mWakeLock = null;

		// Setting the flag blocks any later sendAutoSyncCommand, and removeMessages drops the sync
		// that is already queued.
		misPolling = true;
		mbinderCount = 0;
		mHandler.removeMessages(CloudStorageAccess.CLOUD_AutoSyncData);
		// Matches the registerReceiver call at the end of onCreate.
		unregisterReceiver(mReceiver);
	}

	/**
	 * Queues one CLOUD_AutoSyncData message delayed by time ms, unless one is already pending. The
	 * NOLOGINININFO status in it is only logged by the handler. Example: onCreate passes 900000,
	 * so the first sync runs 15 minutes after start. A successful auth passes 5000, but that
	 * request is ignored if a sync is already queued.
	 */
	private void sendAutoSyncCommand(long time) {
		if (!misPolling) {
			MessageParameter data = new MessageParameter(mHandler,
					CloudStorageAccess.CLOUD_AutoSyncData, "AutoSync_folder");
			data.userinfo.setStatus(CloudDataResult.NOLOGINININFO);
			Message msg1 = Message.obtain(mHandler, data.miStatus,
					data.userinfo);
			data.mHandler.sendMessageDelayed(msg1, time);
			misPolling = true;
		}
	}

	/**
	 * Prepares the managers, the wake lock and startup authentication. It then schedules
	 * auto-sync, opens the transfer cursors and registers the account receiver.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mStringProcess = new StringProcess(this, null);
		modelNum = mStringProcess.getSystemPropertiesValueOfString(
				"ro.product.model.num", "0001");
		// Only the first character of the model number is checked, and it only chooses which log
		// line is written.
		String firstText = modelNum.substring(0, 1);
		Log.d(TAG, " onCreate Model Name = "+modelNum);
		if (firstText.contains("7")) {
			Log.d(TAG, "ChinaModel:" + modelNum);
		} else {
			Log.d(TAG, "OtherModel"+ modelNum);
		}

		if (mCloudMultiDownloadProcess != null) {
			CloudMulitDownloadManager.mIsloadFromDB = false;
			mCloudMultiDownloadProcess.regIntent();
			mCloudMultiDownloadProcess.loadDBInfo();
			mCloudMultiDownloadProcess.setServiceHandler(mHandler);
		}
		if (mCloudMultiUploadProcess != null) {
			CloudMulitUploadManager.mIsloadFromDB = false;
			mCloudMultiUploadProcess.regIntent();
			mCloudMultiUploadProcess.loadDBInfo();
			mCloudMultiUploadProcess.setServiceHandler(mHandler);
		}
		mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);

		mIsSetWakelock = false;
		// The lock is created here but not acquired; showNotification acquires it once transfers
		// are pending.
		mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		try {
			// Startup authentication uses throwaway handlers with Init_ appids that are not put
			// into servermap. Their results reach AUTH_DONE_MSG, which stores the token and
			// broadcasts the status.
			AppHandler ap = new AppHandler(mContext, "Init_sugarsync",
					CloudStorageAccess.SugarSync,
					getAccessToken(CloudStorageAccess.SugarSync));
			if (mBinder != null
					&& mBinder.hasLoginAccount(CloudStorageAccess.SugarSync)) {
				ap.mCloudAccess.auth(mHandler, "Init_sugarsync");
			}
			AppHandler ap2 = new AppHandler(mContext, "Init_Baidu",
					CloudStorageAccess.Baidu,
					getAccessToken(CloudStorageAccess.Baidu));
			if (mBinder != null
					&& mBinder.hasLoginAccount(CloudStorageAccess.Baidu)) {
				ap2.mCloudAccess.auth(mHandler, "Init_Baidu");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Schedules the first automatic folder sync for 15 minutes after creation.
		sendAutoSyncCommand(delaysynctime);

		// mNotificationManager must be set before initCursor registers the observers, because
		// their onChange calls showNotification and cancelNotification, which use it.
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		initCursor();
		mbinderCount = 0;
		mIntentFilter = new IntentFilter("com.melrolia.cloudagent.SYNC_ACCOUNTMANAGER");
		registerReceiver(mReceiver, mIntentFilter);
	}

	/**
	 * Opens one cursor per transfer direction and attaches an observer to each. The observers are
	 * created here with new Handler(); called from onCreate, that binds them to the main thread,
	 * so onChange runs there. Each cursor is queried only while its field is null.
	 */
	private void initCursor() {
		Uri dluri = CloudStoreInfo.ManagerDLandULColumns.ManagerDL_URI;
		Uri uluri = CloudStoreInfo.ManagerDLandULColumns.ManagerUL_URI;
		mContentdownloadObserver = new MyContentObserver(
				"CloudServer_downloading");
		mContentuploadingObserver = new MyContentObserver("CloudServer_uploading");
		if (mDateCursorDownloading == null) {
			mDateCursorDownloading = getContentResolver().query(
					dluri,
					CloudStoreInfo.DLUL_ListFile,
					"((Status =?) OR (Status ==?) OR (Status =?))",

					new String[] { Integer.toString(DlUlContextInfo.DOWNLOADING),
							Integer.toString(DlUlContextInfo.WAITING),
							Integer.toString(DlUlContextInfo.RESUME) },
					"Target_Path AND GroupItem");
			// A null cursor means that direction gets no observer, and its notification stays at a
			// count of zero.
			if (mDateCursorDownloading != null)
				mDateCursorDownloading
						.registerContentObserver(mContentdownloadObserver);
		}
		if (mDateCursorUploading == null) {
			mDateCursorUploading = getContentResolver().query(
					uluri,
					CloudStoreInfo.DLUL_ListFile,
					"((Status =?) OR (Status ==?) OR (Status =?))",

					new String[] { Integer.toString(DlUlContextInfo.UPLOADING),
							Integer.toString(DlUlContextInfo.WAITING),
							Integer.toString(DlUlContextInfo.RESUME) },
					"Target_Path AND GroupItem");
			if (mDateCursorUploading != null)
				mDateCursorUploading
						.registerContentObserver(mContentuploadingObserver);
		}
	}

	/**
	 * Cancels the notification for one direction and stores that direction's current row count.
	 * The wake lock is released only when both stored counts are zero. Example: downloads drop to
	 * 0 while 2 uploads are still pending, so the sum is 2 and the lock is kept.
	 */
	private void cancelNotification(boolean isdownlaod) {
		mNotificationManager.cancel(isdownlaod ? mNotifyIDDownload
				: mNotifyIDUpload);

		if (isdownlaod) {
			if (mDateCursorDownloading != null)
				mdownloadCounter = mDateCursorDownloading.getCount();
		} else {
			if (mDateCursorUploading != null)
				muploadCounter = mDateCursorUploading.getCount();
		}
		if (mdownloadCounter + muploadCounter == 0) {
			releaseWakeLock();
		}
	}

	/**
	 * Posts or refreshes the ongoing notification for one direction, showing the number of pending
	 * rows. The notification opens the transfer list screen for that direction. FLAG_NO_CLEAR
	 * keeps it from being removed by the user's clear action.
	 */
	private void showNotification(boolean isdownlaod) {
		Log.d(TAG, "showNotification isdownlaod=" + isdownlaod);
		int stringid = R.string.notification_title_upload;
		int icon = R.drawable.cloud_upload;

		if (isdownlaod) {
			stringid = R.string.notification_title_download;
			icon = R.drawable.cloud_download;
		}
		Intent notificationIntent = new Intent(
				isdownlaod ? "com.melrolia.cloudagent.dlulList.ACTION.Download"
						: "com.melrolia.cloudagent.dlulList.ACTION.Uplaod");
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("WorkingSpinner",
				isdownlaod ? dlulFileList.Download : dlulFileList.Upload);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		Notification notification = new Notification(icon,
				mContext.getText(stringid), System.currentTimeMillis());
		notification.flags |= Notification.FLAG_NO_CLEAR;

		int counter = 0;
		int stringid2 = stringid;
		if (isdownlaod) {
			if (mDateCursorDownloading != null)
				counter = mDateCursorDownloading.getCount();
			mdownloadCounter = counter;
			// Exactly one pending row switches to the singular text. Example: 3 pending downloads
			// show "3 " followed by notification_title_download, while 1 shows "1 " followed by
			// notification_title_download_1.
			if (counter == 1)
				stringid2 = R.string.notification_title_download_1;
		} else {
			if (mDateCursorUploading != null)
				counter = mDateCursorUploading.getCount();
			muploadCounter = counter;
			if (counter == 1)
				stringid2 = R.string.notification_title_upload_1;
		}
		// With no rows, it returns after storing the zero count and posts nothing. Any existing
		// notification is left for cancelNotification to remove.
		if (counter == 0) {
			Log.d(TAG, "showNotification counter=" + counter);
			return;
		}

		// At this point counter is above zero, so the wake lock is always acquired while a
		// notification is shown.
		if (mdownloadCounter + muploadCounter > 0) {
			setWakeLock();
		}

		notification.setLatestEventInfo(this, mContext.getText(stringid),
				Integer.toString(counter) + " "
						+ mContext.getText(stringid2), contentIntent);
		mNotificationManager.notify(isdownlaod ? mNotifyIDDownload
				: mNotifyIDUpload, notification);
	}

	/**
	 * START_STICKY asks the system to recreate the service after killing it. The restart delivers
	 * a null intent, which is only logged here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand  =" + intent + " flags=" + flags
				+ " startId=" + startId);
		return START_STICKY;
	}

	/**
	 * Returns the cached token for SugarSync or Baidu. It is null for any other server, and null
	 * before the first successful auth or after a logout.
	 */
	private String getAccessToken(int CloudServer) {
		String s = null;
		switch (CloudServer) {
		case CloudStorageAccess.SugarSync:
			s = serverAccessToken.get("SugarSync");
			break;
		case CloudStorageAccess.Baidu:
			s = serverAccessToken.get("Baidu");
			break;
		default:
			break;
		}
		return s;
	}

	/**
	 * Pushes the current token for servername (null after a logout) into both managers. Then,
	 * under the servermap lock, it copies the token into every handler of that server. setToken is
	 * skipped for a null or empty token, so a logout only clears mAccessToken on the handlers.
	 */
	private void updateAccessToken(String servername) {
		String data = serverAccessToken.get(servername);
		mCloudMultiDownloadProcess.setAccessToken(servername, data);
		mCloudMultiUploadProcess.setAccessToken(servername, data);
		synchronized (servermap) {
			Collection<AppHandler> collection = servermap.values();
			Iterator<AppHandler> iterator = collection.iterator();
			AppHandler map;
			if (iterator == null) {
				return;
			}
			while (iterator.hasNext()) {
				map = iterator.next();
				if (map == null) {
					continue;
				}
				switch (map.mCloudServer) {
				case CloudStorageAccess.SugarSync:
					Log.d(TAG, "updateAccessToken SugarSync");
					if ("SugarSync"
							.equalsIgnoreCase(servername)) {
						map.mAccessToken = data;
						if (data != null && !data.isEmpty())
							map.mCloudAccess.setToken(data);
					}
					break;
				case CloudStorageAccess.Baidu:
					Log.d(TAG, "updateAccessToken Baidu");
					if ("Baidu"
							.equalsIgnoreCase(servername)) {
						map.mAccessToken = data;
						if (data != null && !data.isEmpty())
							map.mCloudAccess.setToken(data);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Reply path shared by the per-appid callbacks: look up the handler by appid and silently drop
	 * the result if there is no handler or no callback list. Only broadcast item 0 receives the
	 * call, so a second callback registered for the same appid hears nothing. finishBroadcast must
	 * follow every beginBroadcast.
	 */
	private void callbackUserInfo(CloudDataResult result) {
		AppHandler ap = servermap.get(result.getAppID());
		if (ap == null || ap.mCallbacks == null) {
			return;
		}

		try {
			int N = ap.mCallbacks.beginBroadcast();
			if (N > 0) {
				ap.mCallbacks.getBroadcastItem(0).resUserInfo(
						result.getAppID(), result.getDataResult());
			}
			ap.mCallbacks.finishBroadcast();
		} catch (RemoteException e) {
			Log.e(TAG, " remove call error. ", e);
		}
	}

	/**
	 * Sends a folder-list result to every handler of the named server, not just the requesting
	 * appid. The result's own appid is passed through unchanged. An unmatched server name leaves
	 * iCloudServer at 0.
	 */
	private void callbackListFilestoALL(CloudDataResult result) {
		int iCloudServer = 0;
		if (result.getServerName().equalsIgnoreCase(
				"SugarSync")) {
			iCloudServer = CloudStorageAccess.SugarSync;
		} else if (result.getServerName().equalsIgnoreCase(
				"Baidu")) {
			iCloudServer = CloudStorageAccess.Baidu;
		}
		synchronized (servermap) {
			Collection<AppHandler> collection = servermap.values();
			Iterator<AppHandler> iterator = collection.iterator();
			while (iterator.hasNext()) {
				AppHandler ap = iterator.next();
				Log.i(TAG, " ap.mCloudServer=" + ap.mCloudServer
						+ " iCloudServer=" + iCloudServer);
				if (ap != null && ap.mCloudServer == iCloudServer) {

					// Handlers with the backup tool appids are skipped, so only the requester's
					// callback path can reach them.
					if ("Backuptool_Baidu".equals(ap.mAppid)
							|| "Backuptool_Sugar".equals(ap.mAppid))
						continue;

					try {
						if (ap.mCallbacks != null) {
							int N = ap.mCallbacks.beginBroadcast();
							if (N > 0) {
								ap.mCallbacks
										.getBroadcastItem(0)
										.resListFiles(result.getAppID(),
												result.getStatus());
							}
							ap.mCallbacks.finishBroadcast();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Delivers a folder-list status to the single appid that asked for it.
	 */
	private void callbackListFiles(CloudDataResult result) {
		AppHandler ap = servermap.get(result.getAppID());

		if (ap == null || ap.mCallbacks == null) {
			return;
		}
		try {
			int N = ap.mCallbacks.beginBroadcast();
			if (N > 0) {
				ap.mCallbacks.getBroadcastItem(0).resListFiles(
						result.getAppID(), result.getStatus());
			}
			ap.mCallbacks.finishBroadcast();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes the opened file's local path and MIME type along with the status.
	 */
	private void callbackOpenFile(CloudDataResult result) {
		AppHandler ap = servermap.get(result.getAppID());
		if (ap == null || ap.mCallbacks == null) {
			return;
		}
		try {
			int N = ap.mCallbacks.beginBroadcast();
			if (N > 0) {
				ap.mCallbacks.getBroadcastItem(0).resOpenFile(
						result.getAppID(), result.getStatus(),
						result.getTargetFilePath(), result.getMIMEType());
			}
			ap.mCallbacks.finishBroadcast();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards download progress together with source and target paths. hasTmpFile also uses this
	 * path to report a cached file as 100 percent done.
	 */
	private void callbackdownloadprogress(CloudDataResult result) {
		AppHandler ap = servermap.get(result.getAppID());

		if (ap == null || ap.mCallbacks == null) {
			return;
		}
		try {
			int N = ap.mCallbacks.beginBroadcast();
			if (N > 0) {
				ap.mCallbacks.getBroadcastItem(0).resDownloadprogress(
						result.getAppID(), result.getStatus(),
						result.getProgress(), result.getSourcePath(),
						result.getTargetFilePath());
			}
			ap.mCallbacks.finishBroadcast();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Upload counterpart of callbackdownloadprogress.
	 */
	private void callbackuploadprogress(CloudDataResult result) {
		AppHandler ap = servermap.get(result.getAppID());

		if (ap == null || ap.mCallbacks == null) {
			return;
		}
		try {
			int N = ap.mCallbacks.beginBroadcast();
			if (N > 0) {
				ap.mCallbacks.getBroadcastItem(0).resUploadprogress(
						result.getAppID(), result.getStatus(),
						result.getProgress(), result.getSourcePath(),
						result.getTargetFilePath());
			}
			ap.mCallbacks.finishBroadcast();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports only the appid and status of a delete.
	 */
	private void callbackupdelete(CloudDataResult result) {
		AppHandler ap = servermap.get(result.getAppID());

		if (ap == null || ap.mCallbacks == null) {
			return;
		}
		try {
			int N = ap.mCallbacks.beginBroadcast();
			if (N > 0) {
				ap.mCallbacks.getBroadcastItem(0).resDelete(result.getAppID(),
						result.getStatus());
			}
			ap.mCallbacks.finishBroadcast();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes the local thumbnail path, either freshly fetched or found in the cache by hasTmpFile.
	 */
	private void callbackupThumbnail(CloudDataResult result) {
		AppHandler ap = servermap.get(result.getAppID());

		if (ap == null || ap.mCallbacks == null) {
			return;
		}
		try {
			int N = ap.mCallbacks.beginBroadcast();
			if (N > 0) {
				ap.mCallbacks.getBroadcastItem(0).resThumbnailPath(
						result.getAppID(), result.getStatus(),
						result.getTargetFilePath());
			}
			ap.mCallbacks.finishBroadcast();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports a cancelled upload with its progress at cancel time and both paths.
	 */
	private void callbackuploadCancel(CloudDataResult result) {
		AppHandler ap = servermap.get(result.getAppID());

		if (ap == null || ap.mCallbacks == null) {
			return;
		}
		try {
			int N = ap.mCallbacks.beginBroadcast();
			if (N > 0) {
				ap.mCallbacks.getBroadcastItem(0).resUploadcancel(
						result.getAppID(), result.getStatus(),
						result.getProgress(), result.getSourcePath(),
						result.getTargetFilePath());
			}
			ap.mCallbacks.finishBroadcast();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Download counterpart of callbackuploadCancel.
	 */
	private void callbackdownloadCancel(CloudDataResult result) {
		AppHandler ap = servermap.get(result.getAppID());

		if (ap == null || ap.mCallbacks == null) {
			return;
		}
		try {
			int N = ap.mCallbacks.beginBroadcast();
			if (N > 0) {
				ap.mCallbacks.getBroadcastItem(0).resDownloadcancel(
						result.getAppID(), result.getStatus(),
						result.getProgress(), result.getSourcePath(),
						result.getTargetFilePath());
			}
			ap.mCallbacks.finishBroadcast();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards the quota usage and limit values from the result unchanged.
	 */
	private void callbackQuota(CloudDataResult result) {
		AppHandler ap = servermap.get(result.getAppID());

		if (ap == null || ap.mCallbacks == null) {
			return;
		}
		try {
			int N = ap.mCallbacks.beginBroadcast();
			if (N > 0) {
				ap.mCallbacks.getBroadcastItem(0).resQuota(result.getAppID(),
						result.getStatus(), result.getUsage(),
						result.getLimit());
			}
			ap.mCallbacks.finishBroadcast();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delivers the completed download's target path. The handler calls it only when that path is
	 * non-empty.
	 */
	private void callbackdownloaded(CloudDataResult result) {
		AppHandler ap = servermap.get(result.getAppID());

		if (ap == null || ap.mCallbacks == null) {
			return;
		}
		try {
			int N = ap.mCallbacks.beginBroadcast();
			if (N > 0) {
				ap.mCallbacks.getBroadcastItem(0).resDownloaded(
						result.getAppID(), result.getStatus(),
						result.getTargetFilePath());
			}
			ap.mCallbacks.finishBroadcast();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delivers the target path of a completed upload.
	 */
	private void callbackUploaded(CloudDataResult result) {
		AppHandler ap = servermap.get(result.getAppID());

		if (ap == null || ap.mCallbacks == null) {
			return;
		}
		try {
			int N = ap.mCallbacks.beginBroadcast();
			if (N > 0) {
				ap.mCallbacks.getBroadcastItem(0).resUploaded(
						result.getAppID(), result.getStatus(),
						result.getTargetFilePath());
			}
			ap.mCallbacks.finishBroadcast();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The target path carries the folder name that checkUploadFileName chose in reqCreateFolder.
	 */
	private void callbackCreateFolder(CloudDataResult result) {
		AppHandler ap = servermap.get(result.getAppID());

		if (ap == null || ap.mCallbacks == null) {
			return;
		}
		try {
			int N = ap.mCallbacks.beginBroadcast();
			if (N > 0) {
				ap.mCallbacks.getBroadcastItem(0).resCreateFolder(
						result.getAppID(), result.getStatus(),
						result.getTargetFilePath());
			}
			ap.mCallbacks.finishBroadcast();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports a rename with the resulting target path.
	 */
	private void callbackRename(CloudDataResult result) {
		AppHandler ap = servermap.get(result.getAppID());

		if (ap == null || ap.mCallbacks == null) {
			return;
		}
		try {
			int N = ap.mCallbacks.beginBroadcast();
			if (N > 0) {
				ap.mCallbacks.getBroadcastItem(0).resRename(result.getAppID(),
						result.getStatus(), result.getTargetFilePath());
			}
			ap.mCallbacks.finishBroadcast();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tells every handler of the logged-out server, including the backup tool appids, that the
	 * session ended.
	 */
	private void callbackLogout(CloudDataResult result) {
		int iCloudServer = 0;
		if (result.getServerName().equalsIgnoreCase(
				"SugarSync")) {
			iCloudServer = CloudStorageAccess.SugarSync;
		} else if (result.getServerName().equalsIgnoreCase(
				"Baidu")) {
			iCloudServer = CloudStorageAccess.Baidu;
		}
		synchronized (servermap) {
			Collection<AppHandler> collection = servermap.values();
			Iterator<AppHandler> iterator = collection.iterator();
			while (iterator.hasNext()) {
				AppHandler ap = iterator.next();
				Log.i(TAG, " ap.mCloudServer=" + ap.mCloudServer
						+ " iCloudServer=" + iCloudServer);
				if (ap != null && ap.mCloudServer == iCloudServer) {
					try {
						if (ap.mCallbacks != null) {
							int N = ap.mCallbacks.beginBroadcast();
							if (N > 0) {
								ap.mCallbacks.getBroadcastItem(0).serverLoginout();
							}
							ap.mCallbacks.finishBroadcast();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Reports a copy with its target path.
	 */
	private void callbackcopyFile(CloudDataResult result) {
		AppHandler ap = servermap.get(result.getAppID());

		if (ap == null || ap.mCallbacks == null) {
			return;
		}
		try {
			int N = ap.mCallbacks.beginBroadcast();
			if (N > 0) {
				ap.mCallbacks.getBroadcastItem(0).resCopyFile(
						result.getAppID(), result.getStatus(),
						result.getTargetFilePath());
			}
			ap.mCallbacks.finishBroadcast();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports a move with its target path.
	 */
	private void callbackMoveFile(CloudDataResult result) {
		AppHandler ap = servermap.get(result.getAppID());

		if (ap == null || ap.mCallbacks == null) {
			return;
		}
		try {
			int N = ap.mCallbacks.beginBroadcast();
			if (N > 0) {
				ap.mCallbacks.getBroadcastItem(0).resMoveFile(result.getAppID(),
						result.getStatus(), result.getTargetFilePath());
			}
			ap.mCallbacks.finishBroadcast();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	// use for check network
	private boolean isNetworkAvailable() {
		// Returns true when any network reported by ConnectivityManager is in the CONNECTED state,
		// and false when the list is null or empty.
		ConnectivityManager mgr = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = mgr.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs syncAllfolder off the main thread for each server that has a login, using AutoSync_
	 * appids. Those results arrive as CLOUD_FOLDER_LIST, where the AutoSync_ appids schedule the
	 * next sync. With no logged-in server, nothing is sent back and the polling chain stops until
	 * an auth success schedules it again.
	 */
	private class SyncDataDB extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			Log.d(TAG, "Run Sync folder List Info.");
			try {
				AppHandler ap = new AppHandler(mContext, "AutoSync_sugarsync",
						CloudStorageAccess.SugarSync,
						getAccessToken(CloudStorageAccess.SugarSync));
				if (mBinder != null
						&& mBinder.hasLoginAccount(CloudStorageAccess.SugarSync)) {
					ap.mCloudAccess.syncAllfolder();
				}
				AppHandler ap2 = new AppHandler(mContext, "AutoSync_Baidu",
						CloudStorageAccess.Baidu,
						getAccessToken(CloudStorageAccess.Baidu));
				if (mBinder != null
						&& mBinder.hasLoginAccount(CloudStorageAccess.Baidu)) {
					ap2.mCloudAccess.syncAllfolder();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	private MyContentObserver mContentdownloadObserver = null;
	private MyContentObserver mContentuploadingObserver = null;

	/**
	 * Keeps one notification in step with its cursor; the name chooses the download or upload
	 * cursor.
	 */
	private class MyContentObserver extends ContentObserver {
		String mName = null;

		public MyContentObserver(String name) {
			super(new Handler());
			mName = name;
		}

		@Override
		public void onChange(boolean selfChange) {

			if ("CloudServer_downloading".equals(mName)) {
				// requery reloads the rows, so getCount reflects the table after the change.
				mDateCursorDownloading.requery();
				if ((mDateCursorDownloading.getCount() > 0)
						&& mDateCursorDownloading.getCount() != 0) {
					// The notification is reposted only when the count differs from the last one
					// shown, so unrelated updates to the same rows do not re-notify.
					if (mdownloadCounter != mDateCursorDownloading.getCount())
						showNotification(true);
				} else {
					cancelNotification(true);
				}
			} else {

				mDateCursorUploading.requery();
				if ((mDateCursorUploading.getCount() > 0)
						&& mDateCursorUploading.getCount() != 0) {
					if (muploadCounter != mDateCursorUploading.getCount())
						showNotification(false);
				} else {
					cancelNotification(false);
				}
			}

		}
	}

	/**
	 * Hands out mBinder only for an intent whose action is the ICloudService class name, and null
	 * otherwise. The counter is incremented either way.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		mbinderCount++;
		Log.d(TAG, "onBind =" + intent + " mbinderCount=" + mbinderCount);
		return ICloudService.class.getName().equals(intent.getAction()) ? mBinder
				: null;
	}

	/**
	 * Returns the Service default, which is false, so onRebind is never requested.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		mbinderCount--;
		boolean bresoult = super.onUnbind(intent);
		Log.d(TAG, "onUnbind =" + intent + " mbinderCount=" + mbinderCount
				+ " bresoult=" + bresoult);
		return bresoult;
	}

	/**
	 * Looks up the locally stored copy of strFileName in the handler's database: the thumbnail
	 * path for thumbnail requests, the local file path otherwise. If that file exists, it posts
	 * the answer to mHandler and returns true, so the caller skips the network request. A missing
	 * path or file returns false without posting anything.
	 */
	private boolean hasTmpFile(int index, AppHandler ap, String strFileName) {
		MessageParameter data = new MessageParameter(mHandler, index,
				ap.mAppid, mStringProcess.getServername(ap.mCloudServer));

		QueryDBInfo queryDBInfo = new QueryDBInfo();
		QueryDBInfo.DownloadInfo dlinfo = queryDBInfo.getfilelink(mContext, ap.mUri,
				strFileName);
		File file = null;
		String path = null;
		if (index == CloudStorageAccess.CLOUD_GET_THUMBNAIL_DONE) {
			if (dlinfo.mThumbNailPath != null) {
				file = new File(dlinfo.mThumbNailPath);
				path = dlinfo.mThumbNailPath;
			}
		} else {
			if (dlinfo.mLocalFilePath != null) {
				file = new File(dlinfo.mLocalFilePath);
				path = dlinfo.mLocalFilePath;
			}
		}

		if (file != null && file.exists()) {
			// Opening a cached file first posts a synthetic CLOUD_DOWNLOADING at 100 percent with
			// size and MIME type. Progress listeners therefore see a finished download before the
			// open result arrives.
			if (index == CloudStorageAccess.CLOUD_OPENFILE) {
				MessageParameter data_downloading = new MessageParameter(
						mHandler, CloudStorageAccess.CLOUD_DOWNLOADING, ap.mAppid,
						mStringProcess.getServername(ap.mCloudServer));
				data_downloading.userinfo.setStatus(data_downloading.miStatus);
				data_downloading.userinfo.setProgress(100);
				data_downloading.userinfo.setTargetFilePath(path);
				data_downloading.userinfo.setMIMEType(dlinfo.mMIMEType);
				data_downloading.userinfo.setSourceFilePath(strFileName);
				data_downloading.userinfo.setDoingFileSize(dlinfo.mSize);
				Message msg1 = Message.obtain(data_downloading.mHandler,
						data_downloading.miStatus, data_downloading.userinfo);
				mHandler.sendMessage(msg1);
			}
			data.userinfo.setTargetFilePath(path);
			data.userinfo.setMIMEType(dlinfo.mMIMEType);
			data.userinfo.setSourceFilePath(strFileName);
			Message msg1 = Message.obtain(mHandler, data.miStatus,
					data.userinfo);
			data.mHandler.sendMessage(msg1);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Result dispatcher. It is created on the thread that builds the service, so every result from
	 * binder threads, managers and tasks is handled one at a time there. Every message's obj is
	 * cast to CloudDataResult, so each sender must put one there.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CloudDataResult result = (CloudDataResult) msg.obj;
			switch (msg.what) {
			case CloudStorageAccess.USERINFO_MSG:
				Log.i(TAG, "CloudStorageAccess.USERINFO_MSG Status="
						+ result.getStatus());
				callbackUserInfo(result);
				break;
			case CloudStorageAccess.AUTH_DONE_MSG:
				Log.d(TAG, "CloudStorageAccess.AUTH_DONE_MSG Status="
						+ result.getStatus() + " result.getAppID()="
						+ result.getAppID() + " Token set="
						+ (result.getAccessToken() != null));
				// Clients learn the login outcome from this broadcast, with ServerName and STATUS
				// extras.
				Intent i = new Intent("com.melrolia.cloudagent.RegisterStatus");
				if (result.getStatus() == CloudDataResult.SUCCESS) {
					String data = serverAccessToken.get(result.getServerName());
					if (data != null) {
						if (data.isEmpty())
							serverAccessToken.remove(result.getServerName());
					}
					// The token is stored under the server name from the result, then pushed to
					// the managers and to that server's handlers.
					serverAccessToken.put(result.getServerName(),
							result.getAccessToken());

					updateAccessToken(result.getServerName());

					i.putExtra("ServerName", result.getServerName());
					i.putExtra("STATUS", CloudDataResult.SUCCESS);
					mContext.sendBroadcast(i);
					// Requests a sync 5 seconds after a login so folder lists refresh. It is
					// dropped if a sync is already pending.
					sendAutoSyncCommand(5000);
				} else {
					// Status 10: open the SugarSync login screen instead of
					// reporting the failure
					if (CloudDataResult.NOLOGINININFO == result.getStatus()) {
						try {
							Intent newAct = new Intent(
									"com.melrolia.cloudagent.sugarsync.Login.ACTION");
							newAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(newAct);
						} catch (ActivityNotFoundException e) {
							Log.w(TAG, e);
						}
						break;
					} else {
						Log.d(TAG,
								"CloudStorageAccess.AUTH_DONE_MSG Remove Server Name="
										+ result.getServerName());
						// Only the interactive login and create-account flows remove stored
						// account data on failure. Failures from startup auth only broadcast the
						// status.
						if (result.getAppID().equals(
								"CLOUD_LOGIN")
								|| result.getAppID().equals(
										"CLOUD_CREATENEW")) {
							if (result.getStatus() != CloudDataResult.SUCCESS) {
								QueryDBInfo.removeAccoundInfofromDB(mContext,
										result.getServerName());
								// System accounts are removed only for SugarSync. Any other server
								// gets an empty array, so nothing is removed.
								Account[] accounts = "SugarSync".equalsIgnoreCase(result.getServerName())
										? AccountManager.get(mContext).getAccountsByType(
										"com.melrolia.cloud.sugarsync") : new Account[0];
								for (Account account : accounts) {
									Log.d(TAG, " Account = " + account);
									AccountManager.get(mContext)
											.removeAccount(account, null, null);
								}
							}
						}
						i.putExtra("ServerName", result.getServerName());
						i.putExtra("STATUS", result.getStatus());
						mContext.sendBroadcast(i);
					}
				}
				Log.d(TAG, "APPID=" + result.getAppID());
				break;
			case CloudStorageAccess.CLOUD_FOLDER_LIST:
				Log.i(TAG, "CloudStorageAccess.CLOUD_FOLDER_LIST Status="
						+ result.getStatus());

				StringProcess ss = new StringProcess(mContext,
						result.getServerName());
				try {
					// If the server no longer has a login, its cached folder data is removed from
					// the database before the result is delivered.
					if (result.getServerName() != null
							&& mBinder != null
							&& !mBinder.hasLoginAccount(ss.getServerId(result
									.getServerName()))) {
						Log.d(TAG,
								"CloudStorageAccess.CLOUD_FOLDER_LIST No Account Remove DB");
						QueryDBInfo.removeAccoundInfofromDB(mContext,
								result.getServerName());
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				// Auto-sync results never go to a per-appid callback. Unless there was no login,
				// they schedule the next sync and notify every client of that server. When both
				// servers reply, the misPolling guard keeps the queue at a single sync.
				if (result.getAppID().equals(
						"AutoSync_Baidu")
						|| result.getAppID().equals(
								"AutoSync_sugarsync")) {
					if (result.getStatus() != CloudDataResult.NOLOGINININFO) {
						sendAutoSyncCommand(delaysynctime);
						callbackListFilestoALL(result);
					}
					break;
				}

				if (result != null) {
					Log.i(TAG, "CloudStorageAccess.CLOUD_FOLDER_LIST ="
							+ result.getStatus() + " APPID="
							+ result.getAppID());
				} else {
					Log.d(TAG,
							"CloudStorageAccess.CLOUD_FOLDER_LIST result == null");
				}
				// The special appid NotiFyALL asks for delivery to every handler of the server
				// instead of one client.
				if ("NotiFyALL".equals(result
						.getAppID())) {
					callbackListFilestoALL(result);
				} else {
					callbackListFiles(result);
				}
				break;
			case CloudStorageAccess.CLOUD_DOWNLOAD:
				Log.d(TAG, "CloudStorageAccess.CLOUD_DOWNLOAD Status="
						+ result.getStatus() + " File="
						+ result.getTargetFilePath() + " Mime="
						+ result.getMIMEType());

				// A download result without a target path is dropped rather than delivered.
				if (result.getTargetFilePath() != null
						&& !result.getTargetFilePath().isEmpty()) {
					callbackdownloaded(result);
				}
				break;
			case CloudStorageAccess.CLOUD_UPLOAD:
				Log.d(TAG, "CloudStorageAccess.CLOUD_UPLOAD status = "
						+ result.getStatus() + " Appid=" + result.getAppID());
				callbackUploaded(result);
				break;
			case CloudStorageAccess.CLOUD_DOWNLOADING:
				Log.d(TAG, "CloudStorageAccess.CLOUD_DOWNLOADING  ="
						+ result.getProgress());
				callbackdownloadprogress(result);
				break;
			case CloudStorageAccess.CLOUD_UPLOADING:
				Log.d(TAG, "CloudStorageAccess.CLOUD_UPLOADING  ="
						+ result.getProgress() + " Appid=" + result.getAppID());
				callbackuploadprogress(result);
				break;
			case CloudStorageAccess.CLOUD_DOWNLOAD_CANCEL:
				Log.d(TAG, "CloudStorageAccess.CLOUD_DOWNLOAD_CANCEL Status="
						+ result.getStatus());
				callbackdownloadCancel(result);
				break;
			case CloudStorageAccess.CLOUD_UPLOAD_CANCEL:
				Log.d(TAG, "CloudStorageAccess.CLOUD_UPLOAD_CANCEL Status="
						+ result.getStatus());
				callbackuploadCancel(result);
				break;
			case CloudStorageAccess.CLOUD_GET_THUMBNAIL_DONE:
				Log.d(TAG,
						"CloudStorageAccess.CLOUD_GET_THUMBNAIL_DONE Status="
								+ result.getStatus() + " TargetFile="
								+ result.getTargetFilePath());
				callbackupThumbnail(result);
				break;
			case CloudStorageAccess.CLOUD_DELETE:
				callbackupdelete(result);
				Log.i(TAG, "CloudStorageAccess.CLOUD_DELETE Appid= "
						+ result.getAppID() + " Status=" + result.getStatus());
				break;
			case CloudStorageAccess.CLOUD_GET_QUOTA:
				Log.d(TAG, "CloudStorageAccess.CLOUD_GET_QUOTA Status="
						+ result.getStatus());
				callbackQuota(result);
				break;
			case CloudStorageAccess.CLOUD_OPENFILE:
				Log.d(TAG, "CloudStorageAccess.CLOUD_OPENFILE Status="
						+ result.getStatus() + " File="
						+ result.getTargetFilePath() + " Mime="
						+ result.getMIMEType());

				// After an open, a successful file is offered to the media scanner. A file whose
				// status is not SUCCESS is deleted so no partial copy remains. A missing path is
				// reported as FILENOTFOND.
				if (result.getStatus() != CloudDataResult.NOLOGINININFO) {
					if (result.getTargetFilePath() != null) {
						Uri data = Uri.parse("file:///"
								+ result.getTargetFilePath());
						if (data != null) {
							CloudService.this.sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
						}
						if (result.getStatus() != CloudDataResult.SUCCESS) {
							File file = new File(result.getTargetFilePath());
							if (file.exists())
								file.delete();
						}
					} else {
						result.setStatus(CloudDataResult.FILENOTFOND);
					}
				}
				callbackOpenFile(result);
				break;
			case CloudStorageAccess.CLOUD_CREATEFOLDER:
				Log.d(TAG,
						"CloudStorageAccess.CLOUD_CREATEFOLDER  Status="
								+ result.getStatus()
								+ " result.getTargetFilePath()="
								+ result.getTargetFilePath());
				callbackCreateFolder(result);
				break;
			case CloudStorageAccess.CLOUD_RENAME:
				Log.d(TAG, "CloudStorageAccess.CLOUD_RENAME  Status="
						+ result.getStatus() + " result.getTargetFilePath()="
						+ result.getTargetFilePath());
				callbackRename(result);
				break;
			case CloudStorageAccess.CLOUD_LOGOUT:
				Log.i(TAG,
						"CloudStorageAccess.CLOUD_LOGOUT Status="
								+ result.getStatus());
				// Only a successful logout notifies clients and drops the cached token;
				// updateAccessToken then pushes null out.
				if (result.getStatus() == CloudDataResult.SUCCESS) {
					callbackLogout(result);
					serverAccessToken.remove(result.getServerName());
					updateAccessToken(result.getServerName());
				}
				break;
			case CloudStorageAccess.CLOUD_FILE_COPY:
				Log.i(TAG,
						"CloudStorageAccess.CLOUD_FILE_COPY Status="
								+ result.getStatus());
				callbackcopyFile(result);
				break;
			case CloudStorageAccess.CLOUD_FILE_MOVE:
				Log.i(TAG,
						"CloudStorageAccess.CLOUD_FILE_MOVE Status="
								+ result.getStatus());
				callbackMoveFile(result);
				break;
			case CloudStorageAccess.CLOUD_AutoSyncData:
				Log.d(TAG, "CloudStorageAccess.CLOUD_AutoSyncData Status="
						+ result.getStatus());
				// The flag is cleared before the task starts, so the task's results can schedule
				// the next sync.
				misPolling = false;
				new SyncDataDB().execute("run");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Binder entry points run on binder threads. They look up the caller's handler in servermap
	 * and start work that reports back through mHandler.
	 */
	private final ICloudService.Stub mBinder = new ICloudService.Stub() {

		// Used when appid has no handler. It posts CLOUDSERVERNOTSUPPORT on mHandler under the
		// requested message type, which dispatches by that same appid.
		private void sendErrorMsg(String appid, int iStatus) {
			MessageParameter data = new MessageParameter(mHandler, iStatus,
					appid);
			data.userinfo.setStatus(CloudDataResult.CLOUDSERVERNOTSUPPORT);
			Message msg1 = Message.obtain(mHandler, data.miStatus,
					data.userinfo);
			data.mHandler.sendMessage(msg1);
			return;
		}

		// Returns true when the handler's server has a login and some network is connected.
		// Otherwise it posts a result with NOLOGINININFO, CONNECTFAIL or FAIL under iStatus, so
		// the client gets the refusal through the normal callback for that request.
		private boolean checkStatus(AppHandler ap, int iStatus) {
			boolean isOK = true;
			MessageParameter data = new MessageParameter(mHandler, iStatus,
					ap.mAppid);
			data.userinfo.setServerName(mStringProcess
					.getServername(ap.mCloudServer));
			try {
				if (!hasLoginAccount(ap.mCloudServer)) {
					data.userinfo.setStatus(CloudDataResult.NOLOGINININFO);
					isOK = false;
				} else if (!isNetworkAvailable()) {
					// CloudFile Network Error
					data.userinfo.setStatus(CloudDataResult.CONNECTFAIL);
					isOK = false;
				}
			} catch (RemoteException e) {
				// CloudFile Error
				e.printStackTrace();
				data.userinfo.setStatus(CloudDataResult.FAIL);
				isOK = false;
			}
			if (!isOK) {
				Message msg1 = Message.obtain(mHandler, data.miStatus,
						data.userinfo);
				data.mHandler.sendMessage(msg1);
			}
			return isOK;
		}

		@Override
		public void reqDownloadFileFromCloud(String appid,
				String strSourceFileName, String strTargetFileName)
				throws RemoteException {
			Log.i(TAG, "reqDownloadFileFromCloud appid=" + appid);
			AppHandler ap = servermap.get(appid);
			if (ap != null && ap.mCloudAccess != null) {
				if (checkStatus(ap, CloudStorageAccess.CLOUD_DOWNLOAD)) {
					// The transfer is queued in the manager, and the notification is refreshed at
					// once from the pending-rows cursor.
					mCloudMultiDownloadProcess.SetMultiDownload(ap,
							strSourceFileName, strTargetFileName);
					showNotification(true);
				}
			} else {
				sendErrorMsg(appid, CloudStorageAccess.CLOUD_DOWNLOAD);
			}
		}

		@Override
		public void reqUploadFileToCloud(String appid,
				String strSourceFileName, String strTargetFileName) {
			Log.i(TAG, "reqUploadFileToCloud appid=" + appid);
			AppHandler ap = servermap.get(appid);
			if (ap != null && ap.mCloudAccess != null) {
				if (checkStatus(ap, CloudStorageAccess.CLOUD_UPLOAD)) {
					mCloudMultiUploadProcess.SetMultiUpload(ap,
							strSourceFileName, strTargetFileName);
					showNotification(false);
				}
			} else {
				sendErrorMsg(appid, CloudStorageAccess.CLOUD_UPLOAD);
			}
		}

		@Override
		public void reqOpenFile(String appid, String strFileName) {
			Log.i(TAG, "reqOpenFile appid=" + appid);
			AppHandler ap = servermap.get(appid);
			if (ap != null && ap.mCloudAccess != null) {
				// The login and network check runs first. The local copy is tried only after that,
				// and the cloud is asked only when no local copy exists.
				if (checkStatus(ap, CloudStorageAccess.CLOUD_OPENFILE)
						&& !hasTmpFile(CloudStorageAccess.CLOUD_OPENFILE, ap, strFileName)) {
					ap.mCloudAccess.OpenFile(mHandler, appid, strFileName);
				}
			} else {
				sendErrorMsg(appid, CloudStorageAccess.CLOUD_OPENFILE);
			}
			return;
		}

		@Override
		public void reqFileList(String appid, String folderName) {
			Log.i(TAG, "reqFileList appid=" + appid);
			AppHandler ap = servermap.get(appid);
			if (ap != null && ap.mCloudAccess != null) {
				if (checkStatus(ap, CloudStorageAccess.CLOUD_FOLDER_LIST)) {
					ap.mCloudAccess.Listfiles(mHandler, appid, folderName);
				}
			} else {
				sendErrorMsg(appid, CloudStorageAccess.CLOUD_FOLDER_LIST);
			}
		}

		// Creates a fresh handler for appid with the cached token for CloudServer. It returns
		// without doing anything when the server's login package is not installed. It must come
		// before registerCallback and every request for that appid.
		@Override
		public void setCloudServer(String appid, int CloudServer)
				throws RemoteException {
			Log.d(TAG, "SetCloudServer appid=" + appid + " counter="
					+ servermap.size());
			if (!checkSupportCloudLogin(CloudServer))
				return;

			synchronized (servermap) {
				AppHandler data = servermap.get(appid);
				AppHandler ap = new AppHandler(mContext, appid, CloudServer,
						getAccessToken(CloudServer));
				if (data != null) {
					// The previous handler's callbacks are killed, so a client calling this again
					// must register its callback again.
					data.mCallbacks.kill();
					data.mCallbacks = null;
					servermap.remove(appid);
				}
				servermap.put(appid, ap);

				Log.i(TAG, "setCloudServer appid=" + ap.mAppid + " cb="
						+ ap.mCallbacks);
			}
		}

		@Override
		public int getPid() {
			return android.os.Process.myPid();
		}

		// Adds cb to the appid's callback list. It does nothing if setCloudServer has not created
		// a handler for that appid yet.
		@Override
		public void registerCallback(String appid, ICloudServiceCallBack cb)
				throws RemoteException {
			Log.i(TAG, "registerCallback counter=" + servermap.size()
					+ " appid=" + appid + " cb=" + cb);
			if (cb != null) {
				AppHandler ap = servermap.get(appid);

				Log.d(TAG, "registerCallback AP=" + ap);
				if (ap != null) {
					ap.mCallbacks.register(cb);
					Log.i(TAG, "registerCallback appid=" + ap.mAppid + " cb="
							+ ap.mCallbacks);
				}
			}
		}

		// Removes the whole handler for appid, not just cb. Later requests with that appid take
		// the sendErrorMsg path until setCloudServer is called again.
		@Override
		public void unregisterCallback(String appid, ICloudServiceCallBack cb)
				throws RemoteException {

			Log.i(TAG, "unregisterCallback begin counter=" + servermap.size()
					+ " appid=" + appid + " cb=" + cb);
			synchronized (servermap) {
				AppHandler ap = servermap.remove(appid);
				Log.d(TAG, "unregisterCallback AP=" + ap);
				if (ap != null) {
					Log.i(TAG, "unregisterCallback remove appid=" + ap.mAppid
							+ " cb=" + ap.mCallbacks);
					if (cb != null)
						ap.mCallbacks.unregister(cb);
					ap.mCallbacks.kill();

					ap.mCallbacks = null;
				}
			}
			Log.i(TAG, "unregisterCallback end counter=" + servermap.size());
		}

		@Override
		public void reqUserInfo(String appid) throws RemoteException {
			// User info and quota requests skip checkStatus and send no reply when appid is
			// unknown.
			Log.i(TAG, "reqUserInfo appid=" + appid);
			AppHandler ap;
			try {
				ap = servermap.get(appid);
				if (ap != null && ap.mCloudAccess != null) {
					ap.mCloudAccess.getUserInfo(mHandler, appid);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		@Override
		public void reqThumbnail(String appid, String strFileName, int width,
				int height) throws RemoteException {
			Log.i(TAG, "reqThumbnail appid=" + appid);
			AppHandler ap = servermap.get(appid);
			if (ap != null && ap.mCloudAccess != null) {
				// A cached thumbnail is returned through hasTmpFile; only a missing one is fetched
				// at width by height.
				if (checkStatus(ap, CloudStorageAccess.CLOUD_GET_THUMBNAIL_DONE)
						&& !hasTmpFile(CloudStorageAccess.CLOUD_GET_THUMBNAIL_DONE, ap,
								strFileName)) {
					ap.mCloudAccess.getThumbNail(mHandler, appid, strFileName,
							width, height);
				}
			} else {
				sendErrorMsg(appid, CloudStorageAccess.CLOUD_GET_THUMBNAIL_DONE);
			}
		}

		@Override
		public void reqCreateFolder(String appid, String folderName)
				throws RemoteException {
			Log.i(TAG, "reqCreateFolder appid=" + appid + " Folder Name="
					+ folderName);
			AppHandler ap = servermap.get(appid);
			if (ap != null && ap.mCloudAccess != null) {
				StringProcess ss = new StringProcess(mContext, "");
				// The folder name is split into its last path element and its parent. Example:
				// "/Photos/New" gives strName from cutName and strfolderName "/Photos". lTager
				// must contain a slash, otherwise substring(0, -1) throws.
				String lTager = ss.cutLastSlash(folderName);
				Log.i(TAG, "reqCreateFolder lTager=" + lTager);
				String strName = ss.cutName(lTager);
				String strfolderName = lTager.substring(0,
						lTager.lastIndexOf("/"));
				// A null target name is answered at once with FAIL, without contacting the cloud.
				String targetname = ss.checkUploadFileName(ap.mUri, strName,
						strfolderName);
				Log.i(TAG, "reqCreateFolder targetname=" + targetname);
				if (targetname == null) {
					MessageParameter data = new MessageParameter(mHandler,
							CloudStorageAccess.CLOUD_CREATEFOLDER, ap.mAppid);
					data.userinfo.setServerName(mStringProcess
							.getServername(ap.mCloudServer));
					data.userinfo.setStatus(CloudDataResult.FAIL);
					Message msg1 = Message.obtain(mHandler, data.miStatus,
							data.userinfo);
					data.mHandler.sendMessage(msg1);
				} else if (checkStatus(ap, CloudStorageAccess.CLOUD_CREATEFOLDER)) {
					ap.mCloudAccess.createFolder(mHandler, appid, targetname);
				}
			} else {
				sendErrorMsg(appid, CloudStorageAccess.CLOUD_CREATEFOLDER);
			}
		}

		@Override
		public void reqDelete(String appid, String fileName)
				throws RemoteException {
			Log.i(TAG, "reqDelete appid=" + appid);
			AppHandler ap = servermap.get(appid);
			if (ap != null && ap.mCloudAccess != null) {
				if (checkStatus(ap, CloudStorageAccess.CLOUD_DELETE)) {
					ap.mCloudAccess.deleteFile(mHandler, appid, fileName);
				}
			} else {
				sendErrorMsg(appid, CloudStorageAccess.CLOUD_DELETE);
			}
		}

		@Override
		public void reqCanceldownload(String appid, String strdownloadFileName)
				throws RemoteException {
			AppHandler ap = servermap.get(appid);
			Log.d(TAG, "canceldownload appid=" + appid + " AppHandler=" + ap);
			if (ap != null && ap.mCloudAccess != null) {
				// A cancel is refused with the usual checkStatus reply when there is no login or
				// network.
				if (checkStatus(ap, CloudStorageAccess.CLOUD_DOWNLOAD_CANCEL)) {
					ap.mCloudAccess.CancelDownload(mHandler, appid,
							strdownloadFileName);
				}
				return;
			} else {
				sendErrorMsg(appid, CloudStorageAccess.CLOUD_DOWNLOAD_CANCEL);
			}
		}

		@Override
		public void reqCancelUpload(String appid, String strUploadFileName)
				throws RemoteException {
			AppHandler ap = servermap.get(appid);
			Log.d(TAG, "reqCancelUpload appid=" + appid + " AppHandler=" + ap);
			if (ap != null && ap.mCloudAccess != null) {
				if (checkStatus(ap, CloudStorageAccess.CLOUD_UPLOAD_CANCEL)) {
					ap.mCloudAccess.CancelUpload(mHandler, appid,
							strUploadFileName);
				}
				return;
			} else {
				sendErrorMsg(appid, CloudStorageAccess.CLOUD_UPLOAD_CANCEL);
			}
		}

		@Override
		public void reqQuota(String appid) throws RemoteException {
			// No login or network check runs here. An unknown appid gets no reply at all.
			Log.i(TAG, "reqQuota appid=" + appid);
			AppHandler ap = servermap.get(appid);
			if (ap != null && ap.mCloudAccess != null) {
				ap.mCloudAccess.getQuota(mHandler, appid);
			}
		}

		@Override
		public String GetSupportServerName() throws RemoteException {
			// Builds a list of server names with installed login packages, each followed by a
			// semicolon. Example: both installed gives "SugarSync;Baidu;", only Baidu gives
			// "Baidu;", and neither gives null.
			String strSupportServerName = null;
			if (checkSupportCloudLogin(CloudStorageAccess.SugarSync)) {
				strSupportServerName = "SugarSync"
						+ ";";
			}
			if (checkSupportCloudLogin(CloudStorageAccess.Baidu)) {
				strSupportServerName = (strSupportServerName == null ? ""
						: strSupportServerName) + "Baidu"
						+ ";";
			}
			Log.i(TAG, "GetSupportServerName =" + strSupportServerName);
			return strSupportServerName;
		}
 
		@Override
		public void reqShareLink(String appid, String strFullPath)
				throws RemoteException {
			// Only logs the request; no link is produced and no callback is sent.
			Log.i(TAG, "reqShareLink appid=" + appid);
			return;
		}

		@Override
		public void reqRename(String appid, String oriName, String newName)
				throws RemoteException {
			Log.i(TAG, "reqRename appid=" + appid);
			AppHandler ap = servermap.get(appid);
			if (ap != null && ap.mCloudAccess != null) {
				if (checkStatus(ap, CloudStorageAccess.CLOUD_RENAME)) {
					ap.mCloudAccess.doRename(mHandler, appid, oriName, newName);
				}
			} else {
				sendErrorMsg(appid, CloudStorageAccess.CLOUD_RENAME);
			}
		}

		@Override
		public boolean hasLoginAccount(int CloudServer) throws RemoteException {

			// A server counts as logged in when its login package is installed and the stored
			// refresh token lookup returns without a RuntimeException. The returned value itself
			// is not used, and any server other than SugarSync and Baidu returns false.
			boolean bAccount = false;
			Log.i(TAG, "hasLoginAccount  CloudServer=" + CloudServer);

			if (!checkSupportCloudLogin(CloudServer))
				return bAccount;

			String servername = null;
			switch (CloudServer) {
			case CloudStorageAccess.SugarSync:
				servername = "SugarSync";
				Log.d(TAG, "hasLoginAccount: CloudStorageAccess.SugarSync");
				break;
			case CloudStorageAccess.Baidu:
				Log.d(TAG, "hasLoginAccount: CloudStorageAccess.Baidu");
				servername = "Baidu";
				break;
			default:
				break;
			}
			if (servername == null) {
				return bAccount;
			}
			try {
				QueryDBInfo.getDBRefreshTokenToken(mContext, servername);
				bAccount = true;
			} catch (RuntimeException e) {
				Log.d(TAG, "hasLoginAccount " + e.toString());
			}
			return bAccount;
		}

		@Override
		public void LogoutServer(int CloudServer) throws RemoteException {
			Log.i(TAG, "LogoutServer  CloudServer=" + CloudServer);
			// A throwaway handler named Logout does the logout. Its CLOUD_LOGOUT result then
			// notifies every handler of that server and drops the cached token.
			AppHandler ap = new AppHandler(mContext, "Logout", CloudServer,
					getAccessToken(CloudServer));
			ap.mCloudAccess.doLogout(mHandler);
		}

		@Override
		public void doAuth(String appid, int CloudServer)
				throws RemoteException {
			Log.i(TAG, "doAuth appid=" + appid + " CloudServer=" + CloudServer);
			// A null appid or an appid without a handler does nothing. The outcome arrives as
			// AUTH_DONE_MSG, where failures for CLOUD_LOGIN and CLOUD_CREATENEW remove the stored
			// account.
			if (appid != null) {
				if (servermap.get(appid) == null)
					return;
				// The special appid CLOUD_CREATENEW starts account creation instead of a normal
				// login.
				if (appid.equalsIgnoreCase("CLOUD_CREATENEW")) {
					servermap.get(appid).mCloudAccess.createNewUser(mHandler,
							appid);
					return;
				} else {
					servermap.get(appid).mCloudAccess.auth(mHandler, appid);
				}
				return;
			}
		}

		@Override
		public void reqCopyFile(String appid, String strOriFilePath,
				String strTarFollderPath) throws RemoteException {
			Log.i(TAG, "reqCopyFile appid=" + appid);
			AppHandler ap = servermap.get(appid);
			if (ap != null && ap.mCloudAccess != null) {
				// Copy and move follow the same check-then-call pattern and reply through
				// CLOUD_FILE_COPY or CLOUD_FILE_MOVE.
				if (checkStatus(ap, CloudStorageAccess.CLOUD_FILE_COPY)) {
					ap.mCloudAccess.copyFile(mHandler, appid, strOriFilePath,
							strTarFollderPath);
				}
			} else {
				sendErrorMsg(appid, CloudStorageAccess.CLOUD_FILE_COPY);
			}
		}

		@Override
		public void reqMoveFile(String appid, String strOriFilePath,
				String strTarFollderPath) throws RemoteException {
			Log.i(TAG, "reqMoveFile appid=" + appid);
			AppHandler ap = servermap.get(appid);
			if (ap != null && ap.mCloudAccess != null) {
				if (checkStatus(ap, CloudStorageAccess.CLOUD_FILE_MOVE)) {
					ap.mCloudAccess.moveFile(mHandler, appid, strOriFilePath,
							strTarFollderPath);
				}
			} else {
				sendErrorMsg(appid, CloudStorageAccess.CLOUD_FILE_MOVE);
			}
		}

	};
}
