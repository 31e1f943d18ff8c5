package com.drakeet.purewriter;

import android.graphics.Path;

/**
 * Creates Paths for use in path-based animations.
 */
public abstract class PathFactory {


    /**
     * The four values are passed through unchanged; their meaning is left to each subclass.
     */
    public abstract Path createPath(float fromFabInviteContent, float i, float anchor, float length);


}
