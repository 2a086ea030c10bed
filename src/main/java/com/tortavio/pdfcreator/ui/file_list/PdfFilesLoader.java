/*
 * Loads the PDF files from the app's folder on a background thread, newest first, and keeps the
 * last result for reuse. onStartLoading returns the cached list at once, starts a FileObserver on
 * the folder the first time, and starts a new load when there is no cache or a change was
 * recorded. Modify or delete events on the folder are sent to the main thread as onContentChanged.
 * deliverResult fills the cache, and onReset stops the observer and clears the cache.
 */
package com.tortavio.pdfcreator.ui.file_list;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.tortavio.pdfcreator.utils.FileUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class PdfFilesLoader extends AsyncTaskLoader<List<File>> {

    private List<File> data;
    private FileObserver fileObserver;

    public PdfFilesLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Returns the cached list right away, so a restarted screen shows files before any reload
        // finishes.
        if (data != null) {
            deliverResult(data);
        }

        if (fileObserver == null) {
            String path = FileUtils.getPdfFolderPath(getContext());

            fileObserver = new FileObserver(path) {
                @Override
                public void onEvent(int event, @Nullable String path) {
                    // Only these two events are checked, and each is compared with ==, so other
                    // event values trigger no reload.
                    if (FileObserver.MODIFY == event || FileObserver.DELETE == event) {
                        // Events arrive on the observer's thread, so onContentChanged is posted to
                        // the main thread. While started, it reloads immediately. Otherwise it sets
                        // a flag that takeContentChanged reads below.
                        new Handler(Looper.getMainLooper()).post(() -> onContentChanged());
                    }
                }
            };
            fileObserver.startWatching();
        }

        // takeContentChanged returns and clears the flag set by observer events that came while
        // stopped; with no cache yet, the first start always loads.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Nullable
    @Override
    public List<File> loadInBackground() {
        List<File> fileList = new LinkedList<>();

        String path = FileUtils.getPdfFolderPath(getContext());
        File[] fileArray = new File(path).listFiles();
        if (fileArray != null) {
            for (File file : fileArray) {
                String filePath  = file.getAbsolutePath();
                // Same test as in the list fragment: the text after the last dot is lowercased and
                // compared with FileUtils.PDF_FILE_EXTENSION.
                String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
                if (extension.toLowerCase().equals(FileUtils.PDF_FILE_EXTENSION)) {
                    fileList.add(file);
                }
            }
        }
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                try {
                    // Multiplying the ascending result by -1 reverses it, so the newest file comes
                    // first.
                    return Long.valueOf(file1.lastModified()).compareTo(file2.lastModified()) * -1;
                } catch (Exception ex) {
                    return -1;
                }
            }
        });
        return fileList;
    }

    @Override
    public void deliverResult(@Nullable List<File> data) {
        // Cached before passing on, so onStartLoading can deliver the same list again without a
        // reload.
        this.data = data;
        super.deliverResult(data);
    }

    @Override
    protected void onReset() {
        // This stops folder events once the loader is reset and drops the cached list. A later
        // start creates a new observer and loads afresh.
        if (fileObserver != null) {
            fileObserver.stopWatching();
            fileObserver = null;
        }
        data = null;
    }
}
