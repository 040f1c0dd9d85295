/*
 * Keeps one process-wide SQLite store of notes and bookmarks keyed by book id, behind a static
 * instance that initialize creates and getInstance returns. The store name is a fixed prefix plus
 * a caller-given suffix, and initializing with a different suffix replaces the instance with one
 * on the new database. Each read, save and delete opens the database from the helper, does its
 * work and closes it before returning. Saves run as one transaction per call using
 * insert-or-replace, so a row with the same id and book id is overwritten. The inner helper
 * creates the three tables, and on a downgrade, or an upgrade from an unknown version, it drops
 * and recreates them, losing the stored data.
 */
package com.bridelin.mauritius.eduapp.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.bridelin.mauritius.eduapp.annotations.Bookmark;
import com.bridelin.mauritius.eduapp.annotations.Note;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import logging.core.AppLog;

/**
 * Adapter for interacting with the local SQLite Db.
 */
public class DatabaseAdapter {

    /**
     * Shared instance: null until initialize succeeds, and getInstance throws until then.
     */
    private static DatabaseAdapter instance = null;
    private final DatabaseHelper helper;
    /**
     * Full database name, compared in initialize to decide whether the current instance can be
     * reused.
     */
    private final String databaseName;
    
    private DatabaseAdapter(Context context, String databaseName) {
        this.helper = new DatabaseHelper(context, databaseName);
        this.databaseName = databaseName;
    }

    /**
     * Gets the current instance of the database, if initialized.
     * 
     * @return An instance of the database adapter.
     */
    public static DatabaseAdapter getInstance() {
        // initialize must run first; this case is logged and thrown rather than returning null.
        if (instance == null) {
            AppLog.error("getInstance() called before adapter is initialized!");
            throw new IllegalStateException("getInstance() called before adapter is initialized!");
        }

        return instance;
    }

    /**
     * Initializes a database connection
     * 
     * @param context
     *            App context.
     * @param databaseSuffix
     *            Unique suffix for this database connection.
     * @return A database adapter.
     */
    public static DatabaseAdapter initialize(Context context, String databaseSuffix) {
        // Rejects a null context, or a null or empty suffix, before the instance is touched.
        if (context == null || TextUtils.isEmpty(databaseSuffix))
            throw new IllegalArgumentException("Context and suffix must be provided.");
        
        // The suffix is trimmed, so " abc" and "abc" both give the file name
        // "bridelin_mauritius_abc".
        String databaseName = "bridelin_mauritius_" + databaseSuffix.trim();
        // The same name reuses the existing instance. A different name builds a new adapter, and
        // getInstance no longer returns the old one.
        if (instance == null) {
            // Keeps the application context, so the long-lived instance does not hold an activity.
            instance = new DatabaseAdapter(context.getApplicationContext(), databaseName);
            AppLog.info("Database %s initialized.", instance.helper.getDatabaseName());
        } else if (!instance.databaseName.equals(databaseName)) {
            instance = new DatabaseAdapter(context.getApplicationContext(), databaseName);
            AppLog.info("Database adapter reinitialized for database %s", databaseName);
        }

        return instance;
    }
    /**
     * Deletes notes for the specified book.
     * 
     * @param bookId
     *            The target book's ID.
     * @param noteIds
     *            The IDs to delete
     * @return # of rows deleted.
     */
    public int deleteNotes(String bookId, List<Integer> noteIds) {
        // Stays -1 when the arguments are rejected, which sets that case apart from zero deleted
        // rows.
        int result = -1;

        if (TextUtils.isEmpty(bookId) || noteIds == null || noteIds.size() == 0) {
            AppLog.warn("Invalid delete parameters passed.");
        } else {
            SQLiteDatabase dB = helper.getWritableDatabase();
            try {
                // The ids are joined into the statement while the book id is bound; ids [3, 7]
                // give "PUB_ID = ? and ID IN (3,7)". Only rows of the given book are removed.
                result = dB.delete("EPUB_NOTES", "PUB_ID = ? and ID IN (" + TextUtils.join(",", noteIds)
                        + ")", new String[] { bookId });
            } catch (Exception e) {
                AppLog.exception(e, "Exception deleting notes.");
                // Errors are logged and rethrown, and the finally block still closes the database.
                throw e;
            } finally {
                dB.close();
            }
        }

        return result;
    }

