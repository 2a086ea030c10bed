package com.tortavio.pdfcreator.ui.document_editor.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image placed on a page: its internal copy and original uri, its place (margins) and size in
 * px, its scale and its angle in degrees.
 */
public class ImageData implements Parcelable {

    public long id;
    public Uri internalFileUri;
    public Uri originalFileUri;
    public int x;
    public int y;
    public int width;
    public int height;
    public float scale;
    public int angle;

    public ImageData(long id, Uri internalFileUri, Uri originalFileUri, int x, int y, int width, int height, float scale, int angle) {
        this.id = id;
        this.internalFileUri = internalFileUri;
        this.originalFileUri = originalFileUri;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.angle = angle;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; both must change together.
     */
    protected ImageData(Parcel in) {
        id = in.readLong();
        internalFileUri = in.readParcelable(Uri.class.getClassLoader());
        originalFileUri = in.readParcelable(Uri.class.getClassLoader());
        x = in.readInt();
        y = in.readInt();
        width = in.readInt();
        height = in.readInt();
        scale = in.readFloat();
        angle = in.readInt();
    }

    /**
     * Adds the turn to the angle. The size is that of the turned bitmap, so a quarter turn swaps
     * width and height.
     */
    public void updateAngle(int angle) {
        // Java's % keeps the sign: 270 + 90 gives 0, and 0 - 90 gives -90. The angle stays within
        // -359 to 359.
        this.angle = (this.angle + angle) % 360;

        // The turn decides the swap, not the new total. A 300 x 200 image turned 90 becomes 200 x
        // 300; a 180 turn keeps its size.
        if (angle % 180 != 0) {
            int width = this.width;
            this.width = height;
            height = width;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeParcelable(internalFileUri, flags);
        dest.writeParcelable(originalFileUri, flags);
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeFloat(scale);
        dest.writeInt(angle);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    public static final Creator<ImageData> CREATOR = new Creator<ImageData>() {
        @Override
        public ImageData createFromParcel(Parcel in) {
            return new ImageData(in);
        }

        @Override
        public ImageData[] newArray(int size) {
            return new ImageData[size];
        }
    };
}
