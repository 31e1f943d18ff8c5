/*
 * Pairs a license id with a device id, which Gson maps from the JSON keys "_id" and "device_id".
 */
package com.drakeet.purewriter.data;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class License {

  @SerializedName("_id")
  public String id;

  @SerializedName("device_id")
  public String deviceId;


  public License(String id, String deviceId) {
    this.id = id;
    this.deviceId = deviceId;
  }
}
