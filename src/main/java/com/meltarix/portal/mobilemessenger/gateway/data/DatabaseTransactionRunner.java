/*
 * Runs a batch of tasks inside a single transaction of the DAO session, one after another in array
 * order, so they succeed or fail together.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;

public final class DatabaseTransactionRunner implements TransactionRunner {
   private final MobileMessengerDaoSession database;

   public DatabaseTransactionRunner(MobileMessengerDaoSession database) {
      this.database = database;
   }

   @Override
   public final void runInTransaction(Task... tasks) {
      // greenDAO's runInTx marks the transaction successful only if the block returns normally; an
      // exception from any task rolls back every earlier task's writes and propagates to the
      // caller.
      this.database.runInTx(() -> {
         runTasks(tasks);
      });
   }

   private static void runTasks(Task[] tasks) {
      Task[] taskArray = tasks;
      int count = tasks.length;

      // Tasks run strictly in the given order; an empty array opens and commits an empty
      // transaction.
      for(int i = 0; i < count; ++i) {
         Task task = taskArray[i];
         task.run();
      }

   }
}
