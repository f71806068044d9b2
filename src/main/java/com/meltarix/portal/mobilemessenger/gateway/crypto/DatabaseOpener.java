/*
 * Opens an encrypted greenDAO database by converting the raw password bytes to a hex string with
 * StringUtils.toHex, passing it to the helper's getEncryptedWritableDb, and logging at debug level
 * how many milliseconds the open took.
 */
package com.meltarix.portal.mobilemessenger.gateway.crypto;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

public final class DatabaseOpener {
    private static final String TAG = "f";

    private DatabaseOpener() {
    }

    public static org.greenrobot.greendao.database.Database openDatabase(byte[] databasePassword, org.greenrobot.greendao.database.DatabaseOpenHelper databaseOpener) {
        String password = StringUtils.toHex(databasePassword);
        long startTime = System.currentTimeMillis();
        org.greenrobot.greendao.database.Database database = databaseOpener.getEncryptedWritableDb(password);
        Logger2.debug(TAG, "Database opened in " + (System.currentTimeMillis() - startTime) + " ms");

        return database;
    }
}
