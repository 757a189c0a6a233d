/*
 * Wraps FingerprintManager.authenticate. startListening stores the callback, creates a fresh
 * CancellationSignal and registers this object, which forwards success and failed events to the
 * AuthCallback. Errors and help messages are dropped, so the caller hears only onSuccess and
 * onFailure. cancelListening stops the scan, and startListening must be called again to resume.
 */
package com.cyneto.hide_photo_videos_lock;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Starts fingerprint authentication and forwards success and failure to a callback.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthHandler extends FingerprintManager.AuthenticationCallback {

    private CancellationSignal cancellationSignal;
    public AuthCallback callback;
    private boolean canceled;

    public FingerprintAuthHandler(Context context) {
    }

    public void startListening(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject, AuthCallback callback) {
        // The callback must be set before authenticate, because results can arrive any time after
        // that call.
        this.callback = callback;
        cancellationSignal = new CancellationSignal();
        canceled = false;
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationFailed() {
        // Fires for a finger that is read but not recognised; scanning continues, so this can fire
        // several times in one session.
        callback.onFailure();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence err) {
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence help) {
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        callback.onSuccess();
    }

    public void cancelListening() {
        // The signal is null after a previous cancel, so calling this twice does nothing.
        if (cancellationSignal != null) {
            canceled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public void resetCancellation() {
        cancellationSignal = new CancellationSignal();
        canceled = false;
    }

    public interface AuthCallback {
        void onSuccess();

        void onFailure();
    }
}
