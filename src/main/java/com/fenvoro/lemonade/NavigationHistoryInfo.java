/*
 * Carries a page's back/forward list through a Parcel: the current index and the parallel URL and
 * title arrays are written and read back in one fixed order.
 */
package com.fenvoro.lemonade;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A page's back/forward list: the URL and title of each entry and the index of the current one
 * (-1 when the list is empty). Tabs parcel it so a restored tab can replay its history.
 */
public class NavigationHistoryInfo implements Parcelable {
    private static final String LOGTAG = NavigationHistoryInfo.class.getCanonicalName();

    /**
     * Index into mUrl and mTitle of the entry shown, as the engine reported it.
     */
    public final int mCurrentIndex;
    public final String[] mUrl;
    public final String[] mTitle;

    public NavigationHistoryInfo(int currentIndex, String[] urls, String[] titles) {
        mCurrentIndex = currentIndex;
        // The arrays are kept as passed; mUrl[i] and mTitle[i] describe the same entry.
        mUrl = urls;
        mTitle = titles;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads the same three items in this order.
        dest.writeInt(mCurrentIndex);
        dest.writeStringArray(mUrl);
        dest.writeStringArray(mTitle);
    }

    public static final Parcelable.Creator<NavigationHistoryInfo> CREATOR = new Parcelable.Creator<NavigationHistoryInfo>() {
        public NavigationHistoryInfo createFromParcel(Parcel in) {
            int currentIndex = in.readInt();
            // Read order must match writeToParcel: int, then URLs, then titles; swapping the two
            // array reads would swap URLs with titles.
            String[] urls = in.createStringArray();
            String[] titles = in.createStringArray();
            return new NavigationHistoryInfo(currentIndex, urls, titles);
        }

        public NavigationHistoryInfo[] newArray(int size) {
            return new NavigationHistoryInfo[size];
        }
    };
}
