package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.tortavio.ocr_lib.OcrCaptureActivity;

import java.util.Locale;

/**
 * Keeps OcrCaptureActivity.SEARCH_WORDS equal to the words typed in the search field, lower-cased,
 * as OcrGraphic compares them with the lower-cased recognized text.
 */
public final class SearchTextWatcher implements TextWatcher {
    private final OcrCaptureActivity activity;

    public SearchTextWatcher(OcrCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        OcrCaptureActivity.SEARCH_WORDS.clear();
        for (String word : s.toString().split(OcrCaptureActivity.PATTERN)) {
            if (!word.isEmpty()) {
                OcrCaptureActivity.SEARCH_WORDS.add(word.toLowerCase(Locale.getDefault()));
            }
        }
    }
}
