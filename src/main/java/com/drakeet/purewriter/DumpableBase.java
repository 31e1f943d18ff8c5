/*
 * Declares an abstract dump hook that writes to a PrintWriter, plus a callback interface for a
 * Loader's start and its result.
 */
package com.drakeet.purewriter;

import android.support.v4.content.Loader;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class DumpableBase {

  public abstract void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);

  public interface LoadCallback<D> {
    void onResult(Loader<D> loader, D data);

    void onStart(Loader<D> loader);
  }
}
