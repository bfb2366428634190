/*
 * Abstract ContentProvider base whose only state is a ThreadLocal Boolean, giving each thread its
 * own value.
 */
package com.obvavik.raghebmustafa;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
