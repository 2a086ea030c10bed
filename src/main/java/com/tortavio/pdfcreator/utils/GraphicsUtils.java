package com.tortavio.pdfcreator.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers that convert between dp and px and load images from content URIs so that their
 * longer side fits within a size limit.
 */
public class GraphicsUtils {
    public static int dpToPx(Resources r, int dp) {
        // Scales by the horizontal physical dpi over the 160 dpi baseline. For example, xdpi 320
        // turns 10 dp into 20 px. The result is rounded to the nearest pixel.
        float px = dp * (r.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    public static int pxToDp(Resources r, int px) {
        // Inverse of dpToPx using the same xdpi/160 factor. Because both directions round, a round
        // trip can be off by one.
        float dp = px / (r.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(dp);
    }

    /**
     * Reads outWidth and outHeight, so the options must already hold bounds from an
     * inJustDecodeBounds decode. Returns 1 when the image already fits the request.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                // Example: 4000x3000 requested at 1000x750. The halves are 2000x1500; since 2000/1
                // > 1000 and 1500/1 > 750, the size becomes 2. Then 2000/2 is not greater than
                // 1000, so the loop stops at 2.
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Caps the longer side at maxSize while keeping the aspect ratio. Bounds come from one stream
     * and pixels from a second stream opened later.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri fileUri, int maxSize) throws Exception {
        InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        int maxImageSize = 1;

        if (options.outHeight > options.outWidth) {
            maxImageSize = options.outHeight;
        } else {
            maxImageSize = options.outWidth;
        }

        double reductionRatio = 1;

        if (maxImageSize > maxSize) {
            // For example, 4000x3000 with maxSize 1000 gives 0.25, so the target is 1000x750.
            reductionRatio = (double) maxSize / (double) maxImageSize;
        }

        if (null != inputStream) {
            inputStream.close();
        }

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, (int) (options.outWidth * reductionRatio), (int) (options.outHeight * reductionRatio));

        // The full size is kept from the bounds pass: after the sampled decode, outWidth and
        // outHeight hold the already sampled size.
        final int width = options.outWidth;
        final int height = options.outHeight;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // A fresh stream is needed because the bounds pass has already read the first one.
        inputStream = context.getContentResolver().openInputStream(fileUri);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        if (null != inputStream) {
            inputStream.close();
        }

        //Check if still large and resize
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * reductionRatio),
                (int) (height * reductionRatio), false);
        // createScaledBitmap can hand back the same instance when the size is unchanged. Recycling
        // it in that case would free the bitmap being returned.
        if (scaledBitmap != bitmap) {
            bitmap.recycle();
        }

        return scaledBitmap;
    }

    /**
     * Returns null when the bounds pass cannot read a size, which it reports as -1 for width or
     * height.
     */
    public static Bitmap getResizedBitmap(Context context, Uri fileUri, int maxSize) throws IOException {
        Bitmap resultBitmap = null;

        InputStream inputStream = context.getContentResolver().openInputStream(fileUri);

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        o.inDither = true;
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(inputStream, null, o);
        if (null != inputStream) {
            inputStream.close();
        }

        if (o.outWidth != -1 && o.outHeight != -1) {

            int maxImageSize = 1;

            if (o.outHeight > o.outWidth) {
                maxImageSize = o.outHeight;
            } else {
                maxImageSize = o.outWidth;
            }

            double reductionRatio = 1;

            if (maxImageSize > maxSize) {
                reductionRatio = (double) maxSize / (double) maxImageSize;
            }

            // Decode with inSampleSize
            BitmapFactory.Options option = new BitmapFactory.Options();
            // The sample ratio is the inverse of the reduction: 0.25 samples every 4th pixel.
            option.inSampleSize = getPowerOfTwoForSampleRatio(1 / reductionRatio);
            option.inDither = true;
            option.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional

            inputStream = context.getContentResolver().openInputStream(fileUri);
            Bitmap scaledBitmap = BitmapFactory.decodeStream(inputStream, null, option);
            if (null != inputStream) {
                inputStream.close();
            }

            int width = (int) (o.outWidth * reductionRatio);
            int height = (int) (o.outHeight * reductionRatio);
            scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, width, height, false);

            resultBitmap = scaledBitmap;
        }
        return resultBitmap;
    }

    /**
     * Returns the largest power of two not greater than the given ratio, or 1 if there is none.
     *
     * @param sampleRatio Sample ratio.
     */
    private static int getPowerOfTwoForSampleRatio(double sampleRatio) {
        // Floors the ratio and keeps its highest set bit, so 5.7 gives 5 and then 4. Values below
        // 1 floor to 0 and are mapped to 1.
        final int k = Integer.highestOneBit((int) Math.floor(sampleRatio));
        if (k == 0) return 1;
        else return k;
    }

    public static Bitmap rotateImage(Bitmap source, float angle) {
        if (angle == 0)
            return source;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The source is filtered while rotating, and the output size follows the rotated bounds.
        // At angle 0 the same instance is returned, so callers must not recycle the source as if
        // it were a copy.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
