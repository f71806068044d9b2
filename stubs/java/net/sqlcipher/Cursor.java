/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (3.5.x API): the cursors of the
 * plain-SQLite stand-in in net.sqlcipher.database.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
