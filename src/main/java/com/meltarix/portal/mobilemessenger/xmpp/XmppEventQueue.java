/*
 * Queues runnables keyed by the ConnectionState they need, and runs each one once on
 * XmppConnectionManager's shared executor when the state reported by getRepository matches. A task
 * for the current state is submitted at once. Others wait in per-state lists under a write lock
 * until runPendingTasks is called after a state change. Each Task checks the state again when it
 * actually runs, because the state may have moved on while it waited in the executor, and
 * re-dispatches itself if so. An AtomicBoolean keeps any task from running twice.
 */
package com.meltarix.portal.mobilemessenger.xmpp;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds tasks to be executed when the login status has changed
 */
public final class XmppEventQueue {

    final XmppConnectionManager2 manager;

    private final ReadWriteLock lock;
    private final Timer timer;
    /**
     * One list per state, filled in the constructor, so get never returns null.
     */
    private final EnumMap<ConnectionState, List<Task>> tasks;

    public XmppEventQueue(XmppConnectionManager2 xmppConnectionManager2) {
        this.manager = xmppConnectionManager2;
        lock = new ReentrantReadWriteLock();
        timer = new Timer("XMPP event task queue");
        tasks = new EnumMap<>(ConnectionState.class);
        for (ConnectionState value : ConnectionState.values()) {
            tasks.put(value, new ArrayList<>());
        }
    }

    public final void enqueue(final ConnectionState state, final Runnable runnable) {
        Task task = new Task(state, runnable);
        dispatch(task);
    }


    void dispatch(final Task task) {
        if (manager.getRepository() == task.state) {
            logTaskStart(task);
            XmppConnectionManager.executeTask(task);
        } else {
            lock.writeLock().lock();
            Logger2.debug2("XMPPEventQueue", "Enqueuing task for state " +
                    task.state + " (current state: " + manager.getRepository() + ")");
            try {
                (tasks.get(task.state)).add(task);
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    private static void logTaskStart(final Task task) {
        Logger2.debug2("XMPPEventQueue", "Starting task in state " + task.state);
    }

    /**
     * Executes all pending tasks queued for the current state.
     */
    public final void runPendingTasks() {
        lock.writeLock().lock();
        try {
            for (Iterator<XmppEventQueue.Task> it =
                            tasks.get(manager.getRepository()).iterator(); it.hasNext(); ) {
                Task task = it.next();
                logTaskStart(task);

                // Only submits the task. It runs later on the executor thread and checks the state
                // again there.
                XmppConnectionManager.executeTask(task);
                it.remove();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    final class Task implements Runnable {
        final Runnable runnable;
        final ConnectionState state;
        final AtomicBoolean executed;
        TimerTask timerTask;

        Task(ConnectionState state, Runnable runnable) {
            executed = new AtomicBoolean();
            this.runnable = runnable;
            this.state = state;
        }

        @Override
        public final void run() {
            // If the state changed since submission, dispatch either queues the task for its state
            // again or resubmits it.
            if (manager.getRepository() == this.state) {
                if (this.timerTask != null) {
                    this.timerTask.cancel();
                }
                // If a task reaches run more than once, the flag lets it execute only once.
                if (executed.compareAndSet(false, true)) {
                    try {
                        long start = System.currentTimeMillis();
                        runnable.run();
                        Logger2.debug2("XMPPEventQueue", "Task finished after " +
                                (System.currentTimeMillis() - start) + "ms");
                    } catch (IllegalStateException e) {
                        // An IllegalStateException thrown after the state changed is treated as
                        // caused by that change. The flag is reset and the task re-dispatched, so
                        // it runs again when its state returns.
                        if (manager.getRepository() != this.state) {
                            if (!executed.compareAndSet(true, false)) {
                                Logger2.error("XMPPEventQueue", "Illegal processed state");
                            }
                            dispatch(this);
                        } else {
                            // With the state unchanged, the exception is logged and swallowed. The
                            // task stays marked as executed and is not retried.
                            Logger2.error("XMPPEventQueue",
                                    "Error executing runnable. ConnectionState was correct. ", e);
                        }

                    } catch (RuntimeException | Error e) {
                        Logger2.error("XMPPEventQueue", "Error executing runnable", e);
                        // Other failures are rethrown to the executor after logging. executed
                        // stays true, so they are never retried.
                        throw e;
                    }
                } else {
                    Logger2.debug2("XMPPEventQueue", "Task was already processed; skipping execution");
                }
            } else {
                dispatch(this);
            }
        }

    }
}
