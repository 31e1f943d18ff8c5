package com.drakeet.purewriter;

import android.animation.ObjectAnimator;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Property;

/**
 * Creates animators that move a point property along a path.
 */
class PathObjectAnimatorFactory implements ObjectAnimatorFactory {

    @Override
    public <T> ObjectAnimator createAnimator(T target, Property<T, PointF> property, Path path) {
        // No converter is needed because the property already takes PointF. Each frame sets the
        // point reached along the path.
        return ObjectAnimator.ofObject(target, property, null, path);
    }

}
