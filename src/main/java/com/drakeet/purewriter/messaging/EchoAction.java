/*
 * Action that carries one extra resource id, echoRes, besides its name and output ids.
 */
package com.drakeet.purewriter.messaging;

import android.support.annotation.Keep;

@Keep
public class EchoAction extends Action {

    public final int echoRes;

    /**
     * The output id defaults to the name id.
     */
    public EchoAction(int nameRes, int echoRes) {
        this(nameRes, nameRes, echoRes);
    }

    public EchoAction(int nameRes, int outputRes, int echoRes) {
        super(nameRes, outputRes);
        this.echoRes = echoRes;
    }
}
