/*
 * Action built from a name id alone, which also serves as its output id.
 */
package com.drakeet.purewriter.messaging;

import android.support.annotation.Keep;

@Keep
public class MutedAction extends Action {

    public MutedAction(int nameRes) {
        super(nameRes);
    }
}
