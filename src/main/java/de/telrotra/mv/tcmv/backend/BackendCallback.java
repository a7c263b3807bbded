/*
 * Callback receiving a backend result, an HTTP error status, or an exception.
 */
package de.telrotra.mv.tcmv.backend;

public interface BackendCallback<T> {
    void onResult(T o);

    void onError(int httpStatusCode);

    void onException(Throwable e);
}
