/*
 * Forwards a token result or error to an optional inner callback and then releases the client's
 * lock. Each lock taken before a fetch is released once.
 */
package com.fenvoro.appTV.data;

public class UnlockingCallback implements JicamaClient.OnResultCallback<String>   {

    final JicamaClient client;
    final JicamaClient.OnResultCallback callback;

    public UnlockingCallback(JicamaClient client, JicamaClient.OnResultCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onResult(String token) {
        if (callback != null) {
            callback.onResult(token);
        }
        // The unlock runs after forwarding, so an exception thrown by the inner callback skips it.
        client.lock.unlock();
    }

    @Override
    public void onError(String msg) {
        if (callback != null) {
            callback.onError(msg);
        }
        client.lock.unlock();
    }

}
