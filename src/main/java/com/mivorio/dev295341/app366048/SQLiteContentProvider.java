/*
 * Abstract ContentProvider base that keeps a per-thread Boolean, so each calling thread sees its
 * own value.
 */
package com.mivorio.dev295341.app366048;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
