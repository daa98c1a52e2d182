/*
 * Abstract ContentProvider base that holds a per-thread Boolean field named inTransaction.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
