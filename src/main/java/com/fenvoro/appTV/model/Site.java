/*
 * Holds one site's display data (category, title, description, image URLs and background colour)
 * as immutable fields, and lets Android pass it between components as a Parcelable. Callers fill
 * the public fields of the nested Builder and call build, which copies them into the private
 * constructor. Parcelling writes the fields in a fixed order, and the Parcel constructor reads
 * them back in that same order. Equality and hashing rest on the id alone.
 */
package com.fenvoro.appTV.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Site implements Parcelable {

    public final long id;
    public final String category;
    public final String title;
    public final String description;
    public final String siteUrl;
    public final String bgImageUrl;
    public final String bgColor;
    public final String cardImageUrl;

    /**
     * Reads in exactly the order writeToParcel writes: siteUrl comes last here though it is
     * declared fourth, so reordering only one of the two methods would put every later string into
     * the wrong field.
     */
    protected Site(Parcel in) {
        id = in.readLong();
        category = in.readString();
        title = in.readString();
        description = in.readString();
        bgImageUrl = in.readString();
        bgColor = in.readString();
        cardImageUrl = in.readString();
        siteUrl = in.readString();
    }

    private Site(final long id, final String category, final String title,
                    final String description, final String siteUrl, final String bgImageUrl,
                    final String bgColor, final String cardImageUrl) {
        this.id = id;
        this.category = category;
        this.title = title;
        this.description = description;
        this.siteUrl = siteUrl;
        this.bgImageUrl = bgImageUrl;
        this.bgColor = bgColor;
        this.cardImageUrl = cardImageUrl;
    }

    @Override
    public boolean equals(final Object o) {
        // Two sites with the same id are equal even if every other field differs; a null argument
        // fails instanceof and gives false.
        return o instanceof Site && this.id == ((Site) o).id;
    }

    @Override
    public int hashCode() {
        // From the id alone, as equals compares.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        // Nothing written holds file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order must match the Parcel constructor field for field.
        dest.writeLong(id);
        dest.writeString(category);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(bgImageUrl);
        dest.writeString(bgColor);
        dest.writeString(cardImageUrl);
        dest.writeString(siteUrl);
    }

    @Override
    public final String toString() {
        // Leaves out description; all other fields appear, with strings in single quotes.
        String string = "Site{"
                + "id=" + id;
        string += ", category='" + category + '\'';
        string += ", title='" + title + '\'';
        string += ", siteUrl='" + siteUrl + '\'';
        string += ", bgImageUrl='" + bgImageUrl + '\'';
        string += ", bgColor='" + bgColor + '\'';
        string += ", cardImageUrl='" + cardImageUrl + '\'';
        string += '}';

        return string;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances; newArray returns an array of
     * nulls for the framework to fill.
     */
    public static final Creator<Site> CREATOR = new Creator<Site>() {
        @Override
        public Site createFromParcel(Parcel in) {
            return new Site(in);
        }

        @Override
        public Site[] newArray(int size) {
            return new Site[size];
        }
    };

    /**
     * Its fields are public and mutable, and any left unset stay 0 or null; each build call makes
     * a new Site from the values at that moment, so one Builder can be reused.
     */
    public static final class Builder {
        public long id;
        public String category;
        public String title;
        public String description;
        public String siteUrl;
        public String bgImageUrl;
        public String bgColor;
        public String cardImageUrl;

        public final Site build() {
            // Arguments follow the private constructor's order, with siteUrl before bgImageUrl.
            return new Site(id, category, title, description, siteUrl, bgImageUrl,
                    bgColor, cardImageUrl);
        }
    }

}
