/*
 * Checks the transfer list activity, dlulFileList, against rows written straight into the download
 * and upload tables while the service runs. setUp inserts two download rows and two upload rows
 * and keeps the ids of three of them. Each test opens the activity with an action intent, then
 * builds list rows through the adapters, sends touches, or calls onContextItemSelected. It checks
 * the rendered text, the broadcasts sent and what is left in the tables.
 */
package com.melrolia.cloudagent.service.dlulManager.UI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrolia.cloudagent.Host;
import com.melrolia.cloudagent.R;
import com.melrolia.cloudagent.provider.CloudStoreInfo.ManagerDLandULColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/**
 * The transfer list as a user sees it, over transfer rows left in the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class dlulFileListTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Ids returned by row, used to check exactly which rows a pause or delete touched.
     */
    private long downloading;
    private long downloaded;
    private long uploaded;

    /**
     * The new row's id is parsed from the Uri that insert returns; System.nanoTime gives each row
     * its own GroupItem, and size 50 of source_size 100 is why the working download shows " 50%"
     * and progress 50.
     */
    private long row(Uri table, String server, String source, String target, int status, long finished) {
        ContentValues values = new ContentValues();
        values.put("CloudServerName", server);
        values.put("Source_Path", source);
        values.put("Target_Path", target);
        values.put("Status", status);
        values.put("Appid", "app");
        values.put("GroupItem", Long.toString(System.nanoTime()));
        values.put("source_size", 100);
        values.put("size", 50);
        values.put("date_time", finished);
        return ContentUris.parseId(context.getContentResolver().insert(table, values));
    }

    /**
     * Counts every row in the table; try-with-resources closes the cursor.
     */
    private int count(Uri table) {
        try (Cursor cursor = context.getContentResolver().query(table, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.startService();
        downloading = row(ManagerDLandULColumns.ManagerDL_URI, "SugarSync", "/SugarSync/magicBriefcase/doing.txt",
                "/sdcard/Download/doing.txt", 3, 0);
        downloaded = row(ManagerDLandULColumns.ManagerDL_URI, "Baidu", "/Baidu/apps/Contacts_App/done.txt",
                "/sdcard/Download/done.txt", 0, 1_000_000_000_000L);
        row(ManagerDLandULColumns.ManagerUL_URI, "Baidu", "/sdcard/up.txt", "/Baidu/apps/Contacts_App/up.txt", 5, 0);
        uploaded = row(ManagerDLandULColumns.ManagerUL_URI, "Baidu", "/sdcard/sent.txt", "/Baidu/apps/Contacts_App/sent.txt", 0, 1);
    }

    private dlulFileList open(String action) {
        // setup drives the activity through create, start and resume; idling the main looper then
        // lets work posted during startup finish before views are read.
        dlulFileList activity = Robolectric.buildActivity(dlulFileList.class, new Intent(action)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private View row(dlulFileList activity, int list, int position) {
        // Builds a fresh row view from the list's adapter for the given position, so the test
        // reads the adapter's output directly.
        ListView view = activity.findViewById(list);
        return view.getAdapter().getView(position, null, view);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The list's context menu item, for the done row at the position. */
    private static RoboMenuItem menuItem(int id, dlulFileList activity, int position) {
        ListView done = activity.findViewById(R.id.listfinishitem);
        // The menu info carries the position and the adapter's item id for it; the target view is
        // left null.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position,
                done.getAdapter().getItemId(position));
        // onContextItemSelected reads the row from getMenuInfo, so the menu item is overridden to
        // return that info.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    @Test
    public void showsTheDownloadsWithTheirProgressAndARowsButtonPausesIt() throws Exception {
        dlulFileList activity = open(dlulFileList.actionDown);
        assertEquals("Downloading", ((TextView) activity.findViewById(R.id.ongoingitem)).getText().toString());
        View doing = row(activity, R.id.listworkingitem, 0);
        assertEquals("doing.txt  /sdcard/Download/doing.txt", text(doing, R.id.name));
        assertEquals(" 50%", text(doing, R.id.info));
        assertEquals(50, ((MyProgress) doing.findViewById(R.id.progressBar1)).getProgress());
        assertEquals("done.txt", text(row(activity, R.id.listfinishitem, 0), R.id.name));

        // Broadcasts sent so far, to show that the cancelled touch below adds none.
        int before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        // An ACTION_CANCEL touch on the row's button must neither change the text nor send a
        // broadcast.
        doing.findViewById(R.id.menu_key).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertEquals(" 50%", text(doing, R.id.info));
        assertEquals(before, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());

        // An ACTION_UP on the same button pauses the row: its text becomes "Paused" and a download
        // broadcast goes out.
        doing.findViewById(R.id.menu_key).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("Paused", text(doing, R.id.info));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent pause = sent.get(sent.size() - 1);
        assertEquals("com.melrolia.CloudAgent.Download.Action", pause.getAction());
        assertEquals(1, pause.getIntExtra("Action", 0));
        // The test finds the paused row's id at index 12 of the data array.
        assertEquals(Long.toString(downloading), pause.getStringArrayExtra("data")[12]);
    }

    @Test
    public void theUploadActionOpensTheUploadsAndTheSpinnerSwitchesLists() throws Exception {
        dlulFileList activity = open(dlulFileList.actionUpload);
        TextView heading = activity.findViewById(R.id.ongoingitem);
        assertEquals("Uploading", heading.getText().toString());
        assertEquals("up.txt  /Baidu/apps/Contacts_App/up.txt", text(row(activity, R.id.listworkingitem, 0), R.id.name));
        assertEquals("Waiting", text(row(activity, R.id.listworkingitem, 0), R.id.info));

        ((Spinner) activity.getActionBar().getCustomView()).setSelection(dlulFileList.Download);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloading", heading.getText().toString());
    }

    @Test
    public void theContextMenuDeletesOneDoneRowOrAllOfTheCurrentList() throws Exception {
        dlulFileList activity = open(dlulFileList.actionDown);
        // Item 1 on done row 0 deletes only that row: the download table goes from two rows to
        // one, and the finished download's id is gone.
        activity.onContextItemSelected(menuItem(1, activity, 0));
        assertEquals(1, count(ManagerDLandULColumns.ManagerDL_URI));
        assertEquals(-1, findId(ManagerDLandULColumns.ManagerDL_URI, downloaded));

        ((Spinner) activity.getActionBar().getCustomView()).setSelection(dlulFileList.Upload);
        shadowOf(Looper.getMainLooper()).idle();
        // Item 2 removes the finished upload and leaves the other upload row, while the download
        // table keeps its one row.
        activity.onContextItemSelected(menuItem(2, activity, 0));
        assertEquals(1, count(ManagerDLandULColumns.ManagerUL_URI));
        assertEquals(-1, findId(ManagerDLandULColumns.ManagerUL_URI, uploaded));
        assertEquals(1, count(ManagerDLandULColumns.ManagerDL_URI));
    }

    private long findId(Uri table, long id) {
        // Queries the single-row Uri for that id and returns column 0, or -1 when no row is found.
        try (Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(table, id),
                null, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }
}
