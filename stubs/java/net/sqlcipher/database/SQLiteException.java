/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException (3.5.x API): what
 * the plain-SQLite stand-in SQLiteDatabase throws when a statement fails.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String message) {
        super(message);
    }
}
