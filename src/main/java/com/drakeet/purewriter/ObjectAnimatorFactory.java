package com.drakeet.purewriter;

import android.animation.ObjectAnimator;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Property;

/**
 * Creates animators for animating target properties.
 */
interface ObjectAnimatorFactory {

    <T> ObjectAnimator createAnimator(T target, Property<T, PointF> property, Path path);

}
