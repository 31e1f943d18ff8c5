/*
 * Keeps a WriterActivity's window in low-profile system UI mode, driven by the activity lifecycle.
 * On create it applies a stored boolean preference through setLowProfile. On resume it starts a
 * timer that keeps reapplying the mode while it is on. setLowProfile captures the decor view's
 * first seen visibility in a static field and builds every later state from it.
 */
package com.drakeet.purewriter;

import android.arch.lifecycle.DefaultLifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.view.View;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LowProfileDelegate implements DefaultLifecycleObserver {

  public static final Companion Companion = new Companion(null);

  /**
   * -1 means not captured yet; once set it is never refreshed, and being static it is shared by
   * all instances in the process.
   */
  private static int originalSystemUiVisibility = -1;

  /**
   * Read by the resume timer's filter to decide whether a tick reapplies the flag.
   */
  private boolean isLowProfile;

  private final WriterActivity activity;

  public LowProfileDelegate(WriterActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onCreate(LifecycleOwner owner) {
    // Defaults to false when never stored, so the window keeps its captured visibility.
    setLowProfile(AppPrefs.shared(activity).getBoolean("lp", false));
  }

  @Override
  public void onResume(LifecycleOwner owner) {
    // Re-applies low profile mode every 2 seconds while it is enabled
    Flowable.interval(2, TimeUnit.SECONDS)
        .filter(new Predicate<Long>() {
          @Override
          public boolean test(Long it) {
            return isLowProfile;
          }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity)))
        .subscribe(new Consumer<Long>() {
          @Override
          public void accept(Long it) {
            setLowProfile(true);
          }
        });
  }

  public final void setLowProfile(boolean lowProfile) {
    isLowProfile = lowProfile;
    // Example: if the first read gives 0, on becomes 0|SYSTEM_UI_FLAG_LOW_PROFILE (1) and off
    // restores 0.
    if (originalSystemUiVisibility == -1) {
      originalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
    }
    if (lowProfile) {
      activity.getWindow().getDecorView()
          .setSystemUiVisibility(originalSystemUiVisibility | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    } else {
      activity.getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
    }
  }


  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