    /**
     * Gets the notes for a book.
     * 
     * @param bookId
     *            The target book's ID.
     * @return The notes.
     */
    public Collection<Note> getNotes(String bookId) {
        List<Note> result = null;

        SQLiteDatabase dB = helper.getReadableDatabase();
        try {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            String[] columns = new String[] { "ID, PUB_ID, CHAPTER, NOTE, CREATED_DATE_TIME, UPDATED_DATE_TIME" };
            queryBuilder.setTables("EPUB_NOTES");

            // Rows come sorted by chapter, then update time, then creation time, all ascending.
            Cursor qResult = queryBuilder.query(dB, columns, "PUB_ID = ?", new String[] { String.valueOf(bookId) },
                    null, null, "CHAPTER asc, UPDATED_DATE_TIME asc, CREATED_DATE_TIME asc", null);
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // never runs and an empty list is returned.
            qResult.moveToFirst();

            int idCol = qResult.getColumnIndex("ID");
            int bookIdCol = qResult.getColumnIndex("PUB_ID");
            int chapterNumberCol = qResult.getColumnIndex("CHAPTER");
            int noteCol = qResult.getColumnIndex("NOTE");
            int createdCol = qResult.getColumnIndex("CREATED_DATE_TIME");
            int updatedCol = qResult.getColumnIndex("UPDATED_DATE_TIME");

            result = new ArrayList<>(qResult.getCount());
            while (!qResult.isAfterLast()) {
                // Constructor order is id, chapter, book id, text, created, updated. The CHAPTER
                // column holds the value saveNotes takes from getPageId.
                result.add(new Note(qResult.getInt(idCol), qResult.getInt(chapterNumberCol), qResult
                        .getString(bookIdCol), qResult.getString(noteCol), qResult.getLong(createdCol), qResult
                        .getLong(updatedCol)));
                qResult.moveToNext();
            }

            qResult.close();
        } catch (Exception e) {
            AppLog.exception(e, "Exception retrieving notes.");
            throw e;
        } finally {
            dB.close();
        }

        // Not null whenever no exception was thrown.
        return result;
    }

    /**
     * Saves the specified notes.
     * 
     * @param notes
     *            The notes to save.
     */
    public void saveNotes(Collection<Note> notes) {

        // A null or empty collection does nothing and does not open the database.
        if (notes != null && notes.size() != 0) {
            SQLiteDatabase dB = helper.getWritableDatabase();
            try {
                // One transaction covers the whole batch. If any insert throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back every note in
                // the call.
                dB.beginTransaction();
                // Compiled once and reused for each note. INSERT OR REPLACE on the (ID, PUB_ID)
                // primary key overwrites an existing note instead of adding a duplicate.
                SQLiteStatement insertStatement = dB
                        .compileStatement("INSERT OR REPLACE INTO EPUB_NOTES (ID, PUB_ID, CHAPTER, NOTE, CREATED_DATE_TIME, UPDATED_DATE_TIME) VALUES (?, ?, ?, ?, ?, ?)");

                for (Note note : notes) {
                    // Clears the bindings so no value from the previous note carries over.
                    insertStatement.clearBindings();
                    insertStatement.bindLong(1, note.getId());
                    insertStatement.bindString(2, note.getBookId());
                    insertStatement.bindLong(3, note.getPageId());
                    insertStatement.bindString(4, note.getText());
                    insertStatement.bindLong(5, note.getCreatedAt());
                    insertStatement.bindLong(6, note.getUpdatedAt());

                    insertStatement.executeInsert();
                }

                dB.setTransactionSuccessful();
            } catch (Exception e) {
                AppLog.exception(e, "Exception inserting notes.");
                throw e;
            } finally {
                dB.endTransaction();
                dB.close();
            }
        }
    }
    
    /**
     * Deletes bookmarks for the specified book.
     * 
     * @param bookId
     *            The target book's ID.
     * @param bookMarkIds
     *            The IDs to delete
     * @return # of rows deleted.
     */
    public int deleteBookmarks(String bookId, List<Integer> bookMarkIds) {
        // -1 means rejected arguments, as in deleteNotes.
        int result = -1;

        if (TextUtils.isEmpty(bookId) || bookMarkIds == null || bookMarkIds.size() == 0) {
            AppLog.warn("Invalid delete parameters passed.");
        } else {
            SQLiteDatabase dB = helper.getWritableDatabase();
            try {
                result = dB.delete("EPUB_BOOKMARKS", "PUB_ID = ? and ID IN ("
                        + TextUtils.join(",", bookMarkIds) + ")", new String[] { bookId });
            } catch (Exception e) {
                AppLog.exception(e, "Exception deleting notes.");
                throw e;
            } finally {
                dB.close();
            }
        }

        return result;
    }

    /**
     * Gets the bookmarks for a book.
     * 
     * @param bookId
     *            The target book's ID.
     * @return The bookmarks.
     */
    public Collection<Bookmark> getBookmarks(String bookId) {
        List<Bookmark> result = null;

        SQLiteDatabase dB = helper.getReadableDatabase();
        try {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            String[] columns = new String[] { "ID, PUB_ID, CHAPTER, CREATED_DATE_TIME" };
            queryBuilder.setTables("EPUB_BOOKMARKS");

            // Bookmarks come sorted by chapter, then creation time.
            Cursor qResult = queryBuilder.query(dB, columns, "PUB_ID = ?", new String[] { String.valueOf(bookId) },
                    null, null, "CHAPTER asc, CREATED_DATE_TIME asc", null);
            qResult.moveToFirst();

            int idCol = qResult.getColumnIndex("ID");
            int bookIdCol = qResult.getColumnIndex("PUB_ID");
            int chapterNumberCol = qResult.getColumnIndex("CHAPTER");
            int createdCol = qResult.getColumnIndex("CREATED_DATE_TIME");

            result = new ArrayList<>(qResult.getCount());
            while (!qResult.isAfterLast()) {
                result.add(new Bookmark(qResult.getInt(idCol), qResult.getInt(chapterNumberCol), qResult
                        .getString(bookIdCol), qResult.getLong(createdCol)));
                qResult.moveToNext();
            }

            qResult.close();
        } catch (Exception e) {
            AppLog.exception(e, "Exception retrieving bookmarks.");
            throw e;
        } finally {
            dB.close();
        }

        return result;
    }

