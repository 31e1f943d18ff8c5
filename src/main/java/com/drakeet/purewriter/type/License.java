/*
 * JSON-mapped pair of license id and device id, protected from code shrinking by @Keep.
 */
package com.drakeet.purewriter.type;

import android.provider.BaseColumns;
import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class License {

    /**
     * Maps to the key "_id".
     */
    @SerializedName(value = BaseColumns._ID)
    public String id;


    @SerializedName(value = "device_id")
    public String deviceId;


    public License(String id, String deviceId) {
        this.id = id;
        this.deviceId = deviceId;
    }

}
