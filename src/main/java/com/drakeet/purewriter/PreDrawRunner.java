/*
 * Runs an action once, just before the view's next draw, and then unregisters itself. create
 * registers one object as both the pre-draw listener and the attach-state listener. onPreDraw
 * removes both listeners before it runs the action, and a detach removes them without running it.
 */
package com.drakeet.purewriter;

import android.view.View;
import android.view.ViewTreeObserver;

class PreDrawRunner implements View.OnAttachStateChangeListener,
    ViewTreeObserver.OnPreDrawListener {
  private final View attachedView;
  private final Runnable action;

  private ViewTreeObserver observer;

  private PreDrawRunner(View attachedView, Runnable action) {
    this.attachedView = attachedView;
    this.observer = attachedView.getViewTreeObserver();
    this.action = action;
  }

  public static PreDrawRunner create(View attachedView, Runnable action) {
    PreDrawRunner preDrawRunner = new PreDrawRunner(attachedView, action);
    attachedView.getViewTreeObserver().addOnPreDrawListener(preDrawRunner);
    attachedView.addOnAttachStateChangeListener(preDrawRunner);
    return preDrawRunner;
  }

  public void removeListeners() {
    // The stored observer can stop being alive after the view is reattached, and removing from a
    // dead observer throws, so the view's current observer is used instead.
    if (observer.isAlive()) {
      observer.removeOnPreDrawListener(this);
    } else {
      attachedView.getViewTreeObserver().removeOnPreDrawListener(this);
    }

    attachedView.removeOnAttachStateChangeListener(this);
  }

  @Override public boolean onPreDraw() {
    removeListeners();
    action.run();
    return true;
  }

  @Override public void onViewAttachedToWindow(View v) {
    observer = v.getViewTreeObserver();
  }

  @Override public void onViewDetachedFromWindow(View v) {
    removeListeners();
  }
}
