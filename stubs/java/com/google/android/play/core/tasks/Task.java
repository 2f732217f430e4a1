/*
 * Stand-in for Play Core's tasks (not served here).
 */
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * A result that comes later: listeners hear it on the main thread, also those added after it came.
 */
public class Task<ResultT> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<OnSuccessListener<? super ResultT>> successListeners = new ArrayList<>();
    private final ArrayList<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private ResultT result;
    private Exception exception;

    public synchronized Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        successListeners.add(listener);
        if (complete) {
            deliver();
        }
        return this;
    }

    public synchronized Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        if (complete) {
            deliver();
        }
        return this;
    }

    /**
     * Play Core's Task has no public setResult or setException, and it offers isComplete,
     * getResult and addOnCompleteListener, which this stub lacks.
     */
    public synchronized void setResult(ResultT result) {
        this.result = result;
        complete = true;
        deliver();
    }

    public synchronized void setException(Exception exception) {
        this.exception = exception;
        complete = true;
        deliver();
    }

    private void deliver() {
        final ArrayList<OnSuccessListener<? super ResultT>> successes = new ArrayList<>(successListeners);
        final ArrayList<OnFailureListener> failures = new ArrayList<>(failureListeners);
        successListeners.clear();
        failureListeners.clear();
        mainHandler.post(() -> {
            if (exception == null) {
                for (OnSuccessListener<? super ResultT> listener : successes) {
                    listener.onSuccess(result);
                }
            } else {
                for (OnFailureListener listener : failures) {
                    listener.onFailure(exception);
                }
            }
        });
    }
}
