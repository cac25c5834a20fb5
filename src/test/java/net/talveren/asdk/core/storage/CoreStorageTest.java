/*
 * Checks JSONStorage, obtained through the Injector, and ListStorage, built on the Core context,
 * under Robolectric. The JSON test inserts three rows, replaces rows by key, and then queries with
 * filters, ordering and limits. It then reads the sub-filter list, logs a record and deletes.
 * Every later expectation depends on the rows left by the steps before it, so the order of the
 * steps matters.
 */
package net.talveren.asdk.core.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Injector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** JSON and list storage. */
@RunWith(RobolectricTestRunner.class)
public class CoreStorageTest {

    private static ContentValues row(String filter, String sub, String key, String json) {
        ContentValues values = new ContentValues();
        values.put(JSONStorage.COLUM_FILTER, filter);
        values.put(JSONStorage.COLUM_FILTER_SUB, sub);
        values.put(JSONStorage.COLUM_KEY, key);
        values.put(JSONStorage.COLUM_JSON, json);
        return values;
    }

    /**
     * Reads the column from the cursor's current position to the end and then closes the cursor,
     * so a caller must not use the cursor again after passing it in.
     */
    private static List<String> column(Cursor cursor, int index) {
        List<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(index));
        }
        cursor.close();
        return values;
    }

    @Test
    public void jsonStorageInsertsReplacesFiltersAndDeletes() {
        JSONStorage storage = Injector.getInstance(JSONStorage.class);
        assertEquals(3, storage.insert(Arrays.asList(row("feed", "game", "k1", "1"), row("feed", "friend", "k2", "2"),
                row("other", "game", "k3", "3"))));
        ContentValues withId = row("feed", "game", "k9", "9");
        withId.put(JSONStorage.COLUM_ID, 9);
        // A row that already carries an id is expected to give 0 and not to be stored, so the
        // counts further down still cover only k1 to k4.
        assertEquals(0, storage.insert(withId));

        assertEquals(1, storage.replace(row("feed", "game", "k1", "10")));
        // k4 is a new key, and the expected 4 is one past the three rows inserted above.
        assertEquals(4, storage.replace(row("feed", "game", "k4", "4")));
        // Both rows share the key k2, yet 1 is expected, and k2 must end up holding "21", the
        // later of the two.
        assertEquals(1, storage.replace(Arrays.asList(row("feed", "friend", "k2", "20"), row("feed", "friend", "k2", "21"))));

        // The feed rows are k1, k2 and k4. In descending key order they are k4, k2, k1, and the
        // limit of 2 keeps only k4 and k2.
        assertEquals(Arrays.asList("k4", "k2"), column(storage.getDataFilterCursor("_filter = ?", new String[] {"feed"},
                "_key desc", 2), JSONStorage.COLUM_INDEX_KEY));
        // Only k1, now "10", and k4 are both feed and game. The limit of 10 is larger than the
        // number of matches, so it removes nothing.
        assertEquals(Arrays.asList("10", "4"), column(storage.getDataFilterCursor("_filter = ? and _filtersub = ?",
                new String[] {"feed", "game"}, 10), JSONStorage.COLUM_INDEX_JSON));
        assertEquals(Arrays.asList("21"), column(storage.getDataFilterCursor("_key = ?", new String[] {"k2"}),
                JSONStorage.COLUM_INDEX_JSON));

        storage.setSubFilterList("feed");
        assertArrayEquals(new String[] {"game", "friend"}, storage.getSubFilterList());
        // A row with neither filter nor sub-filter, and no image: skipped by the list, logged.
        storage.insert(row(null, null, "k5", "5"));
        // Setting the list again after the null-filter row, and then with a null filter, is
        // expected to leave the same two sub-filters.
        storage.setSubFilterList("feed");
        assertArrayEquals(new String[] {"game", "friend"}, storage.getSubFilterList());
        storage.setSubFilterList(null);
        assertArrayEquals(new String[] {"game", "friend"}, storage.getSubFilterList());
        Cursor all = storage.getDataFilterCursor("_key = ?", new String[] {"k5"});
        storage.logRecord(all);
        all.close();

        assertEquals(1, storage.delete("_key = ?", new String[] {"k3"}));
        // Deleting with no selection removes every row. Four remain at this point: k1, k2, k4 and
        // k5.
        assertEquals(4, storage.delete(null, null));
    }

    @Test
    public void listStorageKeepsOrderAndRewrites() {
        ListStorage storage = new ListStorage(Core.getInstance().getContext());
        storage.putListValue(new ArrayList<String>(Arrays.asList("b", "a", "c")));
        // The second put is expected to replace the first list entirely, not to add to it. The
        // read keeps the given order, "z" before "y", rather than sorting it.
        storage.putListValue(new ArrayList<String>(Arrays.asList("z", "y")));
        ArrayList<String> read = new ArrayList<String>();
        storage.getListValue(read);
        assertEquals(Arrays.asList("z", "y"), read);

        storage.clear();
        // The list is emptied first so that the size check sees only what getListValue puts into
        // it after clear.
        read.clear();
        storage.getListValue(read);
        assertEquals(0, read.size());
    }
}
