/*
 * Runs single SQLite operations for the DAOs. Each call takes a database from DatabaseManager,
 * performs one insert, delete, count or mapped query, then closes the database and any cursor in a
 * finally block. Use create to get a new instance for each operation, because every call
 * overwrites and closes the database field. delete, insert and queryInt print exceptions and
 * return a fallback value, while query lets them propagate.
 */
package com.obvenia.news.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class QueryRunner {
    private DatabaseManager dbManager = null;
    private SQLiteDatabase database = null;

    private QueryRunner() {
    }

    private QueryRunner(DatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

    public static QueryRunner create(DatabaseManager dbManager) {
        return new QueryRunner(dbManager);
    }

    /**
     * The database is closed before the cursor; each is skipped when null, which covers failures
     * before it was obtained.
     */
    private void closeResources(Cursor cursor) {
        if (database != null) {
            database.close();
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public int delete(String tableName, String whereClause, String[] whereArgs) {
        int result = 0;
        try {
            database = dbManager.getDatabase();
            result = database.delete(tableName, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeResources(null);
        }
        return result;
    }

    public long insert(String tableName, ContentValues contentValues) {
        long rowId = -1;
        try {
            database = dbManager.getDatabase();
            rowId = database.insert(tableName, null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeResources(null);
        }
        return rowId;
    }

    /**
     * Reads only the first column of the first row; with no rows or on an exception the result
     * stays 0.
     */
    public Integer queryInt(String sql, String[] selectionArgs) {
        Integer result = 0;
        Cursor cursor = null;
        try {
            database = dbManager.getDatabase();
            cursor = database.rawQuery(sql, selectionArgs);
            if (cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeResources(cursor);
        }
        return result;
    }

    public <T> List<T> query(RowMapper<T> rowMapper, String sql, String[] selectionArgs) {
        List<T> arrayList = null;
        Cursor cursor = null;
        try {
            database = dbManager.getDatabase();
            cursor = database.rawQuery(sql, selectionArgs);
            // The list is created only after rawQuery succeeds, so a call that returns always
            // gives a list, empty when no rows match.
            arrayList = new ArrayList<T>();
            while (cursor.moveToNext()) {
                // index is the cursor's 0-based row position, e.g. 0 for the first row.
                arrayList.add(rowMapper.mapRow(cursor, cursor.getPosition()));
            }
        } finally {
            closeResources(cursor);
        }
        return arrayList;
    }

    /**
     * Turns the current cursor row into one result object; it must not move the cursor, since
     * query's loop advances it.
     */
    public interface RowMapper<T> {
        T mapRow(Cursor cursor, int index);
    }
}
