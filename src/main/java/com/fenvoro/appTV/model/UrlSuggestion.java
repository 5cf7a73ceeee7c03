/*
 * Holds a URL suggestion (id, keyword, url and suggestion type) as immutable fields and passes it
 * between Android components as a Parcelable. Callers fill a Builder and call build. The
 * suggestion type travels through the parcel as its int value and comes back through ofValue.
 * Equality and hashing use the id only.
 */
package com.fenvoro.appTV.model;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.SuggestionAdapter;

public final class UrlSuggestion implements Parcelable {

    public final long id;
    public final String keyword;
    public final String url;
    public final SuggestionAdapter.SuggestionType suggestType;

    protected UrlSuggestion(Parcel in) {
        // Reads in the same order writeToParcel writes: id, keyword, url, then the type's int.
        id = in.readLong();
        keyword = in.readString();
        url = in.readString();
        // The int written from suggestType.value is turned back into the enum by ofValue.
        suggestType = SuggestionAdapter.SuggestionType.ofValue(in.readInt());
    }

    private UrlSuggestion(final long id, final String keyword, final String url,
                    final SuggestionAdapter.SuggestionType suggestType) {
        this.id = id;
        this.keyword = keyword;
        this.url = url;
        this.suggestType = suggestType;
    }

    @Override
    public boolean equals(final Object o) {
        // Equal ids mean equal suggestions regardless of keyword, url or type.
        return o instanceof UrlSuggestion && this.id == ((UrlSuggestion) o).id;
    }

    @Override
    public int hashCode() {
        // From the id alone, as equals compares.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(id);
        dest.writeString(keyword);
        dest.writeString(url);
        // suggestType must be set before parcelling, since its value is read here; toString reads
        // it the same way.
        dest.writeInt(suggestType.value);
    }

    @Override
    public final String toString() {
        String string = "UrlSuggestion{"
                + "id=" + id;
        string += ", keyword='" + keyword + '\'';
        string += ", url='" + url + '\'';
        string += ", suggestType=" + suggestType.value;
        string += '}';

        return string;
    }

    public static final Creator<UrlSuggestion> CREATOR = new Creator<UrlSuggestion>() {
        @Override
        public UrlSuggestion createFromParcel(Parcel in) {
            return new UrlSuggestion(in);
        }

        @Override
        public UrlSuggestion[] newArray(int size) {
            return new UrlSuggestion[size];
        }
    };

    /**
     * Unset fields stay 0 or null, and each build makes a new instance from the current values.
     */
    public static final class Builder {
        public long id;
        public String keyword;
        public String url;
        public SuggestionAdapter.SuggestionType suggestType;

        public final UrlSuggestion build() {
            return new UrlSuggestion(id, keyword, url, suggestType);
        }
    }

}
