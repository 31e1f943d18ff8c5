/*
 * Holds one article's title, content, format and timestamp, and passes it between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must handle the four fields
 * in the same order. CREATOR rebuilds instances through that constructor.
 */
package com.drakeet.purewriter.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.drakeet.purewriter.ArticleFormat;

public class FileArticle implements Parcelable {

  public String title;
  public String content;
  public ArticleFormat format;
  public long timestamp;


  public FileArticle() {
    this(ArticleFormat.PlainText);
  }


  /**
   * Starts with an empty title and empty content, stamped with the current time in milliseconds.
   */
  public FileArticle(final ArticleFormat format) {
    this("", "", format, System.currentTimeMillis());
  }


  public FileArticle(
      final String title,
      final String content,
      final ArticleFormat format,
      final long timestamp
  ) {
    this.title = title;
    this.content = content;
    this.format = format;
    this.timestamp = timestamp;
  }


  @Override public int describeContents() {
    return 0;
  }


  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.title);
    dest.writeString(this.content);
    // The format is written as its enum ordinal, so the Parcel constructor decodes it by position
    // in ArticleFormat.values(). Reordering the enum constants changes what an existing parcel
    // decodes to.
    dest.writeInt(this.format.ordinal());
    dest.writeLong(this.timestamp);
  }


  protected FileArticle(Parcel in) {
    this.title = in.readString();
    this.content = in.readString();
    int tmpFormat = in.readInt();
    this.format = ArticleFormat.values()[tmpFormat];
    this.timestamp = in.readLong();
  }


  public static final Parcelable.Creator<FileArticle> CREATOR =
      new Parcelable.Creator<FileArticle>() {

        @Override public FileArticle createFromParcel(Parcel source) {
          return new FileArticle(source);
        }


        @Override public FileArticle[] newArray(int size) {
          return new FileArticle[size];
        }
      };
}