    /**
     * Saves the specified bookmarks.
     * 
     * @param bookmarks
     *            The bookmarks to save.
     */
    public void saveBookmarks(Collection<Bookmark> bookmarks) {
        // Same batch rules as saveNotes: skipped when empty, all-or-nothing per call, and a
        // bookmark with an existing id and book id replaces the stored row.
        if (bookmarks != null && bookmarks.size() != 0) {
            SQLiteDatabase dB = helper.getWritableDatabase();
            try {
                dB.beginTransaction();
                SQLiteStatement insertStatement = dB
                        .compileStatement("INSERT OR REPLACE INTO EPUB_BOOKMARKS(ID, PUB_ID, CHAPTER, CREATED_DATE_TIME) VALUES (?, ?, ?, ?)");

                for (Bookmark bookmark : bookmarks) {
                    insertStatement.clearBindings();
                    insertStatement.bindLong(1, bookmark.getId());
                    insertStatement.bindString(2, bookmark.getBookId());
                    insertStatement.bindLong(3, bookmark.getPageId());
                    insertStatement.bindLong(4, bookmark.getCreatedAt());

                    insertStatement.executeInsert();
                }

                dB.setTransactionSuccessful();
            } catch (Exception e) {
                AppLog.exception(e, "Exception inserting bookmarks.");
                throw e;
            } finally {
                dB.endTransaction();
                dB.close();
            }
        }
    }

    /**
     * Helper for managing the SQLite database.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Schema version 1. SQLiteOpenHelper calls onCreate, onUpgrade or onDowngrade by comparing
         * this number with the version stored in the file.
         */
        DatabaseHelper(Context context, String databaseName) {
            super(context, databaseName, null, 1);
        }

        /**
         * Drops all three tables and rebuilds an empty schema, discarding every stored property,
         * note and bookmark.
         */
        private void recreateTables(SQLiteDatabase dB) {
            dropTable("PROPERTIES", dB);
            dropTable("EPUB_NOTES", dB);
            dropTable("EPUB_BOOKMARKS", dB);

            onCreate(dB);
        }

        /**
         * Returns false only when no database handle is given; with IF EXISTS, a missing table
         * causes no error.
         */
        private boolean dropTable(String table, SQLiteDatabase dB) {
            boolean result = true;

            if (dB != null) {
                AppLog.info("Dropping table: %s", table);
                dB.execSQL("DROP TABLE IF EXISTS " + table);
            } else {
                result = false;
            }

            return result;
        }

        @Override
        public void onCreate(SQLiteDatabase dB) {
            AppLog.info("Creating database");

            // IF NOT EXISTS lets this method also run from recreateTables without failing on a
            // table that still exists.
            dB.execSQL("CREATE TABLE IF NOT EXISTS PROPERTIES(PROP_NAME TEXT PRIMARY KEY, PROP_VALUE TEXT);");
            // Notes and bookmarks are keyed by (ID, PUB_ID), so the same id can exist in different
            // books; times are stored as integers.
            dB.execSQL("CREATE TABLE IF NOT EXISTS EPUB_NOTES(ID INTEGER NOT NULL, PUB_ID TEXT NOT NULL, CHAPTER INTEGER NOT NULL, NOTE TEXT NOT NULL,CREATED_DATE_TIME INTEGER NOT NULL,UPDATED_DATE_TIME INTEGER NOT NULL,PRIMARY KEY(ID, PUB_ID));");
            dB.execSQL("CREATE TABLE IF NOT EXISTS EPUB_BOOKMARKS(ID INTEGER NOT NULL, PUB_ID TEXT NOT NULL, CHAPTER INTEGER NOT NULL, CREATED_DATE_TIME INTEGER NOT NULL,PRIMARY KEY(ID, PUB_ID));");
        }

        @Override
        public void onDowngrade(SQLiteDatabase dB, int oldVersion, int newVersion) {
            AppLog.warn("Downgrading database from version %d to %d", oldVersion, newVersion);

            // Downgrade is not supported.
            AppLog.warn("Downgrading database is not supported!");

            AppLog.warn("Destroying old data during downgrade.");
            // Any downgrade wipes all stored data.
            recreateTables(dB);
        }

        @Override
        public void onUpgrade(SQLiteDatabase dB, int oldVersion, int newVersion) {
            AppLog.info("Upgrading database from %d to %d", oldVersion, newVersion);
            boolean wipe = false;

            // Only an old version of 1 keeps its data; any other old version has its tables
            // recreated.
            switch (oldVersion) {
                case 1:
                    // No upgrade necessary.
                    break;
                default:
                    AppLog.warn("Destroying old data during upgrade (Unknown old version).");
                    wipe = true;
            }

            if (wipe) {
                recreateTables(dB);
            }
        }
    }
}
