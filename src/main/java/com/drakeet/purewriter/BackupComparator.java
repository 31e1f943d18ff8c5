/*
 * Sorts DavResource items by their modified dates, read as epoch milliseconds and compared as
 * boxed Long values.
 */
package com.drakeet.purewriter;

import java.util.Comparator;
import java.util.Date;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Orders resources by modification time, oldest first; a resource without a modified date fails
 * the null check.
 */
public final class BackupComparator<T> implements Comparator<T> {
  @Override
  public int compare(T t, T t1) {
    DavResource davResource = (DavResource) t;
    Date date = davResource.getModified();
    Intrinsics.checkNotNullExpressionValue(date, "it.modified");
    Comparable comparable = date.getTime();
    davResource = (DavResource) t1;
    Date date1 = davResource.getModified();
    Intrinsics.checkNotNullExpressionValue(date1, "it.modified");
    Comparable comparable1 = date1.getTime();
    // compareValues gives a negative result when the first time is earlier, for example 1000
    // against 2000, so the older resource sorts first.
    return ComparisonsKt.compareValues(comparable, comparable1);
  }
}
