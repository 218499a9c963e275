/*
 * Binds to a cloud service in this app's package when the activity is created. Once the binder
 * arrives, it selects the SugarSync back end and registers a callback, both under the appid
 * "123456". The callback stub receives operation results from the service; most are logged, some
 * are ignored, a successful open launches a viewer, and user info XML is queried with XPath.
 * onStop unregisters the callback if the service is still held, and onDestroy unbinds the same
 * connection object.
 */
package com.melrolia.cloudagent;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;

import com.melrolia.cloudagent.service.CloudDataResult;
import com.melrolia.cloudagent.service.CloudStorageAccess;
import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.cloudagent.service.ICloudServiceCallBack;
import com.melrolia.cloudagent.service.sugarsync.util.XmlUtil;

import java.io.File;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

public class CloudTestActivity extends Activity {
	protected static final String	TAG	= "CloudTestActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_test);
		Intent i = new Intent();

		Log.i(TAG, " Name=" + ICloudService.class.getName());
		// The service is located by an action equal to the interface's class name within this
		// package, so the service's intent filter must declare that exact string.
		i.setAction(ICloudService.class.getName());
		i.setPackage(getPackageName());

		// Binding is asynchronous, so icloudService stays null until onServiceConnected runs.
		// BIND_AUTO_CREATE starts the service if it is not already running.
		bindService(i, conn, Context.BIND_AUTO_CREATE);

	}

	protected void onStop() {
		try {
			// The null check covers a stop that happens before the connection arrives or after the
			// service has disconnected; there is then nothing to unregister.
			if (icloudService != null) {
				// The callback is unregistered under the appid it was registered with.
				icloudService.unregisterCallback("123456", mCallback);

			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	protected void onDestroy() {
		// This must pass the same ServiceConnection instance that was bound in onCreate.
		unbindService(conn);
		super.onDestroy();
	}

	/**
	 * Set only in onServiceConnected and cleared in onServiceDisconnected; onStop reads it to
	 * decide whether to unregister.
	 */
	private ICloudService	icloudService	= null;
	/**
	 * Extending Stub makes this object a binder that can be handed to registerCallback; the
	 * service then reports each operation's outcome through these methods, with iState or iStatus
	 * carrying a CloudDataResult code.
	 */
	private ICloudServiceCallBack	mCallback	= new ICloudServiceCallBack.Stub() {

		@Override
		public void resDownloadprogress(String appid, int iState,
				int progress, String SourceFile, String TargetFile) {

			Log.w(TAG, "downloadprocess iState=" + iState
					+ " progress=" + progress + " SourceFile=" + SourceFile
					+ " TargetFile=" + TargetFile);
		}

		@Override
		public void resUploadprogress(String appid, int iState,
				int progress, String SourceFile, String TargetFile) {
			Log.w(TAG, "uploadprocess iState=" + iState
					+ " progress=" + progress + " SourceFile=" + SourceFile
					+ " TargetFile=" + TargetFile);
		}

		@Override
		public void resOpenFile(String appid, int iState, String strFileName,
				String strMIMEType) {

			Log.w(TAG, "OpenFile APPID=" + appid + " iState=" + iState);
			// Only the SUCCESS code opens a viewer; every other state is just logged. strFileName
			// is treated as a local path because a File is built from it.
			if (iState == CloudDataResult.SUCCESS) {
				Intent viewdata = new Intent(Intent.ACTION_VIEW);
				File file = new File(strFileName);
				// setType alone would clear the data URI, so both are set together
				viewdata.setDataAndType(Uri.fromFile(file), strMIMEType);
				// If no installed app handles the MIME type, startActivity throws
				// ActivityNotFoundException, and nothing here catches it.
				startActivity(viewdata);
			}
		}

		@Override
		public void resUserInfo(String appid, String data)
				throws RemoteException {
			Log.e(TAG, " UserInfo = " + appid + " data" + data);
			// A null payload is skipped. The XPath selects the text nodes directly under the root
			// user element, so a root holding a single text value yields a list of size one.
			if (data != null) {
				XmlUtil xmlUtil = new XmlUtil();
				try {
					List<String> strfolderNames = xmlUtil.getNodeValues(data,
							"/user/text()");
					Log.d(TAG, " Size=" + strfolderNames.size());
					for (String folderName : strfolderNames) {
						Log.d(TAG, "\t\t" + folderName);

					}
				} catch (XPathExpressionException e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		public void resListFiles(String appid, int iStatus) {
			Log.w(TAG, "\t-Folders: appid=" + appid + " Status=" + iStatus);

		}

		@Override
		public void resCreateFolder(String appid, int iStatus,
				String strTargetFileName) throws RemoteException {

			Log.w(TAG, "\t-Folders: appid=" + appid + " Status="
					+ iStatus + " strTargetFileName="
					+ strTargetFileName);

		}

		// The rename, copy, move, share-link and logout results are accepted and ignored.
		@Override
		public void resRename(String appid, int iStatus, String strTargetFileName)
				throws RemoteException {

		}

		@Override
		public void resThumbnailPath(String appid,
				int iStatus, String strFileName) throws RemoteException {
			Log.d(TAG, "thumbnailPath appid=" + appid
					+ " thumbnailPath=" + strFileName
					+ " Status=" + iStatus);

		}

		@Override
		public void resDelete(String appid, int iStatus)
				throws RemoteException {

			Log.d(TAG, "appid=" + appid + " deleteStatus=" + iStatus);
		}



		@Override
		public void resDownloadcancel(String appid, int iState, int progress,
				String SourceFile, String TargetFile) throws RemoteException {
			Log.w(TAG, "downloadcancel iState=" + iState
					+ " progress=" + progress + " SourceFile=" + SourceFile
					+ " TargetFile=" + TargetFile);
			
		}

		@Override
		public void resUploadcancel(String appid, int iState, int progress,
				String SourceFile, String TargetFile) throws RemoteException {
			
			Log.w(TAG, "uploadcancel iState=" + iState
					+ " progress=" + progress + " SourceFile=" + SourceFile
					+ " TargetFile=" + TargetFile);
			
		}

		@Override
		public void serverLoginout() throws RemoteException {
			
		}

		@Override
		public void resQuota(String appid, int iState, long usage, long limit)
				throws RemoteException {
			Log.w(TAG, "quota iState=" + iState
					+ " usage=" + usage + " limit=" + limit);
			
		}

		@Override
		public void resDownloaded(String appid, int iState,
				String strTargetFileName) throws RemoteException {
			Log.w(TAG, "downloaded iState=" + iState
					+ " strTargetFileName=" + strTargetFileName);
			
		}

		@Override
		public void resUploaded(String appid, int iState,
				String strTargetFileName) throws RemoteException {
			Log.w(TAG, "uploaded iState=" + iState
					+ " strTargetFileName=" + strTargetFileName);
			
		}

		@Override
		public void resCopyFile(String appid, int iStatus,
				String strTargetFileName) throws RemoteException {
			
		}

		@Override
		public void resMoveFile(String appid, int iStatus,
				String strTargetFileName) throws RemoteException {
			
		}

		@Override
		public void resShareLink(String appid, int iState, String strFullPath)
				throws RemoteException {
			
		}

	};
	private ServiceConnection	conn	= new ServiceConnection() {

											@Override
											public synchronized void onServiceConnected(ComponentName name,
													IBinder service) {
												// asInterface returns the local object when the
												// service runs in this process, otherwise a proxy
												// that forwards each call over the binder.
												icloudService = ICloudService.Stub
														.asInterface(service);
												if (icloudService != null) {
													try {
														// The back end is chosen before the callback is
														// registered, so results arrive for the selected
														// server. Both calls use the appid that onStop later
														// unregisters.
														icloudService.setCloudServer("123456", CloudStorageAccess.SugarSync);
														icloudService.registerCallback("123456", mCallback);
													} catch (RemoteException e) {
														e.printStackTrace();
													}
												}
											}

											public void onServiceDisconnected(ComponentName name) {
												// Clearing the reference makes onStop skip
												// unregistering. The binding itself remains, so the
												// system may connect again later.
												icloudService = null;
											}

										};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_cloud_test, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

}
