package com.drakeet.purewriter.type;

import android.provider.BaseColumns;
import android.support.annotation.Keep;

import com.drakeet.purewriter.ColumnName;

@Keep
public class License {

    /**
     * Column name is BaseColumns._ID.
     */
    @ColumnName(value = BaseColumns._ID)
    public String id;


    @ColumnName(value = "device_id")
    public String deviceId;


    public License(String id, String deviceId) {
        this.id = id;
        this.deviceId = deviceId;
    }

}
