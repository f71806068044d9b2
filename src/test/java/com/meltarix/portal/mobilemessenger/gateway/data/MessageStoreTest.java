package com.meltarix.portal.mobilemessenger.gateway.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    private static List<String> names(SqlCipherDatabase database, String type) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{type})) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    @Test
    public void databaseOpensFreshWithItsKeyHoldingAllTablesAndViews() {
        StoreFixture store = new StoreFixture();

        List<String> tables = names(store.database, "table");
        for (String table : AlohaDatabaseHelper.TABLE_NAMES) {
            assertTrue(table, tables.contains(table));
        }
        assertTrue(tables.containsAll(Arrays.asList("MESSAGE_DRAFT", "REAL_EMOTION")));
        assertTrue(names(store.database, "view").containsAll(
                Arrays.asList("USER_LIST", "CHAT_MESSAGES_WITH_SENDER", "CONTACTS_LIST", "TRUSTED_USERS")));
        assertEquals(77, versionOf(store.database));
    }

    private static int versionOf(SqlCipherDatabase database) {
        try (Cursor cursor = database.rawQuery("PRAGMA user_version", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
