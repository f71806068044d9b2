/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.SQLException (3.5.x API): SQLCipher's native
 * library can't load on the JVM, so the database classes here hand every call on to Android's own
 * SQLite and do not encrypt.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(String message) {
        super(message);
    }
}
