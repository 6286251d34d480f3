/*
 * Opens or creates one SQLite database file and creates the account's tables if they are missing.
 * It also offers small query helpers over that file. q() turns every argument into a string for
 * rawQuery, while insert() and exec() go through bind(), which keeps nulls, numbers and booleans
 * typed. str() and num() read the first column of the first row. get() and put() wrap the kv
 * table, where putting null deletes the key.
 */
package com.pelravex.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;

/**
 * The account's data in one SQLite file of the app's private storage. Values always go in as
 * bound parameters.
 */
class CoreStore {
    final File file;
    private final SQLiteDatabase db;

    CoreStore(File file) {
        this.file = file;
        // Creates missing parent folders so the database file can be created in them.
        file.getParentFile().mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // With write-ahead logging off, SQLite writes through a rollback "-journal" file next to
        // the database, which is the side file KryptCore deletes when it erases or restores an
        // account.
        db.disableWriteAheadLogging();
        db.execSQL("CREATE TABLE IF NOT EXISTS kv(k TEXT PRIMARY KEY, v TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts(number TEXT PRIMARY KEY, name TEXT, icon TEXT, pkey TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS blacklist(number TEXT PRIMARY KEY)");
        // gid is UNIQUE, so one conversation id maps to at most one chats row.
        db.execSQL("CREATE TABLE IF NOT EXISTS chats(id INTEGER PRIMARY KEY AUTOINCREMENT, gid TEXT UNIQUE, users TEXT,"
                + " title TEXT DEFAULT '', image TEXT DEFAULT '', ttl INTEGER DEFAULT 0, muted INTEGER DEFAULT 0,"
                + " draft TEXT DEFAULT '', created INTEGER)");
        // timer -1 means the self-destruct countdown has not started; KryptCore's timer queries
        // treat timer >= 0 as running.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages(id INTEGER PRIMARY KEY AUTOINCREMENT, chat INTEGER, gmid TEXT,"
                + " user TEXT, sent INTEGER, type INTEGER, text TEXT, extra TEXT, ttl INTEGER DEFAULT 0,"
                + " timer INTEGER DEFAULT -1, status INTEGER, unread INTEGER DEFAULT 0, time INTEGER,"
                + " ntype INTEGER DEFAULT -1, title TEXT, file TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS calls(id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, time INTEGER,"
                + " type INTEGER, duration INTEGER, read INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS webclients(id TEXT PRIMARY KEY, os TEXT, browser TEXT, date INTEGER)");
    }

    void close() {
        db.close();
    }

    Cursor q(String sql, Object... args) {
        String[] a = new String[args.length];
        // rawQuery binds only strings, so numbers become their decimal text and a null argument
        // becomes the text "null".
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        return db.rawQuery(sql, a);
    }

    String str(String sql, Object... args) {
        try (Cursor c = q(sql, args)) {
            // Returns null both when no row matches and when the value is SQL NULL.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    long num(String sql, Object... args) {
        try (Cursor c = q(sql, args)) {
            // Returns 0 when no row matches, so a missing row and a stored 0 look the same.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    long insert(String sql, Object... args) {
        try (SQLiteStatement st = bind(sql, args)) {
            // Returns the new rowid, or -1 if the insert failed.
            return st.executeInsert();
        }
    }

    int exec(String sql, Object... args) {
        try (SQLiteStatement st = bind(sql, args)) {
            return st.executeUpdateDelete();
        }
    }

    String get(String key) {
        return str("SELECT v FROM kv WHERE k=?", key);
    }

    void put(String key, String value) {
        // A null value removes the key, after which get() returns null for it.
        if (value == null) exec("DELETE FROM kv WHERE k=?", key);
        else exec("INSERT OR REPLACE INTO kv(k, v) VALUES(?, ?)", key, value);
    }

    private SQLiteStatement bind(String sql, Object[] args) {
        SQLiteStatement st = db.compileStatement(sql);
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            // Bind indexes start at 1. A Boolean binds as 1 or 0, any Number is cut to a long (a
            // Double 2.7 is stored as 2), and anything else binds as its toString().
            if (a == null) st.bindNull(i + 1);
            else if (a instanceof Number || a instanceof Boolean) st.bindLong(i + 1, a instanceof Boolean ? ((Boolean) a ? 1 : 0) : ((Number) a).longValue());
            else st.bindString(i + 1, a.toString());
        }
        return st;
    }
}
