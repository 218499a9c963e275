/*
 * Screen that lists download or upload transfer records in two lists, in progress and finished,
 * switched by a spinner in the action bar. onCreate picks the starting mode from the intent
 * action, opens four provider cursors, wraps them in adapters stored on SpinnerList entries, and
 * binds to ICloudService. Picking a spinner entry, or a data change seen by the observers
 * registered in onResume, runs updateScreenLayout, which requeries the current pair and redraws
 * both lists. A long press on a finished row offers deleting that record or every finished record
 * of the current type.
 */
package com.melrolia.cloudagent.service.dlulManager.UI;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrolia.cloudagent.R;
import com.melrolia.cloudagent.provider.CloudStoreInfo;
import com.melrolia.cloudagent.provider.DlUlContextInfo;
import com.melrolia.cloudagent.service.CloudStorageAccess;
import com.melrolia.cloudagent.service.ICloudService;

import java.util.ArrayList;
import java.util.List;

public class dlulFileList extends Activity implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "Cloud_dlulFileList";
    /**
     * Intent actions that resolveIntent maps to the spinner mode; any other action falls back to
     * Download.
     */
    public static final String actionDown = "com.melrolia.cloudagent.dlulList.ACTION.Download";
    public static final String actionUpload ="com.melrolia.cloudagent.dlulList.ACTION.Uplaod";
    /* Spinner interface Action */
    public static final String strSpinnerSlectAction = "com.melrolia.cloudagent.service.dlulManager.UI";
    public static final String strSpinnerSlect = "WorkingSpinner";
    public static final String strNotifyIntent = "com.melrolia.cloudagent.service.dlulManager.UI.NotifyBar";

    /**
     * These values serve at once as spinner positions, SpinnerList indices and the argument to
     * refresh, so they must match the order entries are added in generateSpinnerItem.
     */
    public static final int Upload = 1;
    public static final int Download = 0;
    public static final int MAXINDEX = 3;
    
    /**
     * Ids of the context menu entries built for the finished list and handled in
     * onContextItemSelected.
     */
    private final int MENU_DELETE = Menu.FIRST;
    private final int MENU_DELETEALL = MENU_DELETE + 1;

    private ListView mdidListView;
    private ListView mdoingListView;
    private TextView mTextDoing,mTextDone;

    private Context mContext;
  
    /**
     * Opened once in initCursor and closed in onDestroy; each pair feeds the doing and done
     * adapters of one spinner entry.
     */
    private Cursor mDateCursorDownloading;
    private Cursor mDateCursorDownloaded;
    private Cursor mDateCursorUploading;
    private Cursor mDateCursorUploaded;
    /**
     * Current mode, 0 for download and 1 for upload, kept in step with SpinnerList's selection by
     * updateScreenLayout.
     */
    private int mSpinnerIdex = 0;
    private Spinner mSpinner;
    
    private boolean haveDownloadCursors() {
        return ((mDateCursorDownloading != null) && (mDateCursorDownloaded != null));
	}
    
    private boolean haveUploadCursors() {
        return ((mDateCursorUploading != null) && (mDateCursorUploaded != null));
    }
    
    /**
     * Requeries only the pair for the given mode, so the hidden mode's cursors stay stale until it
     * is chosen; any value other than 0 or 1 does nothing.
     */
    private void refresh(int selection) {
        if(selection == Download) {
            mDateCursorDownloading.requery();
            mDateCursorDownloaded.requery();
        } else if(selection == Upload) {
            mDateCursorUploading.requery();
            mDateCursorUploaded.requery();
        }
    }

	/**
	 * Only the in-progress cursor of each pair gets an observer, and only when both cursors of
	 * that pair opened; the refresh then brings the shown mode up to date after time in the
	 * background.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        if (haveDownloadCursors()) {
        	mDateCursorDownloading.registerContentObserver(mContentdownloadObserver);
        }
        if (haveUploadCursors()) {
            mDateCursorUploading.registerContentObserver(mContentuploadingObserver);
        }
        refresh(mSpinnerIdex);
    }

    /**
     * Mirrors onResume so no observer fires updateScreenLayout while the screen is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (haveDownloadCursors()) {
        	mDateCursorDownloading.unregisterContentObserver(mContentdownloadObserver);
        }
        if (haveUploadCursors()) {
            mDateCursorUploading.unregisterContentObserver(mContentuploadingObserver);
        }
    }
    
    /**
     * Each selection argument fills one ? in order. Download rows split into not-DONE sorted by
     * Status and DONE sorted newest first by date_time; the in-progress upload query also leaves
     * out the CREATEFOLDER and CREATEFOLDERDONE rows, so folder creation shows in neither upload
     * list unless its status is DONE.
     */
    private void initCursor() {
        Uri dluri = CloudStoreInfo.ManagerDLandULColumns.ManagerDL_URI;
        Uri uluri = CloudStoreInfo.ManagerDLandULColumns.ManagerUL_URI;
        mDateCursorDownloading = getContentResolver().query(dluri,
                CloudStoreInfo.DLUL_ListFile, "(Status <>?)", new String[] {
                		Integer.toString(DlUlContextInfo.DONE)
                }, 
                
                "Status ASC");
        mDateCursorDownloaded = getContentResolver().query(dluri,
                CloudStoreInfo.DLUL_ListFile, "(Status =?)",
                new String[] { Integer.toString(DlUlContextInfo.DONE)},
                "date_time DESC");
        
        mDateCursorUploading = getContentResolver().query(uluri,
                CloudStoreInfo.DLUL_ListFile, "((Status <>?) AND (Status <>?) AND (Status <>?))",
                new String[] {
                Integer.toString(DlUlContextInfo.DONE),
                Integer.toString(DlUlContextInfo.CREATEFOLDER),
                Integer.toString(DlUlContextInfo.CREATEFOLDERDONE),
                },
                
                "Status ASC");
        mDateCursorUploaded = getContentResolver().query(uluri,
                CloudStoreInfo.DLUL_ListFile, "(Status =?)",
                new String[] { Integer.toString(DlUlContextInfo.DONE) },
                "date_time DESC");

    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("Cloud_dlulFileList","onNewIntent="+intent.getAction());
        // resolveIntent resets the mode before reading the new action; the display then follows
        // through onItemSelected.
        resolveIntent(intent);
        mSpinner.setSelection(mSpinnerIdex);
    }
    
    /**
     * Unbinds from the service, then closes whichever cursors were opened.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Unbinding comes first and the reference is cleared so no later call reaches a released
        // binder.
        unbindService(conn);
        icloudService = null;
        
        if(mDateCursorDownloading != null){
        	mDateCursorDownloading.close();
        }
        if(mDateCursorDownloaded != null) {
            mDateCursorDownloaded.close();
        }
        if(mDateCursorUploading != null){
        	mDateCursorUploading.close();
        }
        if(mDateCursorUploaded != null) {
            mDateCursorUploaded.close();
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlullist);
        mContext = this;
        mdoingListView = (ListView) findViewById(R.id.listworkingitem);
        mdidListView = (ListView) findViewById(R.id.listfinishitem);
        mTextDoing = (TextView) findViewById(R.id.ongoingitem);
        mTextDone = (TextView) findViewById(R.id.doneitem);
        
        // Only the finished list gets a context menu, so onContextItemSelected always acts on
        // finished records.
        registerForContextMenu(mdidListView);
        // Runs before init so the spinner's first setSelection uses the mode asked for by the
        // intent.
        resolveIntent(getIntent());
        
        // Must precede init, because generateSpinnerItem wraps these cursors in adapters.
        initCursor();
        
        init();
        Intent intent = new Intent();
        intent.setAction(ICloudService.class.getName());
        // Setting the package makes the bind resolve the service action inside this application
        // only.
        intent.setPackage(getPackageName());
        bindService(intent, conn, BIND_AUTO_CREATE);
    }
    private void resolveIntent(Intent intent){
        Log.d(TAG,"Intent Action="+intent.getAction());
        // Example: an intent with actionUpload yields 1, while a null or unknown action stays 0
        // (download); the equals calls are on the constants, so a null action is handled.
        mSpinnerIdex = 0;
        if(actionDown.equals(intent.getAction())) {
            mSpinnerIdex = Download;
        }else if(actionUpload.equals(intent.getAction())) {
            mSpinnerIdex = Upload;
        }
        Log.d(TAG,"Spinner Select :"+mSpinnerIdex);
    }
    
    private void init(){
        ActionBar bar = getActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE,0);
        // The one-argument form replaces every display option, so the title is off and the home
        // logo and custom view are on.
        bar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO|
        		ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        bar.setDisplayShowCustomEnabled(true);
        bar.removeAllTabs();
        bar.setCustomView(R.layout.spinner);
        // The inflated layout's root is cast to Spinner, so R.layout.spinner must have a Spinner
        // as its root.
        mSpinner = (Spinner) bar.getCustomView();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,generateSpinnerItem());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        
        mSpinner.setOnItemSelectedListener(this);
        // Called after the listener is set so the first onItemSelected builds the initial layout.
        mSpinner.setSelection(mSpinnerIdex);
    }
    
    /**
     * Each call appends two more entries to the static SpinnerList and returns the labels shown in
     * the spinner, download first and upload second. Adapters are attached to whichever entry sits
     * at index Download (0) and Upload (1), so the download entry must be added first.
     */
    List<String> generateSpinnerItem(){
        List<String> locations = new ArrayList<String>();
        locations.add(this.getString(R.string.spinner_download));
        SpinnerList.addDownload(getResources().getString(R.string.spinner_sugarsync_download));
        SpinnerList.setCurrentSelection(Download);
        SpinnerList.SpinnerItem item = SpinnerList.getCurrentSpinnerItem();
        item.mDoingItem = new dlulFileListAdapterCursor(this,mDateCursorDownloading);
        item.mDoneItem = new  dlulFileListAdapterCursor(this,mDateCursorDownloaded);
        // Only the download adapters are flagged with setIsDownload(true).
        item.mDoingItem.setIsDownload(true);
        item.mDoneItem.setIsDownload(true);

        locations.add(this.getString(R.string.spinner_upload));
        SpinnerList.addUpload(getResources().getString(R.string.spinner_sugarsync_upload));
        SpinnerList.setCurrentSelection(Upload);
        item = SpinnerList.getCurrentSpinnerItem();
        item.mDoingItem = new dlulFileListAdapterCursor(this,mDateCursorUploading);
        item.mDoneItem = new dlulFileListAdapterCursor(this,mDateCursorUploaded);
        
        return locations;
    }

    /**
     * Keeps mSpinnerIdex and SpinnerList's selection equal, requeries before reading counts so
     * visibility matches current data, then swaps in the entry's adapters and labels.
     */
    private void updateScreenLayout(int index) {
        Log.d(TAG, "Spinner Item Select ="+index);
        ActionBar bar = getActionBar();
        mSpinnerIdex = index;
        SpinnerList.setCurrentSelection(mSpinnerIdex);
        refresh(mSpinnerIdex);
        final SpinnerList.SpinnerItem item = SpinnerList.getCurrentSpinnerItem();
        if( item.type == SpinnerList.TYPE_DOWNLOAD){
            mTextDoing.setText(R.string.list_downloading);
            mTextDone.setText(R.string.list_downloaded);
            bar.setLogo(R.drawable.cloud_download);
        }else{
            mTextDoing.setText(R.string.list_uploading);
            mTextDone.setText(R.string.list_uploaded);
            bar.setLogo(R.drawable.cloud_upload);
        }
        mdoingListView.setAdapter(item.mDoingItem);
        mdidListView.setAdapter(item.mDoneItem);
        // An empty list hides both its header and itself; for example, with three running
        // downloads and no finished ones, only the in-progress section shows.
        if(item.mDoingItem.getCount() <= 0) {
            mTextDoing.setVisibility(View.GONE);
            mdoingListView.setVisibility(View.GONE);
        }else{
            mTextDoing.setVisibility(View.VISIBLE);
            mdoingListView.setVisibility(View.VISIBLE);
            // The click handler moves the adapter's cursor to the tapped row and loads it into a
            // DlUlContextInfo, but only logs its status and paths.
            mdoingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Cursor cursor = item.mDoingItem.getCursor();
                    cursor.moveToPosition(position);
                    DlUlContextInfo datainfo = new DlUlContextInfo(mContext);
                    datainfo.setdata(cursor);
                    Log.d(TAG,"Select Item Data Status="+datainfo.getStatus()+" mSourcePath="+datainfo.mSourcePath);
                    Log.d(TAG,"Select Item Data mTargetPath="+datainfo.mTargetPath);
                }
            });
        }
        if(item.mDoneItem.getCount() <= 0){
            mTextDone.setVisibility(View.GONE);
            mdidListView.setVisibility(View.GONE);
        }else{
            mTextDone.setVisibility(View.VISIBLE);
            mdidListView.setVisibility(View.VISIBLE);
            mdidListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Cursor cursor = item.mDoneItem.getCursor();
                    cursor.moveToPosition(position);
                    DlUlContextInfo datainfo = new DlUlContextInfo(mContext);
                    datainfo.setdata(cursor);
                    Log.d(TAG,"Select Item Data Status="+datainfo.getStatus()+" mSourcePath="+datainfo.mSourcePath);
                    Log.d(TAG,"Select Item Data mTargetPath="+datainfo.mTargetPath);
                }
            });
        }
        
        // Rebuilt on each layout pass; the items added here are matched by id in
        // onContextItemSelected.
        mdidListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menu.setHeaderTitle(R.string.title_item);
                menu.add(0, MENU_DELETE, 0, R.string.item_del);
                menu.add(0, MENU_DELETEALL, 0, R.string.item_delall);
            }
        });
        // Setting each list's own params back makes it request a new layout after its adapter and
        // visibility change.
        LinearLayout.LayoutParams lpdoing = (LinearLayout.LayoutParams) mdoingListView
                .getLayoutParams();
        LinearLayout.LayoutParams lpdone = (LinearLayout.LayoutParams) mdidListView
                .getLayoutParams();
        mdoingListView.setLayoutParams(lpdoing);
        mdidListView.setLayoutParams(lpdone);
    }
    
    /**
     * The menu info's id is the row id the finished list's adapter gives for the pressed row, so
     * appending it to the current entry's table URI names that single record.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        ContentResolver cr = getApplicationContext().getContentResolver();
        switch (item.getItemId()) {
        case MENU_DELETE:
            long ItemId = info.id;
            // the finished list shows the table of the current spinner selection
            Uri uri = ContentUris.withAppendedId(SpinnerList.getCurrentSpinnerItem().dbroot, ItemId);
            cr.delete(uri, null, null);
            Log.d(TAG, "onItemLongClick:" + ItemId);
            break;
        case MENU_DELETEALL:
            SpinnerList.SpinnerItem spinneritem = SpinnerList.getCurrentSpinnerItem();
            Cursor cursor = spinneritem.mDoneItem.getCursor();
            cursor.moveToFirst();
            // Removes every DONE row from the current table, whatever the pressed row was; the
            // observer on the in-progress cursor then redraws the lists.
            cr.delete(spinneritem.dbroot, "(Status =?)", new String[] { Integer.toString(DlUlContextInfo.DONE) });
            break;
        }
        // The parent's result is returned for both cases, so no case reports the item as consumed
        // here.
        return super.onContextItemSelected(item);
    }

    private WindowManager.LayoutParams createWindowManager() {
        WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return mLayoutParams;
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updateScreenLayout(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Redraws the current mode whenever the observed data changes; mName only labels the instance.
     */
    private class MyContentObserver extends ContentObserver {
        String mName = null;

        public MyContentObserver(String name) {
            // The Handler is made while the activity's fields are set up, so onChange runs on that
            // thread and may touch the views.
            super(new Handler());
            mName = name;
        }

        @Override
        public void onChange(boolean selfChange) {
            updateScreenLayout(mSpinnerIdex);
        }
    }

    /**
     * Created with the activity so onResume and onPause register and unregister the same
     * instances.
     */
    private MyContentObserver mContentdownloadObserver = new MyContentObserver("downloading");
    private MyContentObserver mContentuploadingObserver = new MyContentObserver("uploading");

    private ICloudService icloudService = null;
    /**
     * When the service connects, it registers this screen under two tags, one for each of the two
     * storage providers, and starts authentication only for a provider that already has a
     * logged-in account.
     */
    private ServiceConnection conn = new ServiceConnection() {
        public synchronized void onServiceConnected(ComponentName name, IBinder service) {
            icloudService = ICloudService.Stub.asInterface(service);
            try {
                if(icloudService != null) {
                    icloudService.setCloudServer("DLUL_LIST_S", CloudStorageAccess.SugarSync);
                    if(icloudService.hasLoginAccount(CloudStorageAccess.SugarSync)) {
                        icloudService.doAuth("DLUL_LIST_S", CloudStorageAccess.SugarSync);
                    }
                    icloudService.setCloudServer("DLUL_LIST_B", CloudStorageAccess.Baidu);
                    if(icloudService.hasLoginAccount(CloudStorageAccess.Baidu)) {
                        icloudService.doAuth("DLUL_LIST_B", CloudStorageAccess.Baidu);
                    }
                }
            } catch (RemoteException e) {
                // A remote failure is only logged, and any calls after the failing one are
                // skipped.
                e.printStackTrace();
            }
        }
        
        // Clears the reference so later code sees the service as gone until it reconnects.
        public void onServiceDisconnected(ComponentName name) {
            icloudService = null;
        }
    };
}
