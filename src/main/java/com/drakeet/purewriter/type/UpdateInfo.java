/*
 * Immutable pair of version code and version name that compares by value, so it can serve as a map
 * key or be checked for equality.
 */
package com.drakeet.purewriter.type;

import android.support.annotation.Keep;

@Keep
public class UpdateInfo {

    public final int versionCode;
    public final String versionName;

    public UpdateInfo(int versionCode, String versionName) {
        this.versionCode = versionCode;
        this.versionName = versionName;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        UpdateInfo that = (UpdateInfo) obj;
        if (versionCode != that.versionCode) { return false; }
        // Requires a non-null versionName on this object; the code is compared first as the
        // cheaper check.
        return versionName.equals(that.versionName);
    }


    @Override
    public int hashCode() {
        int result = versionCode;
        // Combines the two fields with multiplier 31; code 2 and name hash h give 62 + h.
        result = 31 * result + versionName.hashCode();
        return result;
    }

}
