/*
 * Describes one page of the editor document: its type, its text with span data as a JSON string,
 * its images, two file paths, two background URIs, a background color and a gravity. All of it is
 * written to and read from a Parcel, so pages can be carried inside DocumentData. Reading and
 * writing go field by field in one fixed order, and the two URIs travel as strings.
 */
package com.tortavio.pdfcreator.ui.document_editor.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

public class PageData implements Parcelable {

    public int type;
    public String text;
    public String spansJson;
    public List<ImageData> imagesData;
    public String internalFilePath;
    public String originalFilePath;
    public Uri internalBackgroundUri;
    public Uri originalBackgroundFileUri;
    public int backgroundColor;
    public int gravity;

    public PageData(int type, String text, String spansJson, List<ImageData> imagesData, String internalFilePath, String originalFilePath, Uri internalBackgroundUri, Uri originalBackgroundFileUri, int backgroundColor, int gravity) {
        this.type = type;
        this.text = text;
        this.spansJson = spansJson;
        this.imagesData = imagesData;
        this.internalFilePath = internalFilePath;
        this.originalFilePath = originalFilePath;
        this.internalBackgroundUri = internalBackgroundUri;
        this.originalBackgroundFileUri = originalBackgroundFileUri;
        this.backgroundColor = backgroundColor;
        this.gravity = gravity;
    }

    /**
     * Must match writeToParcel field for field, and on both sides the images list sits between
     * spansJson and internalFilePath.
     */
    protected PageData(Parcel in) {
        type = in.readInt();
        text = in.readString();
        spansJson = in.readString();
        imagesData = in.createTypedArrayList(ImageData.CREATOR);
        internalFilePath = in.readString();
        originalFilePath = in.readString();
        String backgroundUri = in.readString();
        // An empty string marks a null URI, so a URI whose text is empty would also come back as
        // null.
        internalBackgroundUri = TextUtils.isEmpty(backgroundUri) ? null : Uri.parse(backgroundUri);
        String originalBackgroundFileUri = in.readString();
        this.originalBackgroundFileUri = TextUtils.isEmpty(originalBackgroundFileUri) ? null : Uri.parse(originalBackgroundFileUri);
        backgroundColor = in.readInt();
        gravity = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(text);
        dest.writeString(spansJson);
        dest.writeTypedList(imagesData);
        dest.writeString(internalFilePath);
        dest.writeString(originalFilePath);
        // Parcel strings can be null, but an absent URI is written as "" so that the reader's
        // TextUtils.isEmpty check turns it back into null. For example, a page with no background
        // writes "" and reads back with internalBackgroundUri == null.
        dest.writeString(internalBackgroundUri == null ? "" : internalBackgroundUri.toString());
        dest.writeString(originalBackgroundFileUri == null ? "" : originalBackgroundFileUri.toString());
        dest.writeInt(backgroundColor);
        dest.writeInt(gravity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PageData> CREATOR = new Creator<PageData>() {
        @Override
        public PageData createFromParcel(Parcel in) {
            return new PageData(in);
        }

        @Override
        public PageData[] newArray(int size) {
            return new PageData[size];
        }
    };
}
