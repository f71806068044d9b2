/*
 * Adapts a SQLCipher SQLiteDatabase to greenDAO's Database interface so greenDAO DAOs can run over
 * an encrypted database. The nested wrapper forwards each call to the wrapped instance, wrapping
 * compiled statements in greenDAO's encrypted statement type. The interface also adds a short
 * query overload without grouping clauses.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import android.database.Cursor;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public interface SqlCipherDatabase extends org.greenrobot.greendao.database.Database {
   /**
    * Shorter query form; the wrapper passes null for groupBy and having.
    */
   Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy);

   @Override
   void beginTransaction();

   @Override
   void execSQL(String sql) throws SQLException;

   @Override
   void endTransaction();

   @Override
   void setTransactionSuccessful();

   /**
    * Holds one SQLCipher database and delegates every operation to it; closing the wrapper closes
    * that database.
    */
   public static final class SqlCipherDatabaseWrapper implements SqlCipherDatabase {
      private final SQLiteDatabase database;

      public SqlCipherDatabaseWrapper(SQLiteDatabase database) {
         this.database = database;
      }

      @Override
      public final Object getRawDatabase() {
         // Returns the SQLCipher instance itself; callers cast it to reach SQLCipher-specific
         // APIs.
         return this.database;
      }

      @Override
      public final boolean isDbLockedByCurrentThread() {
         return this.database.isDbLockedByCurrentThread();
      }

      @Override
      public final void beginTransaction() {
         this.database.beginTransaction();
      }

      @Override
      public final boolean inTransaction() {
         return this.database.inTransaction();
      }

      @Override
      public final void execSQL(String sql) throws SQLException {
         this.database.execSQL(sql);
      }

      @Override
      public final void endTransaction() {
         this.database.endTransaction();
      }

      @Override
      public final void setTransactionSuccessful() {
         this.database.setTransactionSuccessful();
      }

      @Override
      public final void close() {
         this.database.close();
      }

      @Override
      public final org.greenrobot.greendao.database.DatabaseStatement compileStatement(String sql) throws SQLException {
         // greenDAO expects its own DatabaseStatement type, so the SQLCipher statement is wrapped
         // before being returned.
         return new org.greenrobot.greendao.database.EncryptedDatabaseStatement(this.database.compileStatement(sql));
      }

      @Override
      public final void execSQL(String sql, Object[] bindArgs) throws SQLException {
         this.database.execSQL(sql, bindArgs);
      }

      @Override
      public final Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
         // Grouping and having clauses are not supported through this overload.
         return this.database.query(table, columns, selection, selectionArgs, null, null, orderBy);
      }

      @Override
      public final Cursor rawQuery(String sql, String[] selectionArgs) {
         return this.database.rawQuery(sql, selectionArgs);
      }
   }
}
