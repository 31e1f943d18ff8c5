// Stand-in for the fingerprint device (no sensor here): it is never available, and an
// authentication request fails at once.
package com.drakeet.purewriter;

import android.content.Context;

public class FingerprintHelper {

    private final ErrorListener errorListener;

    public FingerprintHelper(Context context, ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public boolean isAvailable() {
        return false;
    }

    public void authenticate(int maxAttempts, FingerprintAuth.AuthCallback callback) {
        IllegalStateException error = new IllegalStateException("No fingerprint sensor");
        errorListener.onError(error);
        throw error;
    }

    public void cancel() {
    }

    public void resume() {
    }

    public interface ErrorListener {
        void onError(Throwable throwable);
    }
}
