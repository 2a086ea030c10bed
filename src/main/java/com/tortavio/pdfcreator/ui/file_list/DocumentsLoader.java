/*
 * Loads every document file from the app's private document folder in the background and parses
 * each into DocumentData. The loader caches its last result and delivers it again on restart. A
 * FileObserver on the folder marks the content as changed when a file is modified or deleted, and
 * onReset stops the observer and drops the cache.
 */
package com.tortavio.pdfcreator.ui.file_list;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.tortavio.pdfcreator.ui.document_editor.model.DocumentData;
import com.tortavio.pdfcreator.utils.FileUtils;
import com.tortavio.pdfcreator.utils.ParseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentsLoader extends AsyncTaskLoader<List<DocumentData>> {

  /**
   * Last delivered result, kept so that a restart can deliver it at once.
   */
  private List<DocumentData> data;
  private FileObserver fileObserver;

  public DocumentsLoader(Context context) {
    super(context);
  }

  @Override
  protected void onStartLoading() {
    // The cached list is delivered first, before any reload.
    if (data != null) {
      deliverResult(data);
    }
    if (fileObserver == null) {
      // Watches the document folder under the app's files directory; the observer is created once
      // and kept until onReset.
      String path = new File(getContext().getFilesDir(), FileUtils.DOCUMENT_FILES_FOLDER).getPath();
      fileObserver = new FileObserver(path) {
        @Override
        public void onEvent(int event, @Nullable String path) {
          // Only MODIFY and DELETE count as changes. CREATE alone does not trigger a reload.
          // Events arrive on the observer's thread; the loader is told on the main thread.
          if ((FileObserver.MODIFY == event) || (FileObserver.DELETE == event)) {
            new Handler(Looper.getMainLooper()).post(() -> onContentChanged());
          }
        }
      };
      fileObserver.startWatching();
    }

    // Reloads when a change was recorded since the last load or when nothing has been loaded yet.
    if (takeContentChanged() || data == null) {
      forceLoad();
    }
  }

  @Nullable
  @Override
  public List<DocumentData> loadInBackground() {
    // Files whose content is not valid JSON are skipped, so the result may have fewer entries than
    // the folder.
    List<File> files = FileUtils.getDocumentFiles(getContext());
    List<DocumentData> data = new ArrayList<>();
    for (File file : files) {
      String documentContent = FileUtils.readInternalFileContent(getContext(), file.getName());
      try {
        DocumentData document = ParseUtils.documentDataFromJson(new JSONObject(documentContent));
        data.add(document);
      } catch (JSONException e) {
        // ignore invalid files
      }
    }
    return data;
  }

  @Override
  public void deliverResult(@Nullable List<DocumentData> data) {
    // Caches every delivered result, including null, so onStartLoading can reuse it.
    this.data = data;
    super.deliverResult(data);
  }

  @Override
  protected void onReset() {
    // Stops watching and clears the cache, so the next start creates a new observer and loads
    // again.
    if (fileObserver != null) {
      fileObserver.stopWatching();
      fileObserver = null;
    }
    data = null;
  }
}
