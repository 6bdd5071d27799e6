/*
 * Rows sit in one static queue shared by all instances, so queue must run before the query it
 * feeds; each query takes at most one row, oldest first.
 */
package com.amazon.appstore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Stand-in for the Amazon Appstore's age-signals content provider: each query answers the next
 * row that a caller queued, or an empty cursor when none is left.
 */
public class AgeSignalsProvider extends ContentProvider {
    private static final String[] COLUMNS = {
        "responseStatus", "userStatus", "ageLower", "ageUpper", "userId", "mostRecentApprovalDate"
    };
    private static final Queue<Object[]> rows = new ArrayDeque<>();

    public static synchronized void queue(String responseStatus, String userStatus, Integer ageLower,
                                          Integer ageUpper, String userId, String mostRecentApprovalDate) {
        rows.add(new Object[] { responseStatus, userStatus, ageLower, ageUpper, userId, mostRecentApprovalDate });
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        synchronized (AgeSignalsProvider.class) {
            if (!rows.isEmpty()) cursor.addRow(rows.poll());
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
