/*
 * Text that keeps the Action it was created with, and it also stores the content string that it
 * passes to Text so getContent can return it.
 */
package com.drakeet.purewriter.messaging.type;

import android.support.annotation.Keep;

import com.drakeet.purewriter.messaging.Action;

@Keep
public final class ActionText extends Text {

    private final String content;

    private final Action action;

    public ActionText(String content, Action action) {
        super(content);
        this.content = content;
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    public String getContent() {
        return content;
    }
}
