/*
 * Drives CloudProvider only through the application's ContentResolver. insert and column keep the
 * checks short. The tests cover four areas: all five tables take insert, query, update and delete
 * by table URI and by row URI; default and caller-given sort orders; refusal of an unknown path
 * and of an insert into a row URI; and openFileDescriptor serving a file below the cache folder
 * but refusing a path that climbs out of it.
 */
package com.melrolia.cloudagent.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * CloudProvider as the agent's classes and the login apps use it, through a ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudProviderTest {
    private static final String AUTHORITY = CloudStoreInfo.AUTHORITY;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Arguments alternate column name and value, and every value is stored as its toString, so 2
     * goes in as the text "2"; an odd number of arguments fails on pairs[i + 1].
     */
    private Uri insert(Uri table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1].toString());
        }
        return resolver.insert(table, values);
    }

    /**
     * Reads one column of every row in cursor order; a null sortOrder leaves the order to the
     * provider's default for that table.
     */
    private List<String> column(Uri uri, String column, String sortOrder) {
        List<String> values = new ArrayList<String>();
        try (Cursor cursor = resolver.query(uri, null, null, null, sortOrder)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndex(column)));
            }
        }
        return values;
    }

    @Test
    public void everyTableTakesInsertQueryUpdateAndDelete() {
        // Each entry pairs a table URI with a text column that table has.
        Object[][] tables = {
            {CloudStoreInfo.AccountInfoColumns.ACCOUNT_URI, "DisplayName"},
            {CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, "DisplayName"},
            {CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI, "DisplayName"},
            {CloudStoreInfo.ManagerDLandULColumns.ManagerDL_URI, "Target_Path"},
            {CloudStoreInfo.ManagerDLandULColumns.ManagerUL_URI, "Target_Path"},
        };
        for (Object[] table : tables) {
            Uri uri = (Uri) table[0];
            String column = (String) table[1];
            // Two rows are inserted so the row-URI update and delete below can be shown to touch
            // only one of them.
            Uri row = insert(uri, column, "first");
            insert(uri, column, "second");
            // The returned URI must be the table URI with the new id appended; parseId reads that
            // last segment.
            assertEquals(uri.toString(), ContentUris.withAppendedId(uri, ContentUris.parseId(row)), row);
            assertEquals(List.of("first"), column(row, column, null));

            ContentValues values = new ContentValues();
            values.put(column, "changed");
            // Updating through the row URI must report exactly one row changed.
            assertEquals(1, resolver.update(row, values, null, null));
            // Sorted by the same column, so "changed" comes before "second".
            assertEquals(List.of("changed", "second"), column(uri, column, column));

            assertEquals(1, resolver.delete(row, null, null));
            assertEquals(List.of("second"), column(uri, column, null));
            // A selection with a ? argument removes the remaining row, leaving the table empty
            // again.
            assertEquals(1, resolver.delete(uri, column + "=?", new String[] {"second"}));
        }
    }

    @Test
    public void queriesWithoutAnOrderUseEachTablesDefault() {
        Uri accounts = CloudStoreInfo.AccountInfoColumns.ACCOUNT_URI;
        // "b" is inserted before "a", so an "a, b" result can only come from a sort by name, not
        // from insertion order.
        insert(accounts, "DisplayName", "b");
        insert(accounts, "DisplayName", "a");
        assertEquals(List.of("a", "b"), column(accounts, "DisplayName", null));

        Uri listing = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;
        insert(listing, "DisplayName", "a.txt", "Folder_File_Type", 2);
        insert(listing, "DisplayName", "z", "Folder_File_Type", 1);
        // The row with Folder_File_Type 1 is expected first even though its name "z" sorts after
        // "a.txt".
        assertEquals(List.of("z", "a.txt"), column(listing, "DisplayName", null));

        Uri downloads = CloudStoreInfo.ManagerDLandULColumns.ManagerDL_URI;
        insert(downloads, "Target_Path", "late", "GroupItem", 2, "Status", 0);
        insert(downloads, "Target_Path", "waiting", "GroupItem", 1, "Status", 5);
        insert(downloads, "Target_Path", "done", "GroupItem", 1, "Status", 0);
        // The expected order fits a sort by GroupItem and then Status, both ascending: group 1
        // comes before group 2 whatever the status, and within group 1 status 0 comes before 5
        // although it was inserted later.
        assertEquals(List.of("done", "waiting", "late"), column(downloads, "Target_Path", null));
    }

    @Test
    public void aNewestFirstOrderSortsByLastModifiedDescending() {
        Uri listing = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;
        insert(listing, "DisplayName", "old", "LastModified", 1);
        insert(listing, "DisplayName", "new", "LastModified", 2);
        // The caller asks for "date_modified DESC", yet the rows only carry LastModified. The
        // provider is expected to order by it, so the value 2 ("new") comes before 1 ("old").
        assertEquals(List.of("new", "old"), column(listing, "DisplayName", "date_modified DESC"));
    }

    @Test
    public void anUnknownUriIsRefused() {
        // The first URI has a path the provider does not know; the second names a row, which an
        // insert does not accept.
        Uri[] refused = {Uri.parse("content://" + AUTHORITY + "/nothing"),
            Uri.parse("content://" + AUTHORITY + "/account/1")};
        try {
            resolver.query(refused[0], null, null, null, null);
            // Reached only if the query was not refused.
            fail();
        } catch (IllegalArgumentException expected) {
            // refused
        }
        try {
            insert(refused[1], "DisplayName", "x");
            fail();
        } catch (IllegalArgumentException expected) {
            // an insert takes a table, not a row
        }
    }

    @Test
    public void openFileGivesACachedFileAndRefusesOneOutsideTheCache() throws Exception {
        // A one-byte file under the cache folder, at the same relative path the content URI below
        // uses.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "SugarSync/thumb/7");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(42);
        }
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(
                Uri.parse("content://" + AUTHORITY + "/SugarSync/thumb/7"), "r")) {
            assertNotNull(file);
            // A size of 1 shows the descriptor points at the one-byte file just written.
            assertEquals(1, file.getStatSize());
        }
        // appendPath keeps ".." as a plain segment, so the path would climb out of the cache
        // folder if it were joined to it; the provider must answer FileNotFoundException instead.
        Uri outside = new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath("..").appendPath("..").appendPath("shared_prefs").build();
        try {
            resolver.openFileDescriptor(outside, "r");
            fail();
        } catch (FileNotFoundException expected) {
            // outside the cache folder
        }
    }
}
