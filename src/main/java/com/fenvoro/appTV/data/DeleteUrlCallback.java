/*
 * Handles the server's reply to a pushed-URL deletion. On success it drops the URL from the
 * client's pushed list, asks the server for a fresh list, and forwards the result. On failure it
 * forwards a prefixed error message, and a null callback is allowed in both paths.
 */
package com.fenvoro.appTV.data;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DeleteUrlCallback implements Callback<Boolean> {

    final JicamaClient client;
    final String url;
    final JicamaClient.OnResultCallback callback;

    public DeleteUrlCallback(JicamaClient client, String url, JicamaClient.OnResultCallback callback) {
        this.client = client;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void success(Boolean result, Response response) {

        // Removes the URL from a copy and then swaps the copy in, so the list object held before
        // is not modified; remove drops only the first equal entry.
        List<String> newPushedUrl = new ArrayList<String>(client.pushedUrls);
        newPushedUrl.remove(url);
        client.pushedUrls = newPushedUrl;

        // refresh the pushed list
        client.fetchUrls(false, new UrlListRefreshCallback(this));

        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        if (callback != null) {
            callback.onError("error deleting pushed URL: " + error.getMessage());
        }
    }

}
