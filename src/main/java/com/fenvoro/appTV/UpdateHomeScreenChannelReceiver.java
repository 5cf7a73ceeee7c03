/*
 * Runs on each broadcast. It finds or creates the app's preview channel and deletes every program
 * in it. Unless Internet Lock has a passcode, it then inserts one program for each non-blank
 * bookmark slot in the default shared preferences. findOrCreateChannel queries before it inserts,
 * so repeated broadcasts reuse one channel, and it asks for the channel to be made browsable only
 * when the channel is first created.
 */
package com.fenvoro.appTV;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenvoro.puffinTV.YouTube.R;

import unnamed.InternetLock;

/**
 * Publishes the app's channel on the Android TV home screen and fills it with the bookmarks, one
 * preview program each, opening the page in this app. While Internet Lock has a passcode the
 * channel is left empty, so the home screen shows nothing of what the lock guards. Loaded by
 * name from HomeScreenChannelUpdater, which calls it only from Android O on.
 */
@TargetApi(Build.VERSION_CODES.O)
public class UpdateHomeScreenChannelReceiver extends BroadcastReceiver {
    private static final String LOGTAG = UpdateHomeScreenChannelReceiver.class.getCanonicalName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Home-screen channels live in the TV provider, which only devices with live TV have.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_TV)) {
            return;
        }
        final long channelId = findOrCreateChannel(context);
        // -1 from findOrCreateChannel means there is no channel to fill, so nothing is deleted or
        // inserted.
        if (channelId < 0) {
            return;
        }
        // The programs are rebuilt each time, so removed bookmarks and a new lock state show at
        // once.
        context.getContentResolver().delete(
                TvContract.buildPreviewProgramsUriForChannel(channelId), null, null);
        // The check comes after the delete, so setting a passcode also empties a channel filled
        // earlier.
        if (InternetLock.hasPasscode()) {
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing count key reads as 0, and the loop then inserts nothing.
        final int count = prefs.getInt("PuffinTV_TmpBookmark_Count", 0);
        // Bookmark slots run from 1 to the count; a removed bookmark leaves its slot empty.
        for (int i = 1; i <= count; i++) {
            final String url = prefs.getString("PuffinTV_TmpBookmark_Url_" + i, "");
            if (url.isEmpty()) {
                continue;
            }
            final ContentValues values = new ContentValues();
            values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            values.put(TvContract.PreviewPrograms.COLUMN_TYPE, TvContract.PreviewPrograms.TYPE_CLIP);
            // A slot with no title key falls back to its URL as the title.
            values.put(TvContract.PreviewPrograms.COLUMN_TITLE,
                    prefs.getString("PuffinTV_TmpBookmark_Title_" + i, url));
            values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, url);
            // The URL is also the program's internal provider id.
            values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, url);
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI,
                    resourceUri(context, R.drawable.icon_star));
            // The intent is stored in its intent: URI string form, which is what the column holds.
            values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .setPackage(context.getPackageName())
                            .toUri(Intent.URI_INTENT_SCHEME));
            context.getContentResolver().insert(TvContract.PreviewPrograms.CONTENT_URI, values);
        }
    }

    /**
     * The TV provider lists only the calling app's channels, so the first one found is ours.
     * A new channel is asked to be shown on the home screen. Returns -1 if the provider refuses.
     */
    private static long findOrCreateChannel(final Context context) {
        final Cursor cursor = context.getContentResolver().query(TvContract.Channels.CONTENT_URI,
                new String[] {TvContract.Channels._ID}, null, null, null);
        if (cursor != null) {
            try {
                // An empty result makes moveToFirst false and falls through to creating the
                // channel; the finally closes the cursor on the return path too.
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        final ContentValues values = new ContentValues();
        // A preview channel, named with the app's label.
        values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
        values.put(TvContract.Channels.COLUMN_DISPLAY_NAME,
                context.getString(context.getApplicationInfo().labelRes));
        // The channel's app link opens the app's leanback launcher activity.
        values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                        .setPackage(context.getPackageName()).toUri(Intent.URI_INTENT_SCHEME));
        final Uri channelUri = context.getContentResolver().insert(TvContract.Channels.CONTENT_URI, values);
        if (channelUri == null) {
            Log.w(LOGTAG, "the TV provider refused the channel");
            return -1;
        }
        final long channelId = ContentUris.parseId(channelUri);
        // Asked only for a new channel, so later broadcasts that find the channel do not ask
        // again.
        TvContract.requestChannelBrowsable(context, channelId);
        return channelId;
    }

    private static String resourceUri(final Context context, final int resId) {
        return "android.resource://" + context.getPackageName() + "/" + resId;
    }
}
