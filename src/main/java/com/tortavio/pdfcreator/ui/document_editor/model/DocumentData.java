/*
 * Holds one editor document's name, timestamp, completion flag, type, page-number settings and
 * page list, and converts them to and from a Parcel so the whole document can be carried in a
 * Bundle or Intent.
 */
package com.tortavio.pdfcreator.ui.document_editor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DocumentData implements Parcelable {

    public String fileName;
    public long date;
    public boolean completed;
    public int documentType;
    public PageNumberData pageNumberData;

    public List<PageData> pageDataList;

    public DocumentData(String fileName, long date, boolean completed, int documentType, PageNumberData pageNumberData, List<PageData> pageDataList) {
        this.fileName = fileName;
        this.date = date;
        this.completed = completed;
        this.documentType = documentType;
        this.pageNumberData = pageNumberData;
        this.pageDataList = pageDataList;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so changing one side
     * without the other misreads every field after the change.
     */
    protected DocumentData(Parcel in) {
        fileName = in.readString();
        date = in.readLong();
        // Any byte other than 1 reads back as false, and writeToParcel only ever writes 0 or 1.
        completed = in.readByte() == 1;
        documentType = in.readInt();
        pageNumberData = PageNumberData.CREATOR.createFromParcel(in);
        pageDataList = in.createTypedArrayList(PageData.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeLong(date);
        dest.writeByte((byte) (completed ? 1 : 0));
        dest.writeInt(documentType);
        // pageNumberData is written inline with no null marker, so it must be non-null here, and
        // the reader calls PageNumberData's creator directly to match.
        pageNumberData.writeToParcel(dest, flags);
        dest.writeTypedList(pageDataList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DocumentData> CREATOR = new Creator<DocumentData>() {
        @Override
        public DocumentData createFromParcel(Parcel in) {
            return new DocumentData(in);
        }

        @Override
        public DocumentData[] newArray(int size) {
            return new DocumentData[size];
        }
    };

}
