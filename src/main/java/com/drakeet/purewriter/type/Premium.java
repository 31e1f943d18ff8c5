/*
 * Holds one integer field, alipay; @Keep preserves it under code shrinking.
 */
package com.drakeet.purewriter.type;

import android.support.annotation.Keep;

@Keep
public class Premium {

    public int alipay;

}
