/*
 * An immutable pair of version code and version name. Equality and hashing both depend on the two
 * fields together.
 */
package com.drakeet.purewriter.data;

import android.support.annotation.Keep;

@Keep
public class UpdateInfo {

  public final int versionCode;
  public final String versionName;

  public UpdateInfo(int versionCode, String versionName) {
    this.versionCode = versionCode;
    this.versionName = versionName;
  }


  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (null == o || getClass() != o.getClass()) return false;

    UpdateInfo that = (UpdateInfo) o;

    if (versionCode != that.versionCode) return false;
    return versionName.equals(that.versionName);
  }


  @Override public int hashCode() {
    // Combines both fields. For versionCode 2, the result is 62 plus the hash of the name.
    return 31 * versionCode + versionName.hashCode();
  }
}
