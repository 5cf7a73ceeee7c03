/*
 * Adapts the Retrofit site-list reply to an OnResultCallback. On success it forwards the
 * recommendedsites categories, and on failure a message prefixed "error fetching site list"; a
 * null callback makes both no-ops.
 */
package com.fenvoro.appTV.data;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SiteListCallback implements Callback<JicamaClient.SiteListData> {

    final JicamaClient client;
    final JicamaClient.OnResultCallback<List<JicamaClient.SiteListCategoryData>> callback;

    public SiteListCallback(JicamaClient client, JicamaClient.OnResultCallback<List<JicamaClient.SiteListCategoryData>> callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void success(JicamaClient.SiteListData data, Response response) {

        if (callback != null) {
            // Reads recommendedsites directly, so the reply body must be non-null.
            callback.onResult(data.recommendedsites);
        }
    }

    @Override
    public void failure(RetrofitError error) {

        if (callback != null) {
            callback.onError("error fetching site list: " + error.getMessage());
        }
    }
}
