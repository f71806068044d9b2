/*
 * Runs a group of no-argument tasks as one transaction, with Task as the unit of work each
 * implementation executes.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

public interface TransactionRunner {
   void runInTransaction(Task... tasks);

   public interface Task {
      void run();
   }
}
