/*
 * Keeps one process-wide greenDAO connection to chargeup.db and hands out its DaoSession to every
 * caller. getInstance creates the manager lazily with double-checked locking, and the constructor
 * opens the database at once. open and close replace helper, daoMaster, daoSession and context as
 * one set, and only the synchronized getDaoSession and reload call them after construction.
 * getDaoSession reopens the connection whenever the session is missing, closed, or belongs to an
 * earlier Application.
 */
package com.dravonia.chargeup.data;

import android.content.Context;
import android.util.Log;

import com.dravonia.chargeup.App;

/**
 * Owns the open chargeup.db and its greenDAO session. getDaoSession and reload are synchronized,
 * so the RxJava io thread and the main thread always see a whole session.
 */
public final class GreenDaoManager {

    public static final String DB_NAME = "chargeup.db";

    /**
     * Volatile, so a thread that sees the field non-null without taking the lock also sees the
     * fully built manager.
     */
    private static volatile GreenDaoManager instance;

    private DaoMaster.DevOpenHelper helper;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    // The Application the database was opened with.
    private Context context;

    private GreenDaoManager() {
        open();
    }

    /**
     * Only the first call enters the lock, and the second null check inside it stops two racing
     * threads from each opening the database.
     */
    public static GreenDaoManager getInstance() {
        if (instance == null) {
            synchronized (GreenDaoManager.class) {
                if (instance == null) {
                    instance = new GreenDaoManager();
                }
            }
        }
        return instance;
    }

    /**
     * The current session. A session whose database was closed, or that was opened for an
     * Application that is no longer the running one (a new test run in the same VM), is reopened
     * first.
     */
    public synchronized DaoSession getDaoSession() {
        // Any one of the three conditions triggers reload; for example, daoSession is null after a
        // close whose reopen threw.
        if (daoSession == null || context != App.self() || !daoSession.getDatabase().isOpen()) {
            reload();
        }
        return daoSession;
    }

    /**
     * Closes the database and opens it again with a new DaoMaster and session: used after a
     * backup replaced chargeup.db on disk, and to drop cached entities and to-many lists.
     * Entities loaded before keep the old, closed session.
     */
    public synchronized void reload() {
        // close runs first, so the old helper is released before a second helper opens the same
        // file.
        close();
        open();
    }

    private void open() {
        // Taken first, so getDaoSession's comparison with App.self() matches until a different
        // Application is running.
        context = App.self();
        helper = new DaoMaster.DevOpenHelper(context, DB_NAME);
        daoMaster = new DaoMaster(helper.getWritableDb());
        daoSession = daoMaster.newSession();
    }

    private void close() {
        if (daoSession != null) {
            // clear empties the session's identity scope, so reopened queries read rows from disk
            // rather than cached entities.
            daoSession.clear();
        }
        if (helper != null) {
            try {
                helper.close();
            } catch (RuntimeException e) {
                // The old connection may already be gone; the new one is opened anyway.
                Log.w("GreenDaoManager", "close: " + e.getMessage());
            }
        }
        // Nulled even when helper.close threw, so a failed open leaves daoSession null and the
        // next getDaoSession retries.
        helper = null;
        daoMaster = null;
        daoSession = null;
    }
}
