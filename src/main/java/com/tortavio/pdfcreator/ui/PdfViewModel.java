/*
 * Holds the document editor's working state in a ViewModel so that it outlives configuration
 * changes such as rotation. It keeps the page data, the displayed page index, the formatting
 * toggles and style indexes, the undo history lists, the caret and text, and paths for scanned
 * images and temporary files. The scan paths move through three stages: the camera target, the
 * scan and the crop. resetScanUris clears only the scan and crop stages.
 */
package com.tortavio.pdfcreator.ui;

import android.net.Uri;

import androidx.lifecycle.ViewModel;

import com.tortavio.pdfcreator.ui.document_editor.history.History;
import com.tortavio.pdfcreator.ui.document_editor.model.PageData;
import com.tortavio.pdfcreator.ui.document_editor.model.PageNumberData;

import java.util.ArrayList;
import java.util.List;

public class PdfViewModel extends ViewModel {

    public ArrayList<PageData> pagesDataList = new ArrayList<>();
    public ArrayList<String> tempFiles = new ArrayList<>();
    /**
     * Starts at 0, so a fresh model shows the first page.
     */
    public int displayedPage = 0;
    public boolean isPresenting = false;
    /**
     * The three style indexes all start at 0. The matching booleans below record whether each
     * style is switched on.
     */
    public int currentFontColorIndex = 0;
    public int currentBgColorIndex = 0;
    public int currentFontSizeIndex = 0;
    public boolean bold = false;
    public boolean italic = false;
    public boolean underlined = false;
    public boolean strikeThrough = false;
    public boolean fontColor = false;
    public boolean bgColor = false;
    public boolean fontSize = false;
    public PageNumberData pageNumberData = new PageNumberData();
    public String fileName;
    /**
     * Nothing here keeps the two history lists the same length.
     */
    public ArrayList<Integer> historyIdList = new ArrayList<>();
    public ArrayList<History> historyList = new ArrayList<>();
    public int caretPosition;
    public String text;
    public int saveCounter;
    public Uri uri;
    private String scanUriString = null;
    private String croppedUriString = null;
    /** The file the camera app writes to; it becomes the scan path once the capture succeeds. */
    public String cameraUriString = null;

    public void addTempFileToDelete(String uriString) {
        tempFiles.add(uriString);
    }

    public void clearTempFiles() {
        // This only empties the list. No file is deleted here.
        tempFiles.clear();
    }

    public String getCroppedUriString() {
        return croppedUriString;
    }

    public String getScanUriString() {
        return scanUriString;
    }

    public List<String> getTempFiles() {
        // Returns the live list rather than a copy, so callers that change it change this model's
        // list too.
        return tempFiles;
    }

    public void resetScanUris() {
        // cameraUriString is left as it is, so a camera target that has already been set survives
        // a reset.
        scanUriString = null;
        croppedUriString = null;
    }

    public void setCroppedUriString(String croppedUriString) {
        this.croppedUriString = croppedUriString;
    }

    public void setScanUriString(String scanUriString) {
        this.scanUriString = scanUriString;
    }
}
