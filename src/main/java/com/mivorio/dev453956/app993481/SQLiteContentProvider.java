/*
 * Abstract ContentProvider base holding one Boolean transaction flag per thread.
 */
package com.mivorio.dev453956.app993481;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
