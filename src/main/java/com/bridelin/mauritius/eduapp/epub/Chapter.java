/*
 * Carries a chapter's manifest id, href and title between Android components as a Parcelable.
 * writeToParcel writes the three strings, and CREATOR reads them back in the same order into a
 * blank instance. Outside a parcel the fields are filled through the setters.
 */
package com.bridelin.mauritius.eduapp.epub;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One spine entry of a book: its manifest item id, its href relative to the OPF folder and its
 * title from the nav document.
 */
public class Chapter implements Parcelable {

    public static final Creator<Chapter> CREATOR = new Creator<Chapter>() {
        @Override
        public Chapter createFromParcel(Parcel in) {
            // The reads must follow writeToParcel's order of id, href, title. If either side
            // changes alone, the values land silently in the wrong fields.
            Chapter chapter = new Chapter();
            chapter.id = in.readString();
            chapter.href = in.readString();
            chapter.title = in.readString();
            return chapter;
        }

        @Override
        public Chapter[] newArray(int size) {
            return new Chapter[size];
        }
    };

    private String id;

    private String href;

    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract that createFromParcel depends on.
        dest.writeString(id);
        dest.writeString(href);
        dest.writeString(title);
    }
}
