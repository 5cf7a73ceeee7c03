/*
 * Completes a push-token request. On success it sets the client's token and timestamp, saves them
 * to default shared preferences with the endpoint and version 1, and passes the token on. On
 * failure it passes on a prefixed error message, and a null callback is allowed in both paths.
 */
package com.fenvoro.appTV.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenvoro.lemonade.LemonUtilities;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TokenCallback implements Callback<String> {

    final JicamaClient client;
    final JicamaClient.OnResultCallback callback;

    public TokenCallback(JicamaClient client, JicamaClient.OnResultCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    /**
     * Keeps the token in memory and persists it together with the endpoint, version 1 and
     * timestamp. isTokenValid() requires all of these to accept it later.
     */
    @Override
    public void success(String result, Response response) {
        client.token = result;

        // Milliseconds since the epoch, the same value that is saved under Jicama_Token_Timestamp.
        client.tokenTimestamp = System.currentTimeMillis();
        Context context = LemonUtilities.getApplicationContext();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putString("Jicama_Token", client.token);
        editor.putString("Jicama_TokenForApiBaseUrl", client.getEndpoint());
        editor.putInt("Jicama_TokenForApiVersion", 1);
        editor.putLong("Jicama_Token_Timestamp", client.tokenTimestamp);

        // commit writes synchronously, so the saved token is in place before the callback runs and
        // before any later isTokenValid reads the preferences.
        editor.commit();

        if (callback != null) {
            callback.onResult(client.token);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        if (callback != null) {
            callback.onError("error fetching token: " + error.getMessage());
        }
    }
}
