package com.tortavio.ocr_lib;

import android.util.SparseArray;

import com.tortavio.ocr_lib.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;

/**
 * Puts one OcrGraphic on the overlay for each text block the recognizer found in the latest frame.
 */
public class OcrDetectorProcessor implements Detector.Processor<TextBlock> {

    private final GraphicOverlay<OcrGraphic> graphicOverlay;

    public OcrDetectorProcessor(GraphicOverlay<OcrGraphic> ocrGraphicOverlay) {
        graphicOverlay = ocrGraphicOverlay;
    }

    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        // Cleared first so the overlay shows only this frame's blocks; a frame with no blocks
        // leaves it empty.
        graphicOverlay.clear();
        SparseArray<TextBlock> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); ++i) {
            TextBlock item = items.valueAt(i);
            // Blocks without text are skipped, so every OcrGraphic on the overlay has a value the
            // capture listeners can append.
            if (item != null && item.getValue() != null) {
                graphicOverlay.add(new OcrGraphic(graphicOverlay, item));
            }
        }
    }

    @Override
    public void release() {
        graphicOverlay.clear();
    }
}
