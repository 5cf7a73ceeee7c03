/*
 * Receives the list refresh started by DeleteUrlCallback and ignores both outcomes, because
 * fetchUrls has already updated pushedUrls by then.
 */
package com.fenvoro.appTV.data;

import java.util.List;

class UrlListRefreshCallback implements JicamaClient.OnResultCallback<List<String>> {

    final DeleteUrlCallback outer;

    UrlListRefreshCallback(DeleteUrlCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(List<String> urls) {
    }

    @Override
    public void onError(String msg) {
    }
}
