/*
 * Creates two tables on the first open: servers, with an autoincrement id, and remotes, with a
 * name, a use count and a last-use time. Reads return fresh lists in a stable order, servers by id
 * and remotes by insertion rowid. The save methods replace a whole table inside one transaction,
 * so a failure part-way leaves the old rows in place. Servers can also be inserted or updated one
 * at a time by id. Every call opens the database lazily through getWritableDatabase.
 */
package com.selsator.remotecontrolcollection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps the saved servers and the usage of the remotes in a SQLite database. Dates are stored as
 * milliseconds.
 */
public class SqlHelper extends SQLiteOpenHelper {

    public SqlHelper(Context context) {
        // This is version 1 of the file rcc.db; onCreate runs only when the file does not yet
        // exist.
        super(context, "rcc.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE servers (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ip TEXT, connections INTEGER, lastConnection INTEGER)");
        // remotes declares no key, so its rows are told apart only by their implicit rowid and
        // their name.
        db.execSQL("CREATE TABLE remotes (name TEXT, count INTEGER, lastUsed INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<Server> getServers() {
        ArrayList<Server> servers = new ArrayList<Server>();
        Cursor cursor = getWritableDatabase().query("servers", null, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            Server s = new Server(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("ip")));
            s.id = cursor.getInt(cursor.getColumnIndex("id"));
            s.connections = cursor.getInt(cursor.getColumnIndex("connections"));
            // Stored as epoch milliseconds; a stored 0 gives Date(0), which Server treats as never
            // connected.
            s.lastConnection = new Date(cursor.getLong(cursor.getColumnIndex("lastConnection")));
            servers.add(s);
        }
        cursor.close();
        return servers;
    }

    private ContentValues getServerValues(Server s) {
        ContentValues values = new ContentValues();
        values.put("name", s.name);
        values.put("ip", s.ip);
        values.put("connections", s.connections);
        values.put("lastConnection", s.lastConnection.getTime());
        return values;
    }

    /**
     * @return the id of the new row
     */
    public int insertServer(Server s) {
        // SQLite returns the new row id as a long, or -1 on failure; the cast keeps the low 32
        // bits, so -1 stays -1.
        return (int) getWritableDatabase().insert("servers", null, getServerValues(s));
    }

    public void updateServer(Server s) {
        // Matches on s.id, so the server must carry the id from insertServer or getServers;
        // otherwise no row changes.
        getWritableDatabase().update("servers", getServerValues(s), "id = ?", new String[]{String.valueOf(s.id)});
    }

    /**
     * The list becomes the content of the table; each server keeps its id.
     */
    public void saveServers(ArrayList<Server> servers) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and the inserts share the transaction; without setTransactionSuccessful,
            // endTransaction rolls them all back.
            db.delete("servers", null, null);
            for (Server s : servers) {
                ContentValues values = getServerValues(s);
                // Writing the id explicitly keeps each server's id across a save, so later
                // updateServer calls by id still reach the same rows.
                values.put("id", s.id);
                db.insert("servers", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public ArrayList<Remote> getRemotes() {
        ArrayList<Remote> remotes = new ArrayList<Remote>();
        Cursor cursor = getWritableDatabase().query("remotes", null, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            Remote r = new Remote();
            r.name = cursor.getString(cursor.getColumnIndex("name"));
            r.count = cursor.getInt(cursor.getColumnIndex("count"));
            r.lastUsed = new Date(cursor.getLong(cursor.getColumnIndex("lastUsed")));
            remotes.add(r);
        }
        cursor.close();
        return remotes;
    }

    /**
     * The list becomes the content of the table.
     */
    public void saveRemotes(ArrayList<Remote> remotes) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("remotes", null, null);
            for (Remote r : remotes) {
                ContentValues values = new ContentValues();
                values.put("name", r.name);
                values.put("count", r.count);
                values.put("lastUsed", r.lastUsed.getTime());
                db.insert("remotes", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes and returns one remote with count 0 for each remote that has a screen.
     */
    public ArrayList<Remote> resetRemotes() {
        String[] names = new String[]{Remote.REMOTE_MOUSE, Remote.REMOTE_KEYBOARD, Remote.REMOTE_MEDIA,
                Remote.REMOTE_SPEECH, Remote.REMOTE_LIVE, Remote.REMOTE_SCROLLING};
        ArrayList<Remote> remotes = new ArrayList<Remote>();
        for (String name : names) {
            Remote r = new Remote();
            r.name = name;
            remotes.add(r);
        }
        // Saving replaces all existing rows, so any usage counts recorded before are lost.
        saveRemotes(remotes);
        return remotes;
    }

    /**
     * Closes the database; the next call opens it again.
     */
    public void closeConnection() {
        // Releases the helper's cached database connection.
        close();
    }
}
