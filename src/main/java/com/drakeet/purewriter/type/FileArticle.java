/*
 * Parcelable article holding a title, content, format and creation time, so it can be passed
 * between Android components. writeToParcel and the Parcel constructor must handle the fields in
 * the same order. The no-argument and format-only constructors create an empty plain-text or
 * given-format article stamped with the current time.
 */
package com.drakeet.purewriter.type;

import android.os.Parcel;
import android.os.Parcelable;

import com.drakeet.purewriter.ArticleFormat;

public class FileArticle implements Parcelable {

    public String title;
    public String content;
    public ArticleFormat format;
    public long createdTime;


    public FileArticle() {
        this(ArticleFormat.PlainText);
    }


    public FileArticle(ArticleFormat format) {
        this("", "", format, System.currentTimeMillis());
    }


    public FileArticle(String title, String content, ArticleFormat format, long createdTime) {
        this.title = title;
        this.content = content;
        this.format = format;
        this.createdTime = createdTime;
    }


    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.content);
        // Only the enum's ordinal is written, so reordering ArticleFormat constants would change
        // how a parcel is read back.
        dest.writeInt(this.format.ordinal());
        dest.writeLong(this.createdTime);
    }


    protected FileArticle(Parcel in) {
        this.title = in.readString();
        this.content = in.readString();
        int tmpFormat = in.readInt();
        // Turns the ordinal back into a constant by its position; for example 0 gives the first
        // declared format.
        this.format = ArticleFormat.values()[tmpFormat];
        this.createdTime = in.readLong();
    }


    public static final Parcelable.Creator<FileArticle> CREATOR = new Parcelable.Creator<FileArticle>() {
        @Override public FileArticle createFromParcel(Parcel source) {
            return new FileArticle(source);
        }


        @Override public FileArticle[] newArray(int size) {
            return new FileArticle[size];
        }
    };

}
