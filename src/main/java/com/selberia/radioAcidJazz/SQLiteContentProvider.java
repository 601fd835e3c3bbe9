/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean flag.
 */
package com.selberia.radioAcidJazz;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction =
            new ThreadLocal<Boolean>();

}
