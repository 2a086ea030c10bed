/*
 * Holds a document's page-number settings: an on/off flag, size, margin, color, position, a style
 * bit set and a font name. They can be written to and read from a Parcel, and copy() builds a
 * separate instance with the same values.
 */
package com.tortavio.pdfcreator.ui.document_editor.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.tortavio.pdfcreator.ui.document_editor.widget.PageWidget;

public class PageNumberData implements Parcelable {
    public int enabled;
    public int size;
    public int margin;
    public int color;
    public int position;
    public int style;
    public String font;

    /**
     * Defaults are off, size 20, margin 10, black, position 0, no style bits, and the name of the
     * default font from PageWidget.Font.
     */
    public PageNumberData() {
        this(0, 20, 10, Color.BLACK, 0, 0, PageWidget.Font.DEFAULT.name);
    }

    public PageNumberData(int enabled, int size, int margin, int color, int position, int style, String font) {
        this.enabled = enabled;
        this.size = size;
        this.margin = margin;
        this.color = color;
        this.position = position;
        this.style = style;
        this.font = font;
    }

    private PageNumberData(Parcel in) {
        enabled = in.readInt();
        size = in.readInt();
        margin = in.readInt();
        color = in.readInt();
        position = in.readInt();
        style = in.readInt();
        font = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(enabled);
        dest.writeInt(size);
        dest.writeInt(margin);
        dest.writeInt(color);
        dest.writeInt(position);
        dest.writeInt(style);
        dest.writeString(font);
    }

    public PageNumberData copy() {
        return new PageNumberData(enabled, size, margin, color, position, style, font);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the value 1 counts as on, so 0 and any other number read as off.
     */
    public boolean isEnabled() {
        return enabled == 1;
    }

    /**
     * style is a bit set where 1 is underline, 2 is italic and 4 is bold, so style 5 is underlined
     * bold and style 6 is italic bold, and each test masks one bit.
     */
    public boolean isUnderline() {
        return (style & 1) == 1;
    }

    public boolean isItalic() {
        return (style & 2) == 2;
    }

    public boolean isBold() {
        return (style & 4) == 4;
    }

    public static final Creator<PageNumberData> CREATOR = new Creator<PageNumberData>() {
        @Override
        public PageNumberData createFromParcel(Parcel in) {
            return new PageNumberData(in);
        }

        @Override
        public PageNumberData[] newArray(int size) {
            return new PageNumberData[size];
        }
    };
}
