/*
 * A data holder with one public int field, kept from code shrinking by @Keep.
 */
package com.drakeet.purewriter.data;

import android.support.annotation.Keep;

@Keep
public class Premium {

  public int alipay;
}
