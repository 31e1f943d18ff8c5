// Stand-in for the fingerprint device's callback type (no sensor here).
package com.drakeet.purewriter;

public final class FingerprintAuth {

    public interface AuthCallback {
        void onSucceeded();

        void onError(int errorCode);

        void onHelp();

        void onFailed(boolean exceedMaxAttempts);
    }
}
