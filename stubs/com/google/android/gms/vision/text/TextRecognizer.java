/*
 * Stand-in for Google Play services Mobile Vision (com.google.android.gms:play-services-vision),
 * which no registry here serves. Same API shapes; text recognition is done by Debian's tesseract.
 */
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Recognizes text by handing each frame, turned upright and written as a grayscale PGM image,
 * to `tesseract IMAGE stdout tsv`, then building blocks, lines and words from its rows.
 */
public final class TextRecognizer extends Detector<TextBlock> {
    private static final String TAG = "TextRecognizer";
    private static final String TESSERACT = "tesseract";

    private final File workDir;

    private TextRecognizer(Context context) {
        workDir = context.getCacheDir();
    }

    /** True when a tesseract program is on the PATH. */
    @Override
    public boolean isOperational() {
        // Only looks for tesseract on the PATH; the real recognizer reports whether its on-device
        // model is ready.
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String dir : path.split(File.pathSeparator)) {
            if (new File(dir, TESSERACT).canExecute()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        File image = null;
        try {
            image = File.createTempFile("frame", ".pgm", workDir);
            writeUprightPgm(frame, image);
            List<TextBlock> found = parseTsv(runTesseract(image));
            for (int i = 0; i < found.size(); i++) {
                blocks.append(i, found.get(i));
            }
        } catch (IOException e) {
            Log.e(TAG, "Text recognition failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (image != null) {
                image.delete();
            }
        }
        return blocks;
    }

    /** The luminance plane, turned clockwise by the frame rotation, as a binary PGM (P5). */
    private static void writeUprightPgm(Frame frame, File file) throws IOException {
        Frame.Metadata metadata = frame.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        int rotation = metadata.getRotation() & 3;
        ByteBuffer grayBuffer = frame.getGrayscaleImageData();
        byte[] gray = new byte[width * height];
        grayBuffer.get(gray);

        int outWidth = rotation % 2 == 0 ? width : height;
        int outHeight = rotation % 2 == 0 ? height : width;
        byte[] out = gray;
        if (rotation != Frame.ROTATION_0) {
            out = new byte[gray.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int nx;
                    int ny;
                    if (rotation == Frame.ROTATION_90) {
                        nx = height - 1 - y;
                        ny = x;
                    } else if (rotation == Frame.ROTATION_180) {
                        nx = width - 1 - x;
                        ny = height - 1 - y;
                    } else {
                        nx = y;
                        ny = width - 1 - x;
                    }
                    out[ny * outWidth + nx] = gray[y * width + x];
                }
            }
        }
        try (OutputStream stream = new FileOutputStream(file)) {
            stream.write(("P5\n" + outWidth + " " + outHeight + "\n255\n")
                    .getBytes(StandardCharsets.US_ASCII));
            stream.write(out);
        }
    }

    private static List<String> runTesseract(File image) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(TESSERACT, image.getAbsolutePath(), "stdout", "tsv");
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        // One thread per run: frames come one at a time and the machine may be shared.
        builder.environment().put("OMP_THREAD_LIMIT", "1");
        Process process = builder.start();
        List<String> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String row;
            while ((row = reader.readLine()) != null) {
                rows.add(row);
            }
        }
        int exit = process.waitFor();
        if (exit != 0) {
            throw new IOException("tesseract exited with " + exit);
        }
        return rows;
    }

    /**
     * Columns: level, page_num, block_num, par_num, line_num, word_num, left, top, width, height,
     * conf, text. Word rows (level 5) with text are grouped by block, then by paragraph and line.
     */
    private static List<TextBlock> parseTsv(List<String> rows) {
        Map<String, Map<String, List<Element>>> blocks = new LinkedHashMap<>();
        for (String row : rows) {
            String[] cells = row.split("\t", -1);
            if (cells.length < 12 || !"5".equals(cells[0])) {
                continue;
            }
            String word = cells[11].trim();
            if (word.isEmpty()) {
                continue;
            }
            int left = Integer.parseInt(cells[6]);
            int top = Integer.parseInt(cells[7]);
            Rect box = new Rect(left, top,
                    left + Integer.parseInt(cells[8]), top + Integer.parseInt(cells[9]));
            String blockKey = cells[1] + "/" + cells[2];
            String lineKey = cells[3] + "/" + cells[4];
            blocks.computeIfAbsent(blockKey, key -> new LinkedHashMap<>())
                    .computeIfAbsent(lineKey, key -> new ArrayList<>())
                    .add(new Element(word, box));
        }
        List<TextBlock> result = new ArrayList<>();
        for (Map<String, List<Element>> lines : blocks.values()) {
            List<Line> blockLines = new ArrayList<>();
            for (List<Element> elements : lines.values()) {
                blockLines.add(new Line(elements));
            }
            result.add(new TextBlock(blockLines));
        }
        return result;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public TextRecognizer build() {
            return new TextRecognizer(context);
        }
    }
}
