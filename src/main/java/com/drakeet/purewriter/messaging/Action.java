/*
 * Action is an immutable value holding a name resource id, an output resource id and an optional
 * prefix. Equality covers all three fields, and the getClass check means an Action never equals a
 * subclass instance with the same fields.
 */
package com.drakeet.purewriter.messaging;

import android.support.annotation.Keep;

import java.util.Objects;

@Keep
public class Action {

    public final int nameRes;

    public final int outputRes;

    public final String prefix;


    /**
     * nameRes is reused as outputRes, and prefix stays null.
     */
    public Action(int nameRes) {
        this(nameRes, nameRes);
    }

    public Action(int nameRes, int outputRes) {
        this(nameRes, outputRes, null);
    }

    public Action(int nameRes, int outputRes, String prefix) {
        this.nameRes = nameRes;
        this.outputRes = outputRes;
        this.prefix = prefix;
    }


    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Action action = (Action) o;
        return nameRes == action.nameRes &&
            outputRes == action.outputRes &&
            Objects.equals(prefix, action.prefix);
    }

    @Override public int hashCode() {
        return Objects.hash(nameRes, outputRes, prefix);
    }

    /** The hash of all three fields, so (1, 2, p) and (2, 1, p) get different ids. */
    public long itemId() {
        return hashCode();
    }
}
