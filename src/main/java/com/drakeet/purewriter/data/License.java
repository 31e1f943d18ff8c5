package com.drakeet.purewriter.data;

import android.support.annotation.Keep;

import com.drakeet.purewriter.JsonKey;

/**
 * Kept so shrinking does not rename the fields read from license.json.
 */
@Keep
public class License {

  @JsonKey("_id")
  public String id;

  @JsonKey("device_id")
  public String deviceId;


  public License(String id, String deviceId) {
    this.id = id;
    this.deviceId = deviceId;
  }
}
