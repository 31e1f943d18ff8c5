/*
 * Ties fingerprint authentication to an activity's lifecycle and passes the results on to a
 * listener. A static factory builds the delegate and registers it as a lifecycle observer. After
 * that, onCreate builds the FingerprintHelper, onStart and onResume resume it, and onPause cancels
 * any running attempt. The caller then invokes startListening, which cancels the previous attempt,
 * calls authenticate with maxAttempts 5 and forwards success, error and failure to the listener.
 * The active flag is shared by startListening, stopListening and the lifecycle callbacks, and it
 * decides whether the helper's cancel is called.
 */
package com.drakeet.purewriter.internal;

import android.arch.lifecycle.DefaultLifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.hardware.fingerprint.FingerprintManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.drakeet.purewriter.BaseActivity;
import com.drakeet.purewriter.FingerprintAuth;
import com.drakeet.purewriter.FingerprintHelper;
import timber.log.Timber;

import java.util.Objects;

public final class FingerprintDelegate implements DefaultLifecycleObserver {

    private static final String TAG = FingerprintDelegate.class.getSimpleName();

    private final FingerprintListener listener;

    private final BaseActivity host;

    private FingerprintHelper fingerprintHelper;

    private boolean active;

    private boolean available = true;

    private FingerprintDelegate(
        final BaseActivity host,
        final FingerprintListener listener
    ) {
        this.host = host;
        this.listener = listener;
    }

    /**
     * The activity must be both a BaseActivity and a FingerprintListener, so it serves as host and
     * listener at once.
     */
    public static <ParentActivity extends BaseActivity & FingerprintListener>
    FingerprintDelegate attach(final ParentActivity activity) {
        final FingerprintDelegate delegate = new FingerprintDelegate(activity, activity);
        activity.getLifecycle().addObserver(delegate);
        return delegate;
    }

    /**
     * The listener is null here, so startListening on this delegate throws NullPointerException,
     * while isFingerprintAvailable and the lifecycle handling still work.
     */
    public static FingerprintDelegate attachWithoutListener(final BaseActivity activity) {
        final FingerprintDelegate delegate = new FingerprintDelegate(activity, null);
        activity.getLifecycle().addObserver(delegate);
        return delegate;
    }

    // Lifecycle callback: creates the fingerprint helper with the application context.
    @Override public void onCreate(LifecycleOwner owner) {
        fingerprintHelper = new FingerprintHelper(host.getApplicationContext(), this::onFingerprintError);
    }

    private void onFingerprintError(final Throwable throwable) {
        throwable.printStackTrace();
        available = false;
    }

    public void startListening() {
        // Until onCreate has run, the helper is null, so the call only logs a warning.
        if (fingerprintHelper == null) {
            Timber.tag(TAG).w("fi == null");
            return;
        }
        stopListening();
        // This check runs after the earlier attempt has already been cancelled.
        Objects.requireNonNull(listener);
        // Any exception from authenticate is logged as an analytics event with its message, and
        // the listener hears it as a hardware error.
        try {
            fingerprintHelper.authenticate(5 /* maxAttempts */, new FingerprintAuth.AuthCallback() {
                @Override public void onSucceeded() {
                    listener.onSucceeded();
                }

                @Override public void onError(int errorCode) {
                    listener.onError(errorCode);
                }

                // Help messages are dropped because the listener has no method for them.
                @Override public void onHelp() {
                    // ignore
                }

                // exceedMaxAttempts is not forwarded, and each failed attempt reaches onFailed and
                // logs one analytics event.
                @Override public void onFailed(boolean exceedMaxAttempts) {
                    listener.onFailed();
                    Answers.getInstance().logCustom(new CustomEvent("FDS-onFailed"));
                }
            });
            // Set only when authenticate returns without throwing, so a failed start leaves active
            // false.
            active = true;
        } catch (Exception e) {
            Answers.getInstance().logCustom(
                new CustomEvent("FDS-Exception")
                    .putCustomAttribute("message", e.getMessage())
            );
            listener.onError(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE);
        }
    }


    /**
     * Returns false until onCreate has built the helper.
     */
    public boolean isFingerprintAvailable() {
        if (fingerprintHelper != null) {
            return fingerprintHelper.isAvailable();
        } else {
            return false;
        }
    }

    // Lifecycle callback: stops listening.
    @Override public void onPause(LifecycleOwner owner) {
        stopListening();
    }

    /**
     * cancel is called only while an attempt is marked active, and active is cleared in every
     * case.
     */
    private void stopListening() {
        if (active && fingerprintHelper != null) {
            fingerprintHelper.cancel();
        }
        active = false;
    }

    // Lifecycle callback: marks the delegate active and resumes the helper.
    @Override public void onResume(LifecycleOwner owner) {
        // Set even if startListening never ran, so the next onPause calls cancel on the helper.
        active = true;
        if (fingerprintHelper != null) {
            fingerprintHelper.resume();
        }
    }

    // Lifecycle callback: marks the delegate active and resumes the helper.
    @Override public void onStart(LifecycleOwner owner) {
        active = true;
        if (fingerprintHelper != null) {
            fingerprintHelper.resume();
        }
    }


    public interface FingerprintListener {
        void onSucceeded();

        void onError(int errorCode);

        void onFailed();
    }
}
