/*
 * Stand-in for Google Play services Mobile Vision (com.google.android.gms:play-services-vision),
 * which no registry here serves. Same API shapes; text recognition is done by Debian's tesseract.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/** An image for a detector: camera bytes (NV21, Y plane first) or a Bitmap, plus its metadata. */
public class Frame {
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final Metadata metadata = new Metadata();
    private ByteBuffer data;
    private Bitmap bitmap;

    private Frame() {
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** One byte of luminance per pixel, row by row, before any rotation. */
    public ByteBuffer getGrayscaleImageData() {
        int width = metadata.width;
        int height = metadata.height;
        byte[] gray = new byte[width * height];
        if (bitmap != null) {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                int r = (p >> 16) & 0xff;
                int g = (p >> 8) & 0xff;
                int b = p & 0xff;
                gray[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
            }
        } else {
            ByteBuffer source = data.duplicate();
            source.rewind();
            source.get(gray);
        }
        return ByteBuffer.wrap(gray);
    }

    public static class Metadata {
        private int width;
        private int height;
        private int id;
        private long timestampMillis;
        private int rotation;
        private int format = -1;

        public Metadata() {
        }

        public Metadata(Metadata other) {
            width = other.width;
            height = other.height;
            id = other.id;
            timestampMillis = other.timestampMillis;
            rotation = other.rotation;
            format = other.format;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getId() {
            return id;
        }

        public long getTimestampMillis() {
            return timestampMillis;
        }

        public int getRotation() {
            return rotation;
        }

        public int getFormat() {
            return format;
        }

        /** The metadata of the frame once turned upright: sides swapped for 90 and 270. */
        Metadata upright() {
            Metadata upright = new Metadata(this);
            if (rotation % 2 != 0) {
                upright.width = height;
                upright.height = width;
            }
            upright.rotation = ROTATION_0;
            return upright;
        }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        /** format: ImageFormat.NV16, NV21 or YV12, all of which start with the Y plane. */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (data == null || data.capacity() < width * height) {
                throw new IllegalArgumentException("Invalid image data size.");
            }
            frame.data = data;
            frame.bitmap = null;
            frame.metadata.width = width;
            frame.metadata.height = height;
            frame.metadata.format = format;
            return this;
        }

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            frame.data = null;
            frame.metadata.width = bitmap.getWidth();
            frame.metadata.height = bitmap.getHeight();
            frame.metadata.format = -1;
            return this;
        }

        public Builder setId(int id) {
            frame.metadata.id = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            frame.metadata.timestampMillis = timestampMillis;
            return this;
        }

        /** One of the ROTATION_ constants: how far the image must turn clockwise to be upright. */
        public Builder setRotation(int rotation) {
            frame.metadata.rotation = rotation;
            return this;
        }

        public Frame build() {
            if (frame.data == null && frame.bitmap == null) {
                throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
            }
            return frame;
        }
    }
}
