/*
 * Drives a multi-page document editor in which each page is a widget inside a ViewFlipper. Page
 * contents, page-number settings and editor state live in an activity-scoped PdfViewModel, so they
 * outlast the fragment being recreated. Pages come from onPageAdded or are rebuilt from stored
 * PageData by restorePages. onPageAdded and onPageRemoved keep the flipper position, the
 * pagesDataList index and the historyMap key in step. Bitmaps are decoded by LoadAsyncTask
 * subclasses registered in imageTasksMap, and picked images are copied locally on threads counted
 * by storeImageThreads, which decides when a saved document is marked completed. onFinishedEditing
 * swaps in presentation widgets that createPDF renders, and onResumedEditing rebuilds the editable
 * pages.
 */
package com.tortavio.pdfcreator.ui.document_editor;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.tortavio.pdfcreator.R;
import com.tortavio.ocr_lib.OcrCaptureActivity;
import com.tortavio.pdfcreator.ConsentMainActivity;
import com.tortavio.pdfcreator.ui.PdfViewModel;
import com.tortavio.pdfcreator.ui.document_editor.alignment.AlignmentDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.alignment.SdkForAlignmentDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.font.FontDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.font.SdkForFontsDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.history.History;
import com.tortavio.pdfcreator.ui.document_editor.model.DocumentData;
import com.tortavio.pdfcreator.ui.document_editor.model.ImageData;
import com.tortavio.pdfcreator.ui.document_editor.model.PageData;
import com.tortavio.pdfcreator.ui.document_editor.model.PageNumberData;
import com.tortavio.pdfcreator.ui.document_editor.padding.PaddingSizeDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.page_color.PageColorDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.page_color.SdkForPageColorDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.page_number.PageNumberDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.page_number.SdkForPageNumberDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.scan_picture.ScannerActivity;
import com.tortavio.pdfcreator.ui.document_editor.scan_picture.SdkForScanPictureDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.scan_text.SdkForScanDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.signature.SdkForSignatureDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.signature.SignatureDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.widget.PDFEditText;
import com.tortavio.pdfcreator.ui.document_editor.widget.PageWidget;
import com.tortavio.pdfcreator.ui.document_editor.widget.PresentTextPageWidget;
import com.tortavio.pdfcreator.ui.document_editor.widget.SafeSpannableStringBuilder;
import com.tortavio.pdfcreator.ui.document_editor.widget.TextEditPageWidget;
import com.tortavio.pdfcreator.ui.file_list.MainActivity;
import com.tortavio.pdfcreator.ui.tutorial.TutorialActivity;
import com.tortavio.pdfcreator.utils.FileUtils;
import com.tortavio.pdfcreator.utils.GraphicsUtils;
import com.tortavio.pdfcreator.utils.ParseUtils;
import com.tortavio.pdfcreator.utils.PlatformUtils;
import com.tortavio.pdfcreator.utils.SharedPrefUtils;
import com.tortavio.pdfcreator.utils.SpanUtils;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interface of each dialog it opens, so every dialog reports straight back
 * here. onAttach casts the host activity to both DocumentEditorActivity and CreatorListener, so
 * the host must be both or attaching throws ClassCastException.
 */
public class DocumentEditorFragment extends Fragment implements
        View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener,
        PageWidget.EditTextScrollListener,
        PaddingSizeDialogFragment.OnPaddingSizeSelectedListener,
        FontDialogFragment.OnFontListener,
        SdkForFontsDialogFragment.SdkForFontsListener,
        PageNumberDialogFragment.OnPageNumberListener,
        SdkForPageNumberDialogFragment.SdkForPageNumberListener,
        EndOfPageDialogFragment.EndOfPageListener,
        SignatureDialogFragment.OnSignatureListener,
        SdkForSignatureDialogFragment.SdkForSignatureListener,
        SdkForPageColorDialogFragment.SdkForPageColorListener,
        PageColorDialogFragment.OnPageColorListener,
        SdkForScanDialogFragment.SdkForScanListener,
        SdkForScanPictureDialogFragment.SdkForScanPictureListener,
        AlignmentDialogFragment.OnAlignmentSelectedListener,
        SdkForAlignmentDialogFragment.SdkForAlignmentListener {

    public static final String FRAGMENT_TAG = DocumentEditorFragment.class.getSimpleName();
    /**
     * Request codes for the system image picker. A result under 835 becomes the displayed page's
     * background through setBackgroundImage, and one under 834 becomes a floating image through
     * onImageSelected.
     */
    private static final int FILE_BROWSER_BACKGROUND_IMAGE_REQUEST_CODE = 835;
    private static final int FILE_BROWSER_ADD_IMAGE_REQUEST_CODE = 834;
    /**
     * Argument keys. The presence of KEY_DOCUMENT_DATA_FILE_NAME chooses the restore path in
     * onCreateView; otherwise KEY_FILE_NAME, KEY_URI and KEY_TEXT seed the view model. KEY_TYPE
     * decides whether new pages are image or text pages, and KEY_FROM_INTENT whether the uri came
     * from another app.
     */
    private static final String KEY_DOCUMENT_DATA_FILE_NAME = "documentDataFileName";
    private static final String KEY_TYPE = "keyType";
    private static final String KEY_FILE_NAME = "keyFileName";
    private static final String KEY_URI = "keyUri";
    private static final String KEY_FROM_INTENT = "keyFromIntent";
    private static final String KEY_TEXT = "keText";
    private static final String TAG = "DocumentEditorFragment";
    /**
     * Each request code selects a branch in onActivityResult. The two camera codes below are used
     * only with onRequestPermissionsResult, where each one re-runs its own scan flow.
     */
    private static final int REQUEST_CODE_FILE_NAME_FRAGMENT = 667;
    private static final int REQUEST_CODE_FROM_INTENT = 666;
    private static final int REQUEST_CODE_OCR = 668;
    private static final int REQUEST_CODE_SCAN_PICTURE = 669;
    private static final int REQUEST_CAMERA_PICTURE = 998;
    private static final int REQUEST_CAMERA = 999;
    private ViewFlipper viewFlipper;
    private Animation slideInLeft;
    private Animation slideInRight;
    private Animation slideOutLeft;
    private Animation slideOutRight;
    /**
     * Undo history for each page, keyed by flipper position. After recreation it is refilled from
     * the view model's parallel id and history lists. onPageRemoved shifts the later keys down by
     * one, so the keys stay 0..n-1.
     */
    private Map<Integer, History> historyMap;
    /**
     * The floating image currently being moved, scaled or rotated, or null when no image is in
     * edit mode. While it is set, onTouch passes only this view's touches on and ignores the rest.
     */
    private ImageView selectedImageView;
    /**
     * Pending decode tasks keyed by their id. An empty map means every background and image decode
     * has finished or been cancelled, and that gates the create-PDF button in removeImageTask.
     */
    private Map<String, LoadAsyncTask> imageTasksMap;
    private DocumentEditorActivity activity;
    private View previewActionBar;
    private MenuItem tutorialMenuItem;
    private MenuItem rotateLeftMenuItem;
    private MenuItem rotateRightMenuItem;
    private MenuItem doneImageMenuItem;
    private MenuItem removeImageMenuItem;
    private MenuItem addImageMenuItem;
    private MenuItem addPageMenuItem;
    private MenuItem removePageMenuItem;
    private MenuItem finishEditingMenuItem;
    private View createPdfButton;
    private CreatorListener listener;
    private Button navPrevButton;
    private Button navNextButton;
    /**
     * True while an image is in edit mode. onPrepareOptionsMenu then shows only the rotate, done
     * and remove items.
     */
    private boolean isEditingImage = false;
    /**
     * X of the last ACTION_DOWN. onTouch compares it with the x of the up event to tell a tap from
     * a swipe.
     */
    private float initialX;

    private PdfViewModel viewModel;
    private MenuItem fontMenuItem;
    private MenuItem richTextMenuItem;
    private MenuItem endOfPageItem;
    private MenuItem moreMenuItem;
    private MenuItem saveMenuItem;
    private MenuItem pageNumberMenuItem;
    private MenuItem pageColorMenuItem;
    private MenuItem scanMenuItem;
    private MenuItem scanPictureMenuItem;
    /**
     * Set by onScrolled. The next tap only clears it instead of toggling the presentation bars.
     */
    private boolean isScrolled;
    /**
     * Marks that the last ACTION_DOWN landed on a page's text field rather than the flipper. A
     * matching up event that follows directly is then passed over instead of being read as a tap
     * or swipe.
     */
    private boolean skipUp;

    private ActionMode actionMode;
    private ActionMode imageActionMode;
    private View progressBarLayout;
    private View pdfProgressBarLayout;
    /**
     * Number of image copies still running in storeImage. Zero means all copies are done and the
     * document may be marked completed.
     */
    private AtomicInteger storeImageThreads;
    /**
     * Five-slot palettes. The first four slots are fixed presets and the last holds the user's
     * custom value, persisted through SharedPrefUtils; the view model's current indexes pick from
     * them.
     */
    private int[] fontColors;
    private int[] bgColors;
    private int[] fontSizes;

    /**
     * Passes touches straight to the host activity's onTouchEvent, skipping this fragment's tap
     * and swipe handling. It is set on an image being placed or edited.
     */
    private View.OnTouchListener editTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return getActivity().onTouchEvent(event);
        }
    };

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Both casts target the same host. A host that is not a DocumentEditorActivity
        // implementing CreatorListener throws here.
        activity = (DocumentEditorActivity) context;
        listener = (CreatorListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels pending decodes so that none delivers a bitmap after detach. Each cancelled task
        // removes itself from imageTasksMap through onCancelled.
        cancelImageTasks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, not the fragment, so the page list, the caret and the rich-text
        // flags survive the fragment being recreated on rotation.
        viewModel = ViewModelProviders.of(activity).get(PdfViewModel.class);
        setHasOptionsMenu(true);
        // Fresh maps for a new fragment instance. The histories are repopulated in onCreateView
        // after recreation, or in restoreDocument after a reopen.
        historyMap = new HashMap<>();
        imageTasksMap = new HashMap<>();
        storeImageThreads = new AtomicInteger();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        ActionBar actionBar = activity.getSupportActionBar();

        // A stored document name means the pages are read from disk asynchronously by
        // restoreDocument. Otherwise the view model is seeded from the arguments of a new or
        // shared document.
        if(getArguments().containsKey(KEY_DOCUMENT_DATA_FILE_NAME)) {
            String documentDataFileName = getArguments().getString(KEY_DOCUMENT_DATA_FILE_NAME);
            restoreDocument(documentDataFileName);
        }
        else {
            viewModel.fileName = getArguments().getString(KEY_FILE_NAME);
            viewModel.uri = getArguments().getParcelable(KEY_URI);
            viewModel.text = getArguments().getString(KEY_TEXT);

            if(actionBar != null) {
                actionBar.show();
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }

        view = inflater.inflate(R.layout.fragment_pdf_creator, container, false);

        // After recreation the new historyMap is rebuilt by pairing the two lists saved in
        // onSaveInstanceState position by position: id i maps to history i.
        if(savedInstanceState != null) {
            historyMap = new HashMap<>();
            for(int i = 0; i < viewModel.historyIdList.size(); i++) {
                historyMap.put(viewModel.historyIdList.get(i), viewModel.historyList.get(i));
            }
        }

        // On the restore path the view model may still be empty here. restoreDocument's
        // onPostExecute calls initView again once the file has been read.
        initView(view, viewModel.displayedPage);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Puts back the caret saved in onPause. Any exception from the cast in getCurrentTextEdit
        // or from the call itself is swallowed, and the caret stays where it is.
        try {
            getCurrentTextEdit().setCaretPosition(viewModel.caretPosition);
        }
        catch(Exception e) {
        }
    }

    @Override
    public void onPause() {
        // The caret is stored only while editing. Presentation pages are rebuilt from stored text,
        // so there is no editing caret to keep.
        if(!viewModel.isPresenting && getCurrentTextEdit() != null) {
            viewModel.caretPosition = getCurrentTextEdit().getCaretPosition();
        }

        // Every page widget is paused, whichever mode is active.
        for(int i = 0; i < viewFlipper.getChildCount(); i++) {
            final PageWidget view = (PageWidget) viewFlipper.getChildAt(i);
            view.onPause();
        }

        // Autosaves on each pause while editing. In presentation mode nothing is saved here;
        // onFinishedEditing saved on the way in.
        if(!viewModel.isPresenting) {
            saveDocument();
        }

        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // After a configuration change each editable page is resumed so it can recompute its state
        // for the new size. Presentation pages are left alone.
        if(!viewModel.isPresenting) {
            for(int i = 0; i < viewFlipper.getChildCount(); i++) {
                final PageWidget view = (PageWidget) viewFlipper.getChildAt(i);
                view.onResume();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // isChangingConfigurations separates rotation from real teardown, so temporary scanner
        // files are deleted only when the activity is really going away.
        if(activity != null && !activity.isChangingConfigurations()) {
            deleteTempFiles();
        }
    }

    /**
     * Deletes each registered temporary file that still exists, skipping those already gone, then
     * empties the list in the view model so no file is tried twice.
     */
    private void deleteTempFiles() {
        final List<String> tempFiles = viewModel.getTempFiles();

        for(final String tempFile : tempFiles) {
            final File file = new File(tempFile);

            if(file.exists()) {
                file.delete();
            }
        }

        viewModel.clearTempFiles();
    }

    @Override
    public boolean onLongClick(View view) {
        String hint = null;

        // Only the three buttons below have a hint. Any other view returns false, so its normal
        // long-click handling goes ahead.
        if(view.getId() == R.id.createPdfButton) {
            hint = getString(R.string.create_pdf);
        }

        if(view.getId() == R.id.resumeEditingButton) {
            hint = getString(R.string.resume_editing);
        }

        if(view.getId() == R.id.tutorialButton) {
            hint = getString(R.string.tutorial);
        }

        if(hint != null) {
            int x = view.getLeft();
            int y = view.getTop() + view.getHeight();
            Toast toast = Toast.makeText(getActivity(), hint, Toast.LENGTH_SHORT);
            // Places the toast just below the button, shifted left by four button widths. For
            // example, a 48 px wide button at left 1000 with its bottom at 150 puts the toast at
            // offset (808, 150).
            toast.setGravity(Gravity.TOP | Gravity.START, x - (view.getWidth() * 4), y);
            toast.show();
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The image being edited hands every touch to the activity, which moves and scales it.
        // While an image is selected, touches on anything else are ignored.
        if(view == selectedImageView) {
            return getActivity().onTouchEvent(event);
        }

        if(selectedImageView != null) {
            return false;
        }

        switch (event.getAction()) {
            // The flipper claims the gesture by returning true so that it receives the up event. A
            // down on a page's text field is left to the field, and skipUp marks that field
            // gesture.
            case MotionEvent.ACTION_DOWN: {
                initialX = event.getX();
                if (view == viewFlipper) {
                    return true;
                } else {
                    skipUp = true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // An up that directly follows a down on a text field belongs to the field's own
                // tap, such as placing the caret, so it neither toggles bars nor turns pages.
                if (view != viewFlipper && skipUp) {
                    skipUp = false;
                    return false;
                }

                final float finalX = event.getX();

                // Horizontal travel under a tenth of the flipper width counts as a tap. With a
                // width of 1080 the threshold is 108 px, so a 100 px move is a tap and a 150 px
                // move is a swipe.
                if ((int) Math.abs(initialX - finalX) < viewFlipper.getWidth() / 10) {
                    /**
                     * It is not a swipe, so hide or show bars
                     */

                    if (isScrolled) {
                        // A tap that ends a page scroll only clears the flag, so scrolling a page
                        // does not also toggle the bars.
                        isScrolled = false;
                        return false;
                    }

                    barStateToggle();

                    return false;
                }

                /**
                 * Swipe left/right
                 */
                if (initialX > finalX) {
                    // Next screen
                    onNextClicked();
                } else {
                    // Previous screen
                    if(viewFlipper.getDisplayedChild() == 0) {
                        // Swiping right on the first page returns at once, which also skips the
                        // button and menu refresh below.
                        return false;
                    }
                    onPreviousClicked();
                }
                // The page may have changed, so the nav arrows and the page-dependent menu items
                // are refreshed.
                updateButtonsVisibility();
                getActivity().invalidateOptionsMenu();
                break;
            }
            default: {
                // A move or any other event after a down on a text field clears skipUp. The later
                // up is then measured as a tap or swipe, like one on the flipper; only a down
                // followed directly by an up is passed over.
                if (view != viewFlipper && skipUp) {
                    skipUp = false;
                }
                break;
            }
        }

        return false;
    }

    /**
     * Serialises each page's spans into PageData.spansJson by position, relying on flipper child i
     * matching pagesDataList entry i. With updateUi the page's editable is copied before parsing
     * and the copy is written back afterwards. That write is posted through runOnUiThread because
     * this method is also called from the worker thread in storeImage. A missing child is skipped,
     * and any exception, including a child that is not a TextEditPageWidget, affects only that
     * page.
     */
    public void updatePagesSpansJson(boolean updateUi) {
        for(int i = 0; i < viewModel.pagesDataList.size(); i++) {
            try {
                final TextEditPageWidget interactiveTextEdit = (TextEditPageWidget) viewFlipper.getChildAt(i);
                final Editable originalEditable;

                if(updateUi) {
                    if(interactiveTextEdit == null) {
                        originalEditable = Editable.Factory.getInstance().newEditable("");
                    }
                    else {
                        originalEditable = Editable.Factory.getInstance().newEditable(interactiveTextEdit.getEditable());
                    }
                }
                else {
                    originalEditable = null;
                }

                if(interactiveTextEdit != null) {
                    viewModel.pagesDataList.get(i).spansJson = SpanUtils.parseSpans(interactiveTextEdit.getEditable());

                    if(updateUi) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                interactiveTextEdit.setEditable(originalEditable);
                            }
                        });
                    }
                }
            }
            catch(Exception e) {
            }
        }
    }

    @Override
    public void onPaddingSizeSelected(int padding) {
        // Padding is a global preference, persisted and then applied to every page in the flipper.
        // Each child is cast to TextEditPageWidget, so this assumes editing mode.
        SharedPrefUtils.setPadding(getActivity(), padding);

        for(int i = 0; i < viewFlipper.getChildCount(); i++) {
            final TextEditPageWidget interactiveTextEdit = (TextEditPageWidget) viewFlipper.getChildAt(i);
            interactiveTextEdit.setPadding(padding);
        }
    }

    @Override
    public void onAlignmentSelected(int gravity) {
        final int currentPage = viewFlipper.getDisplayedChild();
        final PageData pageData = viewModel.pagesDataList.get(currentPage);

        // The code is stored in the page data, so the alignment is reapplied whenever the page is
        // rebuilt. The view gets the Gravity that getGravity maps it to.
        pageData.gravity = gravity;
        final PageWidget pageWidget = (PageWidget) viewFlipper.getCurrentView();
        pageWidget.getEditText().setGravity(getGravity(gravity));
    }

    /**
     * Maps the stored alignment code to a Gravity: 1 gives CENTER_HORIZONTAL, 2 gives END, and any
     * other value, 0 included, gives START. The same codes go to the alignment dialog and come
     * back from it.
     */
    private int getGravity(int gravity) {
        switch(gravity) {
            case 1: {
                return Gravity.CENTER_HORIZONTAL;
            }

            case 2: {
                return Gravity.END;
            }

        }

        return Gravity.START;
    }

    @Override
    public void onFontSelected(int position) {
        // -1 means no choice and falls back to the first font. Any other position must be a valid
        // Font ordinal, because it indexes Font.values() directly.
        if(position == -1) {
            position = 0;
        }

        SharedPrefUtils.setFont(getActivity(), position);

        // The font is global, so every page's font button changes. Only the displayed page then
        // updates the font at its caret.
        for(int i = 0; i < viewFlipper.getChildCount(); i++) {
            final TextEditPageWidget interactiveTextEdit = (TextEditPageWidget) viewFlipper.getChildAt(i);
            interactiveTextEdit.fontButton.setFont(PageWidget.Font.values()[position]);
        }

        final TextEditPageWidget interactiveTextEdit = (TextEditPageWidget) viewFlipper.getChildAt(viewFlipper.getDisplayedChild());
        interactiveTextEdit.updateFontCaretPosition();
    }

    public PageWidget.Font getFont() {
        // The persisted ordinal is used as is, so a stored value outside Font.values() throws
        // ArrayIndexOutOfBoundsException.
        final int position = SharedPrefUtils.getFont(getActivity());
        return PageWidget.Font.values()[position];
    }

    @Override
    public void onSdkSelected() {
        // Each Sdk* dialog reports back through one of these callbacks, and each callback opens
        // the matching selection dialog. For fonts the reward argument is null, which onFontsOk
        // ignores.
        onFontsOk(null);
    }

    @Override
    public void onSdkForPageNumberSelected() {
        openPageNumberSelection();
    }

    @Override
    public void onSdkForAlignmentSelected() {
        openAlignmentSelection();
    }

    @Override
    public void onSdkForPageColorSelected() {
        openPageColorSelection();
    }

    @Override
    public void onSdkForSignatureSelected() {
        openSignatureSelection();
    }

    @Override
    public void onSdkForScanSelected() {
        openScanSelection();
    }

    @Override
    public void onSdkForScanPictureSelected() {
        openScanPictureSelection();
    }

    @Override
    public void onPageColorSelected(int selectedColor) {
        final int currentPage = viewFlipper.getDisplayedChild();
        PageData pageData = viewModel.pagesDataList.get(currentPage);
        // The colour is stored in the page data, then painted on the text field and on its
        // grandparent RelativeLayout, so the whole page area changes and not only the text box.
        pageData.backgroundColor = selectedColor;
        final PageWidget pageWidget = (PageWidget) viewFlipper.getCurrentView();
        pageWidget.getEditText().setBackgroundColor(selectedColor);
        ((RelativeLayout) pageWidget.getEditText().getParent().getParent()).setBackgroundColor(selectedColor);
    }

    @Override
    public void onPageColorNotSelected(int selectedColor) {
        final int currentPage = viewFlipper.getDisplayedChild();
        PageData pageData = viewModel.pagesDataList.get(currentPage);
        // Records the colour without repainting. The page shows it the next time it is rebuilt,
        // for example by restorePages or onFinishedEditing.
        pageData.backgroundColor = selectedColor;
    }

    @Override
    public void onPageNumberSelected(PageNumberData pageNumberData) {
        // Page-number settings are document-wide. They are drawn only on presentation pages,
        // through setPageNumber in onFinishedEditing.
        viewModel.pageNumberData = pageNumberData;
    }

    @Override
    public void onPageNumberNotSelected(PageNumberData pageNumberData) {
        viewModel.pageNumberData = pageNumberData;
    }

    /**
     * Splits overflowing text: editables[0] stays on the current page and editables[1] is put in
     * front of the next page's text. On the last page a new page of the document type is added,
     * and an image document also opens the background picker; otherwise the next page is shown.
     * The next page's text is copied before being replaced, so moved text "xyz" in front of
     * existing "abc" gives "xyzabc". A null editables[1] keeps the existing text alone.
     */
    public void moveTextToNewPage(Editable[] editables) {
        final int pages = viewFlipper.getChildCount();
        final int currentPage = viewFlipper.getDisplayedChild();

        try {
            getCurrentTextEdit().setEditable(editables[0]);
        }
        catch(Exception e) {
        }

        // Here "last page" means the flipper's last child. The new page from onPageAdded is
        // displayed at once, so the getCurrentTextEdit calls below address it.
        if(currentPage == pages - 1) {
            // Last page
            if(getArguments().getInt(KEY_TYPE) == PageWidget.TYPE_IMAGE) {
                onPageAdded(PageWidget.TYPE_IMAGE);
                selectBackgroundImage();
            }
            else {
                onPageAdded(PageWidget.TYPE_TEXT);
            }
        }
        else {
            onNextClicked();
            updateButtonsVisibility();
        }

        // Insert the overflow to the start of the next page
        final Editable overflow = SafeSpannableStringBuilder.EditableFactory.getInstance().newEditable(getCurrentTextEdit().getEditable());

        try {
            if(editables[1] != null) {
                getCurrentTextEdit().setEditable(editables[1].append(overflow));
            }
            else {
                getCurrentTextEdit().setEditable(overflow);
            }
        }
        catch(Exception e) {
        }
    }

    @Override
    public void onEnableEndOfPage() {
        onEndOfPage(true);
    }

    @Override
    public void onDisableEndOfPage() {
        onEndOfPage(false);
    }

    @Override
    public void onSignatureSelected(Uri uri) {
        // A signature is handled like any picked image: it becomes a floating image on the
        // displayed page.
        onImageSelected(uri);
    }

    /**
     * Opens the contextual action bar with the secondary editing actions; it is reached from the
     * More item. Its branches mirror the matching options-menu items. onDestroyActionMode clears
     * the field, so a null actionMode means the bar is closed.
     */
    private void initActionMode() {
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.pdf_creator_actionmode, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int itemId = item.getItemId();

                if(itemId == R.id.action_finish_editing) {
                    // Entering presentation also closes the action mode. The field is nulled
                    // through onDestroyActionMode.
                    hideStatusAndActionBars();
                    onFinishedEditing();

                    if(actionMode != null) {
                        actionMode.finish();
                    }

                    return true;
                }

                if(itemId == R.id.action_add_image) {
                    // On the first add-image request a hint is shown once. Both OK and cancel
                    // clear the hint flag before opening the picker, so the dialog delays the
                    // picker only that one time.
                    if(SharedPrefUtils.isAddImageHint(getActivity())) {
                        // It is the first time that the user adds an image, so notify
                        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.add_image_title))
                                .setMessage(getString(R.string.add_image_message)).setIcon(R.drawable.ic_info_white_36dp)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        SharedPrefUtils.setAddImageHint(getActivity(), false);
                                        onImageAdded(FILE_BROWSER_ADD_IMAGE_REQUEST_CODE);
                                    }
                                }).create();

                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                SharedPrefUtils.setAddImageHint(getActivity(), false);
                                onImageAdded(FILE_BROWSER_ADD_IMAGE_REQUEST_CODE);
                            }
                        });

                        SharedPrefUtils.setNewFeatureMessage(getActivity(), false);
                        alertDialog.show();
                    }
                    else {
                        onImageAdded(FILE_BROWSER_ADD_IMAGE_REQUEST_CODE);
                    }

                    return true;
                }

                // Padding, alignment, font, page number and page colour each open their own
                // dialog, and that dialog answers through the listener methods above.
                if(itemId == R.id.action_padding) {
                    onPaddingSelected();
                    return true;
                }

                if(itemId == R.id.action_alignment) {
                    onAlignmentSelected();
                    return true;
                }

                if(itemId == R.id.action_font) {
                    onFontSelected();
                    return true;

                }

                if(itemId == R.id.action_page_number) {
                    onPageNumberSelected();
                    return true;
                }

                if(itemId == R.id.action_page_color) {
                    onPageColorSelected();
                    return true;
                }

                if(itemId == R.id.action_signature) {
                    saveDocument();
                    onSignatureSelected();
                    return true;
                }

                if(itemId == R.id.action_scan) {
                    doScan();
                    return true;
                }

                if(itemId == R.id.action_scan_picture) {
                    doScanPicture();
                    return true;
                }

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode = null;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false means the menu inflated in onCreateActionMode is not changed
                // before display.
                return false;
            }
        });
    }

    /**
     * Action bar for a selected image. Done releases the image and goes back to the general action
     * mode. Remove asks for confirmation, and the dialog's buttons switch the modes back.
     */
    private void initActionModeForImage() {
        imageActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.pdf_creator_actionmode_image, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int itemId = item.getItemId();

                if(itemId == R.id.action_rotate_left) {
                    // The true flag makes the rotation persistent: the angle is added to the
                    // image's ImageData, so reloads draw it rotated too.
                    onRotateImage(-90, true);
                    return true;
                }

                if(itemId == R.id.action_rotate_right) {
                    onRotateImage(90, true);
                    return true;
                }

                if(itemId == R.id.action_done_image) {
                    onImageDone();

                    if(imageActionMode != null) {
                        imageActionMode.finish();
                        initActionMode();
                    }

                    return true;
                }

                if(itemId == R.id.action_remove_image) {
                    onImageRemoved();
                    return true;
                }

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                imageActionMode = null;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });
    }

    /**
     * Reopens a stored document. Only the data file name and page type are passed, so onCreateView
     * takes the restore path and the pages come from the file.
     */
    public static DocumentEditorFragment newInstanceDocumentDataFile(String fileName, int type) {
        DocumentEditorFragment instance = new DocumentEditorFragment();
        Bundle args = new Bundle();
        args.putString(KEY_DOCUMENT_DATA_FILE_NAME, fileName);
        args.putInt(KEY_TYPE, type);
        instance.setArguments(args);
        return instance;
    }

    /**
     * New empty image document. KEY_FROM_INTENT false with no stored file makes onActivityCreated
     * open the background picker for the first page.
     */
    public static DocumentEditorFragment newInstanceImageDocument(String fileName) {
        DocumentEditorFragment instance = new DocumentEditorFragment();
        Bundle args = new Bundle();
        args.putString(KEY_FILE_NAME, fileName);
        args.putBoolean(KEY_FROM_INTENT, false);
        args.putInt(KEY_TYPE, PageWidget.TYPE_IMAGE);
        instance.setArguments(args);
        return instance;
    }

    /**
     * New empty text document. There is no uri or text, so the first page starts blank.
     */
    public static DocumentEditorFragment newInstanceTextDocument(String fileName) {
        DocumentEditorFragment instance = new DocumentEditorFragment();
        Bundle args = new Bundle();
        args.putString(KEY_FILE_NAME, fileName);
        args.putBoolean(KEY_FROM_INTENT, false);
        args.putInt(KEY_TYPE, PageWidget.TYPE_TEXT);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Document started from a picture shared by another app. For image documents the uri becomes
     * the first page's background; otherwise it is added as a floating image.
     */
    public static DocumentEditorFragment newInstanceImageUri(Uri uri, int type, String fileName) {
        DocumentEditorFragment instance = new DocumentEditorFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_URI, uri);
        args.putInt(KEY_TYPE, type);
        args.putString(KEY_FILE_NAME, fileName);
        args.putBoolean(KEY_FROM_INTENT, true);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Document started from text shared by another app. The text fills the first page in
     * onActivityCreated.
     */
    public static DocumentEditorFragment newInstanceText(String text, String fileName) {
        DocumentEditorFragment instance = new DocumentEditorFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TEXT, text);
        args.putString(KEY_FILE_NAME, fileName);
        args.putBoolean(KEY_FROM_INTENT, true);
        args.putInt(KEY_TYPE, PageWidget.TYPE_TEXT);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Handles a picture shared while the editor is open. The uri is parked in the view model, and
     * a non-cancellable dialog asks where it should go; the answer comes back through
     * onActivityResult under REQUEST_CODE_FROM_INTENT.
     */
    public void addImageFromIntent(Uri uri) {
        viewModel.uri = uri;
        final DialogFragment fragment = ResourceFromIntentDialogFragment.getInstance(ResourceFromIntentDialogFragment.VALUE_IMAGE);
        fragment.setCancelable(false);
        fragment.setTargetFragment(this, REQUEST_CODE_FROM_INTENT);
        fragment.show(activity.getSupportFragmentManager(), ResourceFromIntentDialogFragment.FRAGMENT_TAG);
    }

    /**
     * Same flow for shared text. The parked text is appended to the current page or to a new one
     * once the user answers.
     */
    public void addTextFromIntent(String textExtra) {
        viewModel.text = textExtra;
        final DialogFragment fragment = ResourceFromIntentDialogFragment.getInstance(ResourceFromIntentDialogFragment.VALUE_TEXT);
        fragment.setCancelable(false);
        fragment.setTargetFragment(this, REQUEST_CODE_FROM_INTENT);
        fragment.show(activity.getSupportFragmentManager(), ResourceFromIntentDialogFragment.FRAGMENT_TAG);
    }

    /**
     * Binds the views, builds the palettes, then rebuilds either presentation or editable pages
     * from the view model and shows displayedPage. On the restore path it runs twice, the second
     * time from restoreDocument once the file has been read.
     */
    private void initView(View view, int displayedPage) {
        progressBarLayout = view.findViewById(R.id.imageProgressBarLayout);
        hideImageProgressBar();
        pdfProgressBarLayout = view.findViewById(R.id.pdfProgressBarLayout);
        hidePdfProgressBar();
        // The four slide animations are paired by direction in onPreviousClicked and
        // onNextClicked.
        slideInLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_left);
        slideInRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_right);
        slideOutLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_left);
        slideOutRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_right);
        viewFlipper = view.findViewById(R.id.viewFlipper);
        viewFlipper.setOnTouchListener(this);

        fontColors = new int[] {
                getResources().getColor(R.color.rich_text_font_red),
                getResources().getColor(R.color.rich_text_font_blue),
                getResources().getColor(R.color.rich_text_font_green),
                getResources().getColor(R.color.rich_text_font_orange),
                SharedPrefUtils.getSelectedFontColor(getActivity())
        };

        bgColors = new int[] {
                getResources().getColor(R.color.rich_text_bg_yellow),
                getResources().getColor(R.color.rich_text_bg_blue),
                getResources().getColor(R.color.rich_text_bg_green),
                getResources().getColor(R.color.rich_text_bg_orange),
                SharedPrefUtils.getSelectedBgColor(getActivity())
        };

        // Font-size presets 30, 50, 70 and 90, with the custom size in slot 4. Index 4 therefore
        // picks whatever setCurrentCustomFontSize stored last.
        fontSizes = new int[] {
                30,
                50,
                70,
                90,
                SharedPrefUtils.getSelectedFontSize(getActivity())
        };

        previewActionBar = view.findViewById(R.id.previewActionBar);
        createPdfButton = view.findViewById(R.id.createPdfButton);
        createPdfButton.setOnClickListener(this);
        createPdfButton.setOnLongClickListener(this);
        View resumeEditingButton = view.findViewById(R.id.resumeEditingButton);
        resumeEditingButton.setOnClickListener(this);
        resumeEditingButton.setOnLongClickListener(this);
        View tutorialButton = view.findViewById(R.id.tutorialButton);
        tutorialButton.setOnClickListener(this);
        tutorialButton.setOnLongClickListener(this);
        // The create-PDF button starts hidden. removeImageTask or onFinishedEditing shows it once
        // presentation pages have loaded.
        createPdfButton.setVisibility(View.GONE);
        showStatusBar();

        // Presentation mode is kept in the view model. After recreation the presentation pages are
        // rebuilt directly instead of the editable ones.
        if(viewModel.isPresenting) {
            hideStatusAndActionBars();
            onFinishedEditing();
        }
        else {
            restorePages();
        }

        // Shows the page that was displayed before recreation. Both branches above set the
        // displayed child themselves, and this overrides it.
        viewFlipper.setDisplayedChild(displayedPage);

        navPrevButton = view.findViewById(R.id.navPrevButton);
        navPrevButton.setOnClickListener(this);
        navNextButton = view.findViewById(R.id.navNextButton);
        navNextButton.setOnClickListener(this);
        updateButtonsVisibility();
    }

    /**
     * Works only in presentation mode. A preview bar at y of 0 or more is on screen, so it slides
     * up out of view and the nav arrows slide off the sides. Otherwise all three slide back. In
     * editing mode nothing happens.
     */
    private void barStateToggle() {
        if (viewModel.isPresenting && previewActionBar != null) {
            if(previewActionBar.getY() >= 0) {
                hideViewTop(previewActionBar);
                if(navPrevButton != null) {
                    hideViewLeft(navPrevButton);
                }
                if(navNextButton != null) {
                    hideViewRight(navNextButton);
                }
            }
            else {
                showViewTop(previewActionBar);
                if(navPrevButton != null) {
                    showViewLeft(navPrevButton);
                }
                if(navNextButton != null) {
                    showViewRight(navNextButton);
                }
            }
        }
    }

    /**
     * Shows the bars and returns true, or does nothing and false if the bars are already visible.
     * @return whether already in full screen mode or not
     */
    public boolean showBarIfHidden() {
        // Outside presentation mode barStateToggle does nothing and the result is false. In
        // presentation mode the result is true only when the bar was off screen and has just been
        // brought back.
        final boolean isHidden;

        if (viewModel.isPresenting && previewActionBar != null) {
            if(previewActionBar.getY() >= 0) {
                isHidden = false;
            }
            else {
                isHidden = true;
            }
        }
        else {
            isHidden = true;
        }

        if(isHidden) {
            barStateToggle();
        }

        return viewModel.isPresenting && isHidden;
    }

    /**
     * Animates y from 0 to minus the view height, leaving the view fully above its parent.
     * barStateToggle reads the resulting y to tell the state.
     */
    private void hideViewTop(final View view) {
        final ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(view, "y", 0, -view.getHeight());
        hideAnimator.setDuration(getResources().getInteger(R.integer.present_anim_duration));
        hideAnimator.start();
    }

    private void showViewTop(final View view) {
        final ObjectAnimator showAnimator = ObjectAnimator.ofFloat(view, "y", -view.getHeight(), 0);
        showAnimator.setDuration(getResources().getInteger(R.integer.present_anim_duration));
        showAnimator.start();
    }

    /**
     * Slides the view from x 0 to minus its width, off the left edge. showViewLeft reverses it.
     */
    private void hideViewLeft(final View view) {
        final ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(view, "x", 0, -view.getWidth());
        hideAnimator.setDuration(getResources().getInteger(R.integer.present_anim_duration));
        hideAnimator.start();
    }

    private void showViewLeft(final View view) {
        final ObjectAnimator showAnimator = ObjectAnimator.ofFloat(view, "x", -view.getWidth(), 0);
        showAnimator.setDuration(getResources().getInteger(R.integer.present_anim_duration));
        showAnimator.start();
    }

    /**
     * Slides from flush right to just past the right edge, using the fragment view's width. With a
     * screen of 1080 and a 120 px button, x goes from 960 to 1080.
     */
    private void hideViewRight(final View view) {
        final int screenWidth = getView().getWidth();
        final ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(view, "x", screenWidth - view.getWidth(), screenWidth);
        hideAnimator.setDuration(getResources().getInteger(R.integer.present_anim_duration));
        hideAnimator.start();
    }

    private void showViewRight(final View view) {
        final int screenWidth = getView().getWidth();
        final ObjectAnimator showAnimator = ObjectAnimator.ofFloat(view, "x", screenWidth, screenWidth - view.getWidth());
        showAnimator.setDuration(getResources().getInteger(R.integer.present_anim_duration));
        showAnimator.start();
    }

    /**
     * Editing layout: the preview bar is gone, the window leaves full screen and the action bar
     * returns. hideStatusAndActionBars is the exact inverse.
     */
    private void showStatusBar(){
        previewActionBar.setVisibility(View.GONE);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if(actionBar != null) {
            actionBar.show();
        }
    }

    private void hideStatusAndActionBars(){
        previewActionBar.setVisibility(View.VISIBLE);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if(actionBar != null) {
            actionBar.hide();
        }
    }

    private void hideImageProgressBar() {
        progressBarLayout.setVisibility(View.GONE);
    }

    private void showImageProgressBar() {
        progressBarLayout.setVisibility(View.VISIBLE);
    }

    private void hidePdfProgressBar() {
        pdfProgressBarLayout.setVisibility(View.GONE);
    }

    private void showPdfProgressBar() {
        pdfProgressBarLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An empty flipper means no page was restored, so a first page of the argument type is
        // created and then filled from a parked uri or parked text.
        if(viewFlipper.getChildCount() == 0) {
            int pageType = getArguments().getInt(KEY_TYPE);
            onPageAdded(pageType);

            // The parked uri is cleared after use, so nothing that reads viewModel.uri later
            // applies it a second time.
            if(viewModel.uri != null) {
                // Documents of TYPE_IMAGE from another app set the uri as the page background;
                // everything else adds it as an image.
                if(pageType == PageWidget.TYPE_IMAGE && getArguments().getBoolean(KEY_FROM_INTENT)) {
                    setBackgroundImage(getArguments().getParcelable(KEY_URI));
                }
                else {
                    onImageSelected(viewModel.uri);
                }

                viewModel.uri = null;
            }
            else if(viewModel.text != null) {
                // Shared text replaces the new first page's text. The cast assumes the page's
                // field is a PDFEditText.
                PDFEditText editText = (PDFEditText)(((TextEditPageWidget) viewFlipper.getCurrentView()).getEditText());
                editText.setText(viewModel.text);
                viewModel.text = null;
            }
        }

        // Only on first creation. Image documents take the shared uri as their background, or open
        // the picker when the document is brand new rather than reopened.
        if(savedInstanceState == null) {
            if (getArguments().getInt(KEY_TYPE) == PageWidget.TYPE_IMAGE) {
                if (getArguments().getBoolean(KEY_FROM_INTENT)) {
                    setBackgroundImage(getArguments().getParcelable(KEY_URI));
                } else if (!getArguments().containsKey(KEY_DOCUMENT_DATA_FILE_NAME)){
                    selectBackgroundImage();
                }
            }
        }

        // The end-of-page dialog appears a single time: the flag is cleared before the dialog is
        // shown.
        if(SharedPrefUtils.isEndOfPageDialog(getActivity())) {
            SharedPrefUtils.setEndOfPageDialog(getActivity(), false);
            EndOfPageDialogFragment.getInstance(this).show(getActivity().getSupportFragmentManager(), EndOfPageDialogFragment.FRAGMENT_TAG);
        }
    }

    /**
     * Locks text editing on the displayed page. The picker opens only if the page has no
     * background uri yet, so calling this again for a page that has one does not ask again.
     */
    private void selectBackgroundImage() {
        if(viewFlipper.getCurrentView() instanceof TextEditPageWidget) {
            TextEditPageWidget currentPage = (TextEditPageWidget) viewFlipper.getCurrentView();
            currentPage.disableTextEdit();

            if(viewModel.pagesDataList.get(viewFlipper.getDisplayedChild()).originalBackgroundFileUri == null) {
                onImageAdded(FILE_BROWSER_BACKGROUND_IMAGE_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The background picker's result is used whatever the result code, as long as data
            // came back.
            case FILE_BROWSER_BACKGROUND_IMAGE_REQUEST_CODE: {
                if (data != null) {
                    setBackgroundImage(data.getData());
                }
                break;
            }

            case FILE_BROWSER_ADD_IMAGE_REQUEST_CODE: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    onImageSelected(data.getData());
                }
                break;
            }

            // Answer from the where-to-put-it dialog. Presentation mode is left first while
            // keeping the same page, so the resource lands in an editable page. Any image in edit
            // mode is then released.
            case REQUEST_CODE_FROM_INTENT: {
                if(resultCode == Activity.RESULT_OK) {
                    String resourceType = data.getExtras().getString(ResourceFromIntentDialogFragment.KEY_RESOURCE_TYPE);
                    String action = data.getExtras().getString(ResourceFromIntentDialogFragment.KEY_ACTION);
                    final int currentPage = viewFlipper.getDisplayedChild();

                    if(viewModel.isPresenting) {
                        showStatusBar();
                        onResumedEditing();
                        viewFlipper.setDisplayedChild(currentPage);
                    }

                    disableImageViewEdit();

                    switch(resourceType) {
                        case ResourceFromIntentDialogFragment.VALUE_IMAGE: {
                            switch(action) {
                                case ResourceFromIntentDialogFragment.VALUE_CURRENT_PAGE: {
                                    onImageSelected(viewModel.uri);
                                    viewModel.uri = null;
                                    break;
                                }

                                // A new page follows the document type: image documents take the
                                // picture as the page background, and text documents take it as a
                                // floating image on a new text page.
                                case ResourceFromIntentDialogFragment.VALUE_NEW_PAGE: {
                                    if (getArguments().getInt(KEY_TYPE) == PageWidget.TYPE_IMAGE) {
                                        addNewPageWithBackgroundImage();
                                    } else {
                                        addNewPageWithImage();
                                    }
                                    break;
                                }
                            }
                            break;
                        }

                        case ResourceFromIntentDialogFragment.VALUE_TEXT: {
                            // An unknown action leaves the parked text untouched. The current-page
                            // action appends to the displayed page, and the new-page action
                            // appends to a freshly added text page.
                            if(!action.equals(ResourceFromIntentDialogFragment.VALUE_CURRENT_PAGE) && !action.equals(ResourceFromIntentDialogFragment.VALUE_NEW_PAGE)) {
                                break;
                            }

                            switch(action) {
                                case ResourceFromIntentDialogFragment.VALUE_CURRENT_PAGE: {
                                    break;
                                }

                                case ResourceFromIntentDialogFragment.VALUE_NEW_PAGE: {
                                    onPageAdded(PageWidget.TYPE_TEXT);
                                    break;
                                }
                            }

                            PDFEditText editText = (PDFEditText)(((TextEditPageWidget) viewFlipper.getCurrentView()).getEditText());

                            if(viewModel.text != null) {
                                editText.append(viewModel.text);
                            }

                            // The parked text is cleared even when it was null, so a later share
                            // cannot append stale text.
                            viewModel.text = null;
                            break;
                        }
                    }
                }
                break;
            }

            case REQUEST_CODE_FILE_NAME_FRAGMENT: {
                // The file-name result replaces the document name. An empty name shows an error
                // and nothing is written; otherwise the PDF is created after a 500 ms delay on the
                // main thread.
                viewModel.fileName = data.getStringExtra(KEY_FILE_NAME);

                if(TextUtils.isEmpty(viewModel.fileName)) {
                    Toast.makeText(activity, R.string.file_name_error, Toast.LENGTH_SHORT).show();
                    break;
                }

                ActionBar actionBar = activity.getSupportActionBar();

                if(actionBar != null) {
                    actionBar.setDisplayShowTitleEnabled(false);
                }

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createPDF();
                    }
                }, 500);
                break;
            }

            case REQUEST_CODE_OCR:
                // Recognised text goes onto a newly added text page. A null result or null text
                // adds nothing.
                if (data != null) {
                    String text = data.getStringExtra(OcrCaptureActivity.KEY_TEXT);

                    if(text != null) {
                        onPageAdded(PageWidget.TYPE_TEXT);
                        PDFEditText editText = (PDFEditText)(((TextEditPageWidget) viewFlipper.getCurrentView()).getEditText());
                        editText.append(text);
                    }
                }

                // Both scanner flows lock the orientation before starting. The lock is released
                // here, whether or not text came back.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;

            case REQUEST_CODE_SCAN_PICTURE: {
                // The scanner returns a file path as its data. The file is registered for deletion
                // at teardown and added as a floating image through a file uri. A cancelled or
                // empty result shows an error toast instead.
                if(resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    final String path = data.getData().toString();
                    viewModel.addTempFileToDelete(path);
                    onImageSelected(Uri.fromFile(new File(path)));
                }
                else {
                    Toast.makeText(getActivity(), R.string.image_scann_error, Toast.LENGTH_SHORT).show();
                }

                // Releases the orientation lock set in openScanPictureSelection, whether or not a
                // picture came back.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The page is added and displayed first, so onImageSelected targets it. The parked uri is then
     * cleared.
     */
    private void addNewPageWithImage() {
        onPageAdded(PageWidget.TYPE_TEXT);
        onImageSelected(viewModel.uri);
        viewModel.uri = null;
    }

    /**
     * Same order for image documents: the new page becomes the displayed child before
     * setBackgroundImage looks it up.
     */
    private void addNewPageWithBackgroundImage() {
        onPageAdded(PageWidget.TYPE_IMAGE);
        setBackgroundImage(viewModel.uri);
        viewModel.uri = null;
    }

    /**
     * Reserves a local image file for the document and records it as the page's internal
     * background, next to the original uri. It then starts a decode for the displayed page and
     * copies the original into the reserved file in parallel. The decode tries the local copy
     * first and falls back to the original uri when that decode throws.
     */
    private void setBackgroundImage(Uri uri) {
        final File imageFile = FileUtils.getImageFile(getActivity(), viewModel.fileName);
        final PageData pageData = viewModel.pagesDataList.get(viewFlipper.getDisplayedChild());
        pageData.internalBackgroundUri = Uri.fromFile(imageFile);
        pageData.originalBackgroundFileUri = uri;
        LoadBackgroundImageAsyncTask task = new LoadBackgroundImageAsyncTask((PageWidget) viewFlipper.getCurrentView(), viewFlipper.getDisplayedChild(), pageData);
        imageTasksMap.put(task.getId(), task);
        // Text editing on the page is disabled once the decode has started, so the background page
        // takes no typing.
        task.execute();
        ((TextEditPageWidget) viewFlipper.getCurrentView()).disableTextEdit();
        storeImage(imageFile, uri);
    }

    /**
     * Refreshes the launcher shortcut on API 25 and above, serialises spans into the page data,
     * then builds a DocumentData stamped with the current time. The completed value passed here is
     * replaced in storeDocument by whether image copies are still running.
     */
    private void saveDocument() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            createShortcut(viewModel.fileName);
        }

        updatePagesSpansJson(true);

        // Calling run() executes the runnable on the calling thread. storeDocument then does the
        // JSON write on its own background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DocumentData documentData = new DocumentData(
                        viewModel.fileName,
                        new Date().getTime(),
                        true,
                        getArguments().getInt(KEY_TYPE),
                        viewModel.pageNumberData,
                        viewModel.pagesDataList
                );

                storeDocument(viewModel.fileName, documentData);
            }
        }).run();
    }

    /**
     * Puts this document first among the app's dynamic shortcuts, keeping up to three existing
     * ones behind it in reverse order. The id is the first ten characters of the file name, so
     * names that share those characters share an id. Any exception is swallowed and the shortcuts
     * stay as they were.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private void createShortcut(String fileName) {
        try {
            ShortcutManager shortcutManager = activity.getSystemService(
                    ShortcutManager.class);
            Intent intent = new Intent(MainActivity.INTENT_DOCUMENT,
                    Uri.parse("com.tortavio.pdfcreator").buildUpon().appendPath(fileName).build())
                    .setAction(MainActivity.INTENT_DOCUMENT)
                    .setClassName("com.tortavio.pdfcreator", "com.tortavio.pdfcreator.ui.file_list.MainActivity")
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ShortcutInfo pinned = new ShortcutInfo.Builder(activity, fileName.substring(0, Math.min(fileName.length(), 10)))
                    .setShortLabel(fileName)
                    .setLongLabel(fileName)
                    .setIcon(Icon.createWithResource(activity, R.mipmap.ic_shortcut_document))
                    .setIntent(intent)
                    .build();

            List<ShortcutInfo> dynamic = shortcutManager.getDynamicShortcuts();

            // Keep at most the first three existing shortcuts behind the new one
            int start = (dynamic.size() <= 2) ? dynamic.size() : 2;

            List<ShortcutInfo> infos = new ArrayList<>();
            // start is the size capped at 2, and the loop begins at min(start, size - 1). Five
            // existing shortcuts copy indices 2, 1, 0; two copy 1, 0; none skips the loop.
            for(int i = Math.min(start, dynamic.size() - 1); i >= 0; i--) {
                ShortcutInfo shortcutInfo = dynamic.get(i);
                // Each kept shortcut is rebuilt with the document icon, keeping its id, labels and
                // intent.
                infos.add(new ShortcutInfo.Builder(activity, shortcutInfo.getId())
                        .setShortLabel(shortcutInfo.getShortLabel())
                        .setLongLabel(shortcutInfo.getLongLabel())
                        .setIcon(Icon.createWithResource(activity, R.mipmap.ic_shortcut_document))
                        .setIntent(shortcutInfo.getIntent())
                        .build());
            }
            // The new shortcut goes in front, so it is listed first.
            infos.add(0, pinned);
            shortcutManager.setDynamicShortcuts(infos);
        }
        catch(Exception e) {
        }
    }

    /**
     * Copies a picked image into the document's local file on a new thread, counted in
     * storeImageThreads. The copy that brings the count to zero marks the stored document
     * completed. If no document file exists yet, one is first written from the current pages; then
     * the stored JSON is read back, completed is set and it is rewritten. Any failure in that step
     * is swallowed.
     */
    private void storeImage(final File file, final Uri selectedImageUri) {
        // The context is taken before the thread starts, since getActivity may return null once
        // the fragment has detached.
        final Context context = getActivity();
        storeImageThreads.getAndIncrement();

        new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils.storeImageInLocalFolder(context, file, selectedImageUri);

                if(storeImageThreads.decrementAndGet() <= 0) {
                    // All pending images stored, update document data
                    try {
                        final File documentsFolder = FileUtils.getDocumentsFolder(context);
                        // Document files end in .pcd. A name that already contains it is used
                        // unchanged, and "report" becomes "report.pcd".
                        final String documentFileName = viewModel.fileName.contains(".pcd")? viewModel.fileName : viewModel.fileName + ".pcd";
                        final File documentFile = new File(documentsFolder, documentFileName);

                        if(!documentFile.exists()) {
                            documentFile.createNewFile();
                            // Runs on this worker thread. The UI restore inside
                            // updatePagesSpansJson is posted to the main thread.
                            updatePagesSpansJson(true);

                            DocumentData documentData = new DocumentData(
                                    viewModel.fileName,
                                    new Date().getTime(),
                                    true,
                                    getArguments().getInt(KEY_TYPE),
                                    viewModel.pageNumberData,
                                    viewModel.pagesDataList
                            );

                            try {
                                // Another copy may have started meanwhile, so completed comes from
                                // the live count and not from the decrement above.
                                documentData.completed = storeImageThreads.get() <= 0;

                                FileUtils.writeDocumentFile(
                                        context,
                                        viewModel.fileName,
                                        ParseUtils.jsonFromDocumentData(documentData).toString()
                                );
                            }
                            catch (JSONException e) {
                            }
                        }

                        // Re-reads whatever is stored, whether just created or saved earlier, so
                        // only the completed flag changes on disk.
                        final JSONObject documentDataJson = new JSONObject(FileUtils.readInternalFileContent(context, viewModel.fileName));
                        DocumentData documentData = ParseUtils.documentDataFromJson(documentDataJson);
                        documentData.completed = true;

                        FileUtils.writeDocumentFile(
                                context,
                                viewModel.fileName,
                                ParseUtils.jsonFromDocumentData(documentData).toString()
                        );
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }

    /**
     * Writes the snapshot as JSON on a new thread. The document counts as completed only when no
     * image copy is pending; otherwise the last finishing copy in storeImage sets the flag.
     * Nothing is written once the fragment has no activity.
     */
    private void storeDocument(final String fileName, final DocumentData documentData) {
        final Context context = getActivity();

        if(context == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    documentData.completed = storeImageThreads.get() <= 0;

                    FileUtils.writeDocumentFile(
                            context,
                            fileName,
                            ParseUtils.jsonFromDocumentData(documentData).toString()
                    );
                }
                catch (JSONException e) {
                    Log.e(TAG, "run: ", e);
                }
            }
        }).start();
    }

    /**
     * Reads and parses the document file off the main thread. An empty file or any read or parse
     * failure yields null, which shows an error and finishes the activity. On success the view
     * model takes a copy of the page-number settings, the stored name and the pages. If the
     * fragment is still added, the views are rebuilt and each page gets a new history.
     */
    private void restoreDocument(final String documentDataFileName) {
        AsyncTask<Void, Void, DocumentData> documentDataFileAsyncTask = new AsyncTask<Void, Void, DocumentData>() {
            @Override
            protected DocumentData doInBackground(Void... voids) {
                DocumentData documentData = null;

                try {
                    String content = FileUtils.readInternalFileContent(getActivity(), documentDataFileName);

                    if(TextUtils.isEmpty(content)) {
                        return null;
                    }

                    JSONObject documentDataJson = new JSONObject(content);
                    documentData = ParseUtils.documentDataFromJson(documentDataJson);
                }
                catch(Exception e) {
                }

                return documentData;
            }

            @Override
            protected void onPostExecute(DocumentData documentData) {
                super.onPostExecute(documentData);

                if(documentData != null) {
                    viewModel.pageNumberData = documentData.pageNumberData.copy();
                    viewModel.fileName = documentData.fileName;
                    // The list is cleared and refilled, not replaced, so holders of the
                    // viewModel.pagesDataList reference see the restored pages.
                    viewModel.pagesDataList.clear();
                    viewModel.pagesDataList.addAll(documentData.pageDataList);

                    if(isAdded()) {
                        final ActionBar actionBar = activity.getSupportActionBar();

                        if(actionBar != null) {
                            actionBar.show();
                            actionBar.setDisplayShowTitleEnabled(false);
                        }

                        initView(getView(), viewModel.displayedPage);

                        for(int i = 0; i < viewModel.pagesDataList.size(); i++) {
                            // The histories start fresh on reopen, keyed 0..n-1 to match the
                            // rebuilt flipper.
                            historyMap.put(i, new History<Editable>(14));
                        }
                    }
                }
                else {
                    Toast.makeText(activity, R.string.could_not_read_file, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
            }
        };

        documentDataFileAsyncTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared before inflating, so only this fragment's items remain. Each item is
        // cached for onPrepareOptionsMenu.
        menu.clear();
        inflater.inflate(R.menu.pdf_creator_menu, menu);
        tutorialMenuItem = menu.findItem(R.id.action_tutorial);
        rotateLeftMenuItem = menu.findItem(R.id.action_rotate_left);
        rotateRightMenuItem = menu.findItem(R.id.action_rotate_right);
        doneImageMenuItem = menu.findItem(R.id.action_done_image);
        removeImageMenuItem = menu.findItem(R.id.action_remove_image);
        addImageMenuItem = menu.findItem(R.id.action_add_image);
        addPageMenuItem = menu.findItem(R.id.action_add_page);
        removePageMenuItem = menu.findItem(R.id.action_remove_page);
        finishEditingMenuItem = menu.findItem(R.id.action_finish_editing);
        richTextMenuItem = menu.findItem(R.id.action_rich_text);
        endOfPageItem = menu.findItem(R.id.action_end_of_page);
        fontMenuItem = menu.findItem(R.id.action_font);
        scanMenuItem = menu.findItem(R.id.action_scan);
        scanPictureMenuItem = menu.findItem(R.id.action_scan_picture);
        moreMenuItem = menu.findItem(R.id.action_more);
        saveMenuItem = menu.findItem(R.id.action_save);
        pageNumberMenuItem = menu.findItem(R.id.action_page_number);
        pageColorMenuItem = menu.findItem(R.id.action_page_color);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Three states decide visibility. Text editing shows the editing items, image editing
        // shows only rotate, done and remove, and presentation hides all of them.
        tutorialMenuItem.setVisible(!isEditingImage && !viewModel.isPresenting);
        fontMenuItem.setVisible(!isEditingImage && !viewModel.isPresenting);
        scanMenuItem.setVisible(!isEditingImage && !viewModel.isPresenting);
        scanPictureMenuItem.setVisible(!isEditingImage && !viewModel.isPresenting);
        moreMenuItem.setVisible(!isEditingImage && !viewModel.isPresenting);
        saveMenuItem.setVisible(!isEditingImage && !viewModel.isPresenting);
        rotateLeftMenuItem.setVisible(isEditingImage);
        rotateRightMenuItem.setVisible(isEditingImage);
        doneImageMenuItem.setVisible(isEditingImage);
        removeImageMenuItem.setVisible(isEditingImage);
        addImageMenuItem.setVisible(!isEditingImage && !viewModel.isPresenting);
        addPageMenuItem.setVisible(!isEditingImage && !viewModel.isPresenting);
        // Removing a page also needs more than one page, so the document never drops to zero pages
        // from the menu. Finishing needs at least one.
        removePageMenuItem.setVisible(!isEditingImage && viewFlipper.getChildCount() > 1 && !viewModel.isPresenting);
        finishEditingMenuItem.setVisible(!isEditingImage && viewFlipper.getChildCount() > 0 && !viewModel.isPresenting);
        richTextMenuItem.setVisible(!isEditingImage && !viewModel.isPresenting);
        richTextMenuItem.setChecked(SharedPrefUtils.isRichText(activity));
        endOfPageItem.setVisible(!isEditingImage && !viewModel.isPresenting);

        // SharedPrefUtils needs a live context, so the checked state is read only while attached.
        if(getActivity() != null && isAdded()) {
            endOfPageItem.setChecked(SharedPrefUtils.isEndOfPage(getActivity()));
        }

        pageNumberMenuItem.setVisible(!isEditingImage && !viewModel.isPresenting);
        pageColorMenuItem.setVisible(!isEditingImage && !viewModel.isPresenting);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_tutorial) {
            Intent intent = new Intent(getActivity().getBaseContext(), TutorialActivity.class);
            intent.putExtra(TutorialActivity.KEY_ITEM_NUMBER, 2);
            startActivity(intent);

            return true;
        }

        if (itemId == R.id.action_rotate_left) {
            onRotateImage(-90, true);
            return true;
        }

        if (itemId == R.id.action_rotate_right) {
            onRotateImage(90, true);
            return true;
        }

        if (itemId == R.id.action_done_image) {
            onImageDone();
            return true;
        }

        if (itemId == R.id.action_remove_image) {
            onImageRemoved();
            return true;
        }

        if (itemId == R.id.action_add_image) {
            if(SharedPrefUtils.isAddImageHint(getActivity())) {
                // It is the first time that the user adds an image, so notify
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.add_image_title))
                        .setMessage(getString(R.string.add_image_message)).setIcon(R.drawable.ic_info_white_36dp)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SharedPrefUtils.setAddImageHint(getActivity(), false);
                                onImageAdded(FILE_BROWSER_ADD_IMAGE_REQUEST_CODE);
                            }
                        }).create();

                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        SharedPrefUtils.setAddImageHint(getActivity(), false);
                        onImageAdded(FILE_BROWSER_ADD_IMAGE_REQUEST_CODE);
                    }
                });

                SharedPrefUtils.setNewFeatureMessage(getActivity(), false);
                alertDialog.show();
            }
            else {
                onImageAdded(FILE_BROWSER_ADD_IMAGE_REQUEST_CODE);
            }

            return true;
        }

        if (itemId == R.id.action_add_page) {
            // The current pages are saved first. Image documents then also open the background
            // picker for the new page.
            saveDocument();

            if(getArguments().getInt(KEY_TYPE) == PageWidget.TYPE_IMAGE) {
                onPageAdded(PageWidget.TYPE_IMAGE);
                selectBackgroundImage();
            }
            else {
                onPageAdded(PageWidget.TYPE_TEXT);
            }

            return true;
        }

        if (itemId == R.id.action_remove_page) {
            onPageRemoved();
            return true;
        }

        if (itemId == R.id.action_finish_editing) {
            hideStatusAndActionBars();
            onFinishedEditing();
            return true;
        }

        if(itemId == R.id.action_discard) {
            onDocumentDiscarded();
            return true;
        }

        // Disabling rich text takes effect at once. Enabling asks first, and only the Enable
        // button applies it to all pages.
        if(itemId == R.id.action_rich_text) {
            if(!isAdded()) {
                return true;
            }

            if(SharedPrefUtils.isRichText(getActivity())) {
                onRichTextDisabled();
            }
            else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.rich_text_title))
                        .setMessage(getString(R.string.rich_text_message))
                        .setIcon(R.drawable.ic_warning2_white_36dp)
                        .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int whichButton){
                                onRichTextEnabled();
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton){
                        // Do nothing.
                    }
                }).show();
            }

            return true;
        }

        if(itemId == R.id.action_end_of_page) {
            // Toggles the stored end-of-page setting and applies the new value to every page.
            onEndOfPage(!SharedPrefUtils.isEndOfPage(getActivity()));
            return true;
        }

        if(itemId == R.id.action_padding) {
            onPaddingSelected();
            return true;
        }

        if(itemId == R.id.action_font) {
            onFontSelected();
            return true;
        }

        if(itemId == R.id.action_page_number) {
            onPageNumberSelected();
            return true;
        }

        if(itemId == R.id.action_page_color) {
            onPageColorSelected();
            return true;
        }

        if(itemId == R.id.action_signature) {
            saveDocument();
            onSignatureSelected();
            return true;
        }

        if(itemId == R.id.action_scan) {
            doScan();
            return true;
        }

        if(itemId == R.id.action_scan_picture) {
            doScanPicture();
            return true;
        }

        if(itemId == R.id.action_gdpr_compliance) {
            Intent intent = new Intent(getContext(), ConsentMainActivity.class);
            intent.putExtra("resetConsent", true);
            startActivity(intent);

            return true;
        }

        // More has no submenu. It starts the contextual action mode that holds the secondary
        // actions.
        if(itemId == R.id.action_more) {
            initActionMode();
            return true;
        }

        if(itemId == R.id.action_save) {
            saveDocument();
            Toast.makeText(getActivity(), R.string.document_saved, Toast.LENGTH_SHORT).show();
            return true;
        }

        return false;
    }

    /**
     * Popup of page types from a string array, anchored to the add-page item. Position 0 adds a
     * text page and 1 adds an image page with the background picker; other positions do nothing.
     */
    private void setAddPagePopupWindow() {
        final ListPopupWindow pagePopup = new ListPopupWindow(getContext());
        final String[] pageNames = getResources().getStringArray(R.array.page_types_array);
        pagePopup.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.menu_popup_list_item, pageNames));
        pagePopup.setAnchorView(getActivity().findViewById(R.id.action_add_page));
        pagePopup.setWidth((int) getResources().getDimension(R.dimen.menu_popup_width));
        pagePopup.setModal(true);
        pagePopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pagePopup.dismiss();

                switch(position) {
                    case 0: {
                        onPageAdded(PageWidget.TYPE_TEXT);
                        break;
                    }

                    case 1: {
                        onPageAdded(PageWidget.TYPE_IMAGE);
                        selectBackgroundImage();
                        break;
                    }
                }
            }
        });

        pagePopup.show();
    }

    @Override
    public void onClick(View view) {
        // Nav and mode buttons. Any click may change the page or the mode, so the arrows and the
        // menu are refreshed afterwards.
        int viewId = view.getId();

        if (viewId == R.id.navPrevButton) {
            onPreviousClicked();
        } else if (viewId == R.id.navNextButton) {
            onNextClicked();
        } else if (viewId == R.id.createPdfButton) {
            createPdfClicked();
        } else if (viewId == R.id.resumeEditingButton) {
            resumeEditingClicked();
        } else if (viewId == R.id.tutorialButton) {
            Intent intent = new Intent(getActivity().getBaseContext(), TutorialActivity.class);
            intent.putExtra(TutorialActivity.KEY_ITEM_NUMBER, 14);
            startActivity(intent);
        }

        updateButtonsVisibility();
        getActivity().invalidateOptionsMenu();
    }

    private void resumeEditingClicked(){
        showStatusBar();
        onResumedEditing();
    }

    private void createPdfClicked(){
        onDocumentSaved();
    }

    /**
     * Rich-text toolbar state lives in the view model so it survives recreation. The index getters
     * select a slot from the five-slot palettes.
     */
    public int getCurrentFontColorIndex(){
        return viewModel.currentFontColorIndex;
    }

    public int getCurrentBgColorIndex(){
        return viewModel.currentBgColorIndex;
    }

    public int getCurrentFontSizeIndex(){
        return viewModel.currentFontSizeIndex;
    }

    public void setCurrentFontColorIndex(int index){
        viewModel.currentFontColorIndex = index;
    }

    public void setCurrentBgColorIndex(int index){
        viewModel.currentBgColorIndex = index;
    }

    public void setCurrentFontSizeIndex(int index){
        viewModel.currentFontSizeIndex = index;
    }

    /**
     * Style toggles read and written by the page widgets. They are kept in the view model, not per
     * page.
     */
    public boolean isBold() {
        return viewModel.bold;
    }

    public void setBold(boolean bold) {
        viewModel.bold = bold;
    }

    public boolean isItalic() {
        return viewModel.italic;
    }

    public void setItalic(boolean italic) {
        viewModel.italic = italic;
    }

    public boolean isUnderlined() {
        return viewModel.underlined;
    }

    public boolean isStrikeThrough() {
        return viewModel.strikeThrough;
    }

    public void setUnderlined(boolean underlined) {
        viewModel.underlined = underlined;
    }

    public void setStrikeThrough(boolean strikeThrough) {
        viewModel.strikeThrough = strikeThrough;
    }

    /**
     * These say whether the font colour, background colour and font size buttons are active, not
     * which value they use.
     */
    public boolean isFontColor(){
        return viewModel.fontColor;
    }

    public boolean isBgColor(){
        return viewModel.bgColor;
    }

    public boolean isFontSize(){
        return viewModel.fontSize;
    }

    public void setFontColor(boolean isColorButtonActivated) {
        viewModel.fontColor = isColorButtonActivated;
    }

    public void setBgColor(boolean isBgColorButtonActivated) {
        viewModel.bgColor = isBgColorButtonActivated;
    }

    public void setFontSize(boolean isFontSizeButtonActivated) {
        viewModel.fontSize = isFontSizeButtonActivated;
    }

    /**
     * Persists the custom colour and overwrites slot 4, so index 4 now yields it.
     */
    public void setCurrentCustomFontColor(int customFontColor){
        SharedPrefUtils.setSelectedFontColor(getActivity(), customFontColor);
        fontColors[fontColors.length - 1] = customFontColor;
    }

    public void setCurrentCustomBgColor(int customBgColor){
        SharedPrefUtils.setSelectedBgColor(getActivity(), customBgColor);
        bgColors[bgColors.length - 1] = customBgColor;
    }

    public void setCurrentCustomFontSize(int customFontSize){
        SharedPrefUtils.setSelectedFontSize(getActivity(), customFontSize);
        fontSizes[fontSizes.length - 1] = customFontSize;
    }

    /**
     * The stored index must be 0 to 4, since it indexes the five-slot array directly.
     */
    public int getCurrentFontColor(){
        return fontColors[getCurrentFontColorIndex()];
    }

    public int getCurrentBgColor(){
        return bgColors[getCurrentBgColorIndex()];
    }

    public int getCurrentFontSize(){
        return fontSizes[getCurrentFontSizeIndex()];
    }

    /**
     * Returns the arrays themselves, so a caller's change to an element also changes what
     * getCurrentFontColor and its siblings return.
     */
    public int[] getFontColors() {
        return fontColors;
    }

    public int[] getBgColors() {
        return bgColors;
    }

    public int[] getFontSizes() {
        return fontSizes;
    }

    public ImageView getSelectedImageView() {
        return selectedImageView;
    }

    /**
     * Returns null for an index with no history, for example before restoreDocument has finished.
     */
    public History<Editable> getHistory(int index) {
        return historyMap.get(index);
    }

    /**
     * Rebuilds the editable pages from the view model. Pending decodes are cancelled and all
     * widgets removed, then each text or image page is recreated at its index, in order. A page
     * whose span JSON fails to parse gets no widget.
     */
    private void restorePages() {
        if(createPdfButton != null) {
            createPdfButton.setVisibility(View.GONE);
        }

        hideImageProgressBar();
        cancelImageTasks();
        viewFlipper.removeAllViews();

        for(int i = 0; i < viewModel.pagesDataList.size(); i++) {
            final PageData pageData = viewModel.pagesDataList.get(i);

            switch (pageData.type) {
                case PageWidget.TYPE_TEXT:
                case PageWidget.TYPE_IMAGE: {
                    try {
                        onTextPageRestored(
                                i,
                                pageData.type,
                                SpanUtils.createEditable(
                                        getActivity().getAssets(),
                                        pageData.text,
                                        pageData.spansJson
                                ),

                                pageData
                        );
                    }
                    catch (JSONException e) {
                    }

                    break;
                }
            }
        }

        if(imageTasksMap.size() == 0 && viewModel.isPresenting) {
            createPdfButton.setVisibility(View.VISIBLE);
        }
    }

    /***
     * Enable/disable end of page setting for the entire document.
     *
     * @param endOfPage End of page setting
     */
    private void onEndOfPage(boolean endOfPage) {
        // The setting is stored globally, not per document, so it carries over to other documents.
        for (int i = 0; i < viewFlipper.getChildCount(); i++) {
            final PageWidget view = (PageWidget) viewFlipper.getChildAt(i);
            view.onEndOfPage(endOfPage);
        }

        SharedPrefUtils.setEndOfPage(getActivity(), endOfPage);
    }

    /**
     * Enable rich text for all pages
     */
    private void onRichTextEnabled() {
        // Rich text is a global preference. Each page is switched first, then the preference is
        // stored.
        for(int i = 0; i < viewFlipper.getChildCount(); i++) {
            final PageWidget view = (PageWidget) viewFlipper.getChildAt(i);
            view.onRichTextEnabled();
        }

        SharedPrefUtils.setRichText(getActivity(), true);
    }

    /**
     * Disabled rich text for all pages
     */
    private void onRichTextDisabled() {
        for(int i = 0; i < viewFlipper.getChildCount(); i++) {
            final PageWidget view = (PageWidget) viewFlipper.getChildAt(i);
            view.onRichTextDisabled();
        }

        SharedPrefUtils.setRichText(getActivity(), false);
    }

    /**
     * Rotates the selected image the given number of degrees and updates its data if isPersistent is true.
     */
    private void onRotateImage(int angle, boolean isPersistent) {
        if(selectedImageView == null) {
            return;
        }

        // Stops if the displayed page is outside the page list, for example when no page data
        // exists yet for it.
        final int currentPage = viewFlipper.getDisplayedChild();

        if(currentPage >= viewModel.pagesDataList.size()) {
            return;
        }

        // The view's tag is the ImageData id, a Long set in LoadImageAsyncTask, which links the
        // view to its stored data.
        ImageData imageData = getImageDataById(viewModel.pagesDataList.get(currentPage).imagesData, (Long) selectedImageView.getTag());

        if(imageData == null) {
            return;
        }

        if(isPersistent) {
            imageData.updateAngle(angle);
        }

        final BitmapDrawable drawable = (BitmapDrawable) selectedImageView.getDrawable();
        final Bitmap oldBitmap = drawable.getBitmap();
        final Bitmap rotatedBitmap = GraphicsUtils.rotateImage(oldBitmap, angle);
        selectedImageView.setImageBitmap(rotatedBitmap);
        // The size comes from the stored dimensions times scale, so 400 x 300 at scale 1.5 gives
        // 600 x 450. The margins are carried over so the image stays in place.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (imageData.scale * imageData.width), (int) (imageData.scale * imageData.height));
        params.leftMargin = ((RelativeLayout.LayoutParams) selectedImageView.getLayoutParams()).leftMargin;
        params.topMargin = ((RelativeLayout.LayoutParams) selectedImageView.getLayoutParams()).topMargin;
        params.rightMargin = ((RelativeLayout.LayoutParams) selectedImageView.getLayoutParams()).rightMargin;
        params.bottomMargin = ((RelativeLayout.LayoutParams) selectedImageView.getLayoutParams()).bottomMargin;
        selectedImageView.setLayoutParams(params);
        // The old bitmap is recycled only after the view holds the rotated one, so the view never
        // draws a recycled bitmap.
        oldBitmap.recycle();
    }

    private void onImageDone() {
        disableImageViewEdit();
    }

    /**
     * On yes, the view is removed, its local copy deleted and its ImageData dropped. Every
     * outcome, including an exception or no, releases image edit mode and returns to the general
     * action mode if the image one is active.
     */
    private void onImageRemoved() {
        if(selectedImageView == null) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.remove_image_title))
                .setMessage(getString(R.string.remove_image_message))
                .setIcon(R.drawable.ic_warning_white_36dp)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            final int currentPage = viewFlipper.getDisplayedChild();
                            ViewGroup viewGroup = viewFlipper.getCurrentView().findViewById(R.id.imagesView);
                            viewGroup.removeView(selectedImageView);

                            ImageData imageData = getImageDataById(viewModel.pagesDataList.get(currentPage).imagesData, (Long) selectedImageView.getTag());

                            if(imageData.internalFileUri != null) {
                                FileUtils.deleteImageFile(getActivity(), viewModel.fileName, imageData.internalFileUri.getLastPathSegment());
                            }

                            int index = getImageDataPositionById(viewModel.pagesDataList.get(currentPage).imagesData, (Long) selectedImageView.getTag());
                            viewModel.pagesDataList.get(currentPage).imagesData.remove(index);
                            disableImageViewEdit();

                            if(imageActionMode != null) {
                                imageActionMode.finish();
                                initActionMode();
                            }
                        }
                        catch(Exception e) {
                            disableImageViewEdit();

                            if(imageActionMode != null) {
                                imageActionMode.finish();
                                initActionMode();
                            }
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        disableImageViewEdit();

                        if(imageActionMode != null) {
                            imageActionMode.finish();
                            initActionMode();
                        }
                    }
                }).show();
    }

    /**
     * Adds a picked image to the displayed page as a floating image. It switches to the image
     * action mode, reserves a local file and creates an ImageData for the reserved file and the
     * picked uri. It then starts a decode that selects the view and appends the data, enters image
     * edit mode and starts the copy. A null uri only switches the action mode.
     */
    private void onImageSelected(Uri selectedImageUri) {
        if(actionMode != null) {
            actionMode.finish();
            initActionModeForImage();
        }

        if(selectedImageUri == null){
            return;
        }

        final File file = FileUtils.getImageFile(getActivity(), viewModel.fileName);
        final int currentPage = viewFlipper.getDisplayedChild();
        final ViewGroup viewGroup = viewFlipper.getCurrentView().findViewById(R.id.imagesView);
        ImageData imageData = new ImageData(System.currentTimeMillis(), Uri.fromFile(file), selectedImageUri, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 0, 1.0f, 0);

        // Restored pages may carry a null image list. It is created before the decode task appends
        // to it.
        if(viewModel.pagesDataList.get(currentPage).imagesData == null) {
            viewModel.pagesDataList.get(currentPage).imagesData = new ArrayList<>();
        }

        addImageToPage(viewGroup, imageData, true, true, false);
        enableImageViewEdit();
        storeImage(file, selectedImageUri);
    }

    /**
     * Opens a system picker for openable images, and the result returns to onActivityResult under
     * requestCode. With no app to handle the intent, a toast is shown instead.
     */
    private void onImageAdded(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(intent, requestCode);
        }
        catch(ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getString(R.string.no_file_manager), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Enables the image and disables the text edit.
     */
    private void enableImageViewEdit() {
        // Switches to image edit mode. The flipper stops turning pages on swipes, the keyboard is
        // hidden, the nav arrows and rich-text bar disappear, and the menu shows the image items.
        if(actionMode != null) {
            actionMode.finish();
            initActionModeForImage();
        }

        viewFlipper.setOnTouchListener(null);

        if (viewFlipper.getCurrentView() != null &&
                viewFlipper.getCurrentView().findViewById(R.id.editTextLayout) != null) {
            ViewGroup layout = viewFlipper.getCurrentView().findViewById(R.id.editTextLayout);
            final EditText editText = (EditText) layout.getChildAt(0);
            PlatformUtils.hideKeyboard(getActivity(), editText);
        }

        navPrevButton.setVisibility(View.GONE);
        navNextButton.setVisibility(View.GONE);
        isEditingImage = true;
        getCurrentTextEdit().hideRichTextBar();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Returns null when the flipper has no pages. It throws ClassCastException when the displayed
     * page is not a TextEditPageWidget.
     */
    private TextEditPageWidget getCurrentTextEdit() {
        return (TextEditPageWidget) viewFlipper.getCurrentView();
    }

    /**
     * Disables the image and enables the text edit.
     */
    private void disableImageViewEdit() {
        // Gives swipes back to the flipper and focuses the page's text field. It stops early if
        // the page has no editTextLayout, which leaves isEditingImage and the selection as they
        // were.
        viewFlipper.setOnTouchListener(this);
        EditText editText;

        try {
            final ViewGroup layout = viewFlipper.getCurrentView().findViewById(R.id.editTextLayout);
            editText =  (EditText) layout.getChildAt(0);
        }
        catch (Exception e) {
            return;
        }

        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        updateButtonsVisibility();

        if(selectedImageView != null) {
            selectedImageView.setOnTouchListener(this);
            final int imageId = selectedImageView.getId();

            // Re-arms selection. A later long press selects the image again, found by view id on
            // the current page, but only while no other image is selected and the document is not
            // being presented.
            selectedImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (selectedImageView == null && !viewModel.isPresenting) {
                        final ImageView image = viewFlipper.getCurrentView().findViewById(R.id.imagesView).findViewById(imageId);

                        if(image == null) {
                            return true;
                        }

                        image.setLongClickable(false);
                        selectedImageView = image;
                        selectedImageView.setColorFilter(getColorFromResource(R.color.selected_image_tint));
                        selectedImageView.setBackgroundColor(getColorFromResource(R.color.selected_image_tint));
                        enableImageViewEdit();
                        return true;
                    }

                    return false;
                }
            });

            // The selection tint is removed before the reference is dropped.
            selectedImageView.setColorFilter(getColorFromResource(android.R.color.transparent));
            selectedImageView.setBackgroundColor(getColorFromResource(android.R.color.transparent));
            selectedImageView = null;
        }

        isEditingImage = false;
        getCurrentTextEdit().showRichTextBar();
        getActivity().invalidateOptionsMenu();
    }

    private int getColorFromResource(int res) {
        return getActivity().getColor(res);
    }

    /**
     * Decodes a sampled bitmap bounded by 80% of the longer screen side: 1080 x 2340 gives a 1872
     * px bound. It returns null after detach, and decode exceptions reach the caller, which uses
     * them to fall back to another uri.
     */
    private Bitmap getImageBitmap(Uri uri) throws Exception {
        if(!isAdded()) {
            return null;
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return GraphicsUtils.decodeSampledBitmapFromUri(getActivity().getApplicationContext(), uri, (int)Math.max((size.x * 0.8f), (size.y * 0.8f)));
    }

    private void onPageAdded(int type) {
        final int index = viewModel.pagesDataList.size();
        int backgroundColor;
        int gravity;

        // A new page inherits background colour and alignment from the last page. The first page
        // gets white and start alignment.
        if(viewModel.pagesDataList.size() > 0) {
            backgroundColor = viewModel.pagesDataList.get(viewModel.pagesDataList.size() - 1).backgroundColor;
            gravity = viewModel.pagesDataList.get(viewModel.pagesDataList.size() - 1).gravity;
        }
        else {
            backgroundColor = Color.WHITE;
            gravity = 0;
        }

        PageData pageData = new PageData(type, null, null, new ArrayList<ImageData>(), null, null, null, null, backgroundColor, gravity);
        viewModel.pagesDataList.add(pageData);
        // The history and the widget use the list size taken before the add as their index. With
        // the renumbering in onPageRemoved this keeps the page index, the history key and the
        // flipper position equal.
        historyMap.put(index, new History<Editable>(14));
        TextEditPageWidget pageWidget = new TextEditPageWidget(getActivity(), index, pageData.type, new WatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                // The page is looked up by its place in the flipper, so after a page in the
                // middle is removed the later pages still write into their own data.
                final int page = getPageIndex(editable, index);

                // The bound check keeps a late text event, from a page whose data is already gone,
                // from writing past the list.
                if(page < viewModel.pagesDataList.size()) {
                    viewModel.pagesDataList.get(page).text = editable.toString();
                }
            }
        },
        this);

        pageWidget.setPadding(SharedPrefUtils.getPadding(getActivity()));
        // The text field feeds onTouch, which tells taps that toggle bars from swipes that turn
        // pages.
        pageWidget.getEditText().setOnTouchListener(this);
        pageWidget.getEditText().setBackgroundColor(pageData.backgroundColor);
        pageWidget.getEditText().setGravity(getGravity(pageData.gravity));
        ((RelativeLayout) pageWidget.getEditText().getParent().getParent()).setBackgroundColor(pageData.backgroundColor);

        viewFlipper.addView(pageWidget);
        // The new page becomes the displayed one, so callers can address it with getCurrentView
        // right away.
        viewFlipper.setDisplayedChild(viewFlipper.getChildCount() - 1);
        updateButtonsVisibility();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * The flipper position of the page whose text this is. The index the page was built with is
     * used while the page is not in the flipper yet.
     */
    private int getPageIndex(Editable editable, int index) {
        // Pages are matched by Editable identity. After page 1 of 3 is removed, the former page 2
        // is found at position 1.
        for(int i = 0; i < viewFlipper.getChildCount(); i++) {
            if(viewFlipper.getChildAt(i) instanceof TextEditPageWidget
                    && ((TextEditPageWidget) viewFlipper.getChildAt(i)).getEditable() == editable) {
                return i;
            }
        }

        return index;
    }

    /**
     * After confirmation, removes the displayed page. Its history is dropped and later keys move
     * down, its images' local copies are deleted and its PageData removed, keeping the flipper,
     * history keys and page list aligned. The flipper then shows the page now at that position, or
     * the new last page.
     */
    private void onPageRemoved() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.remove_page_title))
                .setMessage(getString(R.string.remove_page_message))
                .setIcon(R.drawable.ic_warning_white_36dp)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int displayedChild = viewFlipper.getDisplayedChild();
                        viewFlipper.removeViewAt(displayedChild);
                        // The later pages move up one place, and their histories and widget ids
                        // with them, so that each page keeps its own history.
                        historyMap.remove(displayedChild);
                        for(int i = displayedChild; i < viewFlipper.getChildCount(); i++) {
                            // Removing page 1 of 4 drops key 1, then moves 2 to 1 and 3 to 2,
                            // leaving keys 0, 1 and 2.
                            historyMap.put(i, historyMap.remove(i + 1));
                            ((TextEditPageWidget) viewFlipper.getChildAt(i)).setHistoryId(i);
                        }
                        final PageWidget pageWidget = (PageWidget) viewFlipper.getCurrentView();

                        if(pageWidget != null) pageWidget.onResume();

                        for(ImageData imageData : viewModel.pagesDataList.get(displayedChild).imagesData) {
                            if(imageData.internalFileUri != null) {
                                FileUtils.deleteImageFile(getActivity(), viewModel.fileName, imageData.internalFileUri.getLastPathSegment());
                            }
                        }

                        // The page data goes last, after its image list has been read for
                        // deletion.
                        viewModel.pagesDataList.remove(displayedChild);
                        updateButtonsVisibility();
                        getActivity().invalidateOptionsMenu();
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Builds an editable page for index from its restored text, and starts its background decode
     * and its image decodes. The images are not selected, not appended again and marked restored,
     * so they get this fragment's touch handling. Colours and alignment are then applied and the
     * page is appended to the flipper.
     */
    private void onTextPageRestored(final int index, int type, Spanned text, PageData pageData) {
        TextEditPageWidget pageWidget = new TextEditPageWidget(getActivity(), index, type, new WatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                final int page = getPageIndex(editable, index);

                if(page < viewModel.pagesDataList.size()) {
                    viewModel.pagesDataList.get(page).text = editable.toString();
                }
            }
        }, text, this);

        pageWidget.setPadding(SharedPrefUtils.getPadding(getActivity()));
        pageWidget.getEditText().setOnTouchListener(this);
        LoadBackgroundImageAsyncTask task = new LoadBackgroundImageAsyncTask(pageWidget, index, pageData);
        imageTasksMap.put(task.getId(), task);
        task.execute();

        if(pageData.imagesData != null) {
            for (int i = 0; i < pageData.imagesData.size(); i++) {
                final ViewGroup viewGroup = pageWidget.findViewById(R.id.imagesView);
                addImageToPage(viewGroup, pageData.imagesData.get(i), false, false, true);
            }
        }

        pageWidget.getEditText().setBackgroundColor(pageData.backgroundColor);
        pageWidget.getEditText().setGravity(getGravity(pageData.gravity));
        ((RelativeLayout) pageWidget.getEditText().getParent().getParent()).setBackgroundColor(pageData.backgroundColor);
        viewFlipper.addView(pageWidget);
    }

    private void addImageToPage(final ViewGroup rootView, ImageData imageData, final boolean setSelectedImageView, final boolean addToImagesDataList, final boolean restored) {
        // Each decode is registered in imageTasksMap before it starts, so the progress bar and the
        // create-PDF button can track it.
        LoadImageAsyncTask loadImageAsyncTask = new LoadImageAsyncTask(rootView, imageData, setSelectedImageView, addToImagesDataList, restored);
        imageTasksMap.put(loadImageAsyncTask.getId(), loadImageAsyncTask);
        loadImageAsyncTask.execute();
    }

    /**
     * Switches to presentation. It saves, cancels pending decodes, hides the keyboard and
     * serialises spans, then replaces each editable page with a PresentTextPageWidget built from
     * the stored text and spans. Pages are numbered from 1, and their backgrounds and images are
     * reloaded. The last page is shown, and the create-PDF button appears once all loads finish.
     */
    private void onFinishedEditing() {
        saveDocument();

        if(createPdfButton != null) {
            createPdfButton.setVisibility(View.GONE);
        }

        hideImageProgressBar();
        cancelImageTasks();
        final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(viewFlipper.getWindowToken(), 0);
        // updateUi is false because the editable widgets are removed right after, so there is
        // nothing to restore.
        updatePagesSpansJson(false);
        viewFlipper.removeAllViews();

        for(int i = 0; i < viewModel.pagesDataList.size(); i++) {
            PageData pageData = viewModel.pagesDataList.get(i);
            PresentTextPageWidget pageWidget = null;

            try {
                pageWidget = new PresentTextPageWidget(
                        getActivity(),
                        i,
                        pageData.type,
                        SpanUtils.createEditable(
                                getActivity().getAssets(),
                                pageData.text,
                                pageData.spansJson
                        ),
                        this
                );

                LoadBackgroundImageAsyncTask task = new LoadBackgroundImageAsyncTask(pageWidget, i, pageData);
                imageTasksMap.put(task.getId(), task);
                task.execute();

                pageWidget.getEditText().setOnTouchListener(this);
                pageWidget.setPadding(SharedPrefUtils.getPadding(getActivity()));
                pageWidget.setPageNumber(viewModel.pageNumberData, i + 1);

                // With end of page on, each presentation page is pinned at its top with scrolling
                // turned off.
                if(SharedPrefUtils.isEndOfPage(getActivity())) {
                    pageWidget.getEditText().scrollTo(0, 0);
                    pageWidget.getEditText().setMovementMethod(null);
                }
            }
            catch(JSONException e) {
            }

            for(int j = 0; j < pageData.imagesData.size(); j++) {
                addImageToPage(pageWidget, pageData.imagesData.get(j), false, false, false);
            }

            ((RelativeLayout) pageWidget.getEditText().getParent()).setBackgroundColor(pageData.backgroundColor);
            pageWidget.getEditText().setGravity(getGravity(pageData.gravity));
            viewFlipper.addView(pageWidget);
        }

        viewFlipper.setDisplayedChild(viewFlipper.getChildCount() - 1);
        updateButtonsVisibility();
        // The flag is set before the menu refresh, so onPrepareOptionsMenu hides the editing
        // items.
        viewModel.isPresenting = true;
        getActivity().invalidateOptionsMenu();

        if(imageTasksMap.size() == 0 && viewModel.isPresenting) {
            createPdfButton.setVisibility(View.VISIBLE);
        }

        showPresentHint();
    }

    /**
     * Shown once: the flag is cleared as the dialog opens, and again by OK or cancel.
     */
    private void showPresentHint() {
        if(SharedPrefUtils.isPresentHint(getActivity())) {
            // It is the first time that the user views one document
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.present_hint_title))
                    .setMessage(getString(R.string.present_hint_message)).setIcon(R.drawable.ic_info_white_36dp)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPrefUtils.setPresentHint(getActivity(), false);
                        }
                    }).create();

            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    SharedPrefUtils.setPresentHint(getActivity(), false);
                }
            });

            SharedPrefUtils.setPresentHint(getActivity(), false);
            alertDialog.show();
        }
    }

    private void onResumedEditing() {
        // restorePages runs while isPresenting is still true. The flag is cleared afterwards and
        // the controls refreshed.
        restorePages();
        viewModel.isPresenting = false;
        updateButtonsVisibility();
        getActivity().invalidateOptionsMenu();
    }

    private void onDocumentSaved() {
        // An unnamed document gets a name from the current time, with pattern
        // day_month_year__hour_minute_second on a 12-hour clock. The view then goes full screen,
        // shows the PDF progress bar and creates the PDF after 500 ms.
        if (TextUtils.isEmpty(viewModel.fileName)) {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd_MM_yyyy__hh_mm_ss");
            viewModel.fileName = simpleDateFormat.format(new Date());
        }

        final Handler handler = new Handler();
        hideStatusAndActionBars();
        showPdfProgressBar();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                createPDF();
            }
        }, 500);
    }

    /**
     * Renders each flipper child into a PDF at the screen size, then returns to the file list if
     * still added. Failures are only logged, and the file list is shown anyway.
     */
    private void createPDF() {
        if(createPdfButton != null) {
            createPdfButton.setVisibility(View.GONE);
        }

        activity.invalidateOptionsMenu();
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        final View[] views = new View[viewFlipper.getChildCount()];

        for (int i = 0; i < views.length; i++) {
            views[i] = viewFlipper.getChildAt(i);
        }

        try {
            FileUtils.saveAsPdf(getContext(), viewModel.fileName, size.x, size.y, views);
        }
        catch(Exception e) {
            Log.e("createPDF", "createPDF", e);
        }

        if (isAdded()) {
            activity.setFileListFragment();
        }
    }

    /**
     * Asks for confirmation. Only yes hands the discard to the host through CreatorListener.
     */
    private void onDocumentDiscarded() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.close_document_title))
                .setMessage(getString(R.string.close_document_message))
                .setIcon(R.drawable.ic_warning_white_36dp)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDocumentDiscarded();
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    private void onPaddingSelected() {
        // The dialog starts on the stored padding and answers through onPaddingSizeSelected.
        if(isAdded()) {
            PaddingSizeDialogFragment.getInstance(SharedPrefUtils.getPadding(getActivity()), this).show(getActivity().getSupportFragmentManager(), PaddingSizeDialogFragment.FRAGMENT_TAG);
        }
    }

    private void onFontSelected() {
        openFontsSelection();
    }

    /**
     * The reward argument is not used; the font dialog opens whatever it holds.
     */
    void onFontsOk(RewardItem rewardItem) {
        openFontsSelection();
    }

    /**
     * Opens the font dialog on the current page's font. An IllegalStateException, from the
     * cast-free path or from showing after state was saved, is ignored and nothing opens.
     */
    private void openFontsSelection() {
        if(isAdded()) {
            try {
                PageWidget.Font font = getCurrentTextEdit().fontButton.getFont();
                FontDialogFragment.getInstance(font.ordinal(), this).show(getActivity().getSupportFragmentManager(), FontDialogFragment.FRAGMENT_TAG);
            }
            catch (IllegalStateException e) {
            }
        }
    }

    void onPageNumberSelected() {
        openPageNumberSelection();
    }

    void onAlignmentSelected() {
        openAlignmentSelection();
    }

    void onPageColorSelected() {
        openPageColorSelection();
    }

    void onSignatureSelected() {
        openSignatureSelection();
    }

    void onScanSelected() {
        openScanSelection();
    }

    void onScanPictureSelected() {
        openScanPictureSelection();
    }

    private void openSignatureSelection() {
        if(isAdded()) {
            try {
                PlatformUtils.hideKeyboard(getActivity());
                SignatureDialogFragment.getInstance(this).show(getActivity().getSupportFragmentManager(), SignatureDialogFragment.FRAGMENT_TAG);
            }
            catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Locks the orientation to the current shape before starting OCR, with a square screen
     * counting as portrait; a 1080 x 2340 display locks portrait. onActivityResult releases the
     * lock.
     */
    private void openScanSelection() {
        if(isAdded()) {
            try {
                Intent intent = new Intent(getActivity(), OcrCaptureActivity.class);
                Display display = getActivity().getWindowManager().getDefaultDisplay();

                if(display.getWidth() == display.getHeight()) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else if(display.getWidth() < display.getHeight()) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

                startActivityForResult(intent, REQUEST_CODE_OCR);
            }
            catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Same orientation lock for the picture scanner. The REQUEST_CODE_SCAN_PICTURE branch releases
     * it.
     */
    private void openScanPictureSelection() {
        if(isAdded()) {
            try {
                Intent intent = new Intent(getActivity(), ScannerActivity.class);
                Display display = getActivity().getWindowManager().getDefaultDisplay();

                if(display.getWidth() == display.getHeight()) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else if(display.getWidth() < display.getHeight()) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

                startActivityForResult(intent, REQUEST_CODE_SCAN_PICTURE);
            }
            catch (IllegalStateException e) {
            }
        }
    }

    private void openPageNumberSelection() {
        if(isAdded()) {
            try {
                // The page-number dialog gets the displayed page's background colour with the
                // current settings and answers through onPageNumberSelected or
                // onPageNumberNotSelected.
                PageNumberDialogFragment.getInstance(
                        viewModel.pageNumberData,
                        viewModel.pagesDataList.get(viewFlipper.getDisplayedChild()).backgroundColor,
                        this
                ).show(getActivity().getSupportFragmentManager(), PageNumberDialogFragment.FRAGMENT_TAG);
            }
            catch (IllegalStateException e) {
            }
        }
    }

    private void openAlignmentSelection() {
        if(isAdded()) {
            try {
                AlignmentDialogFragment.getInstance(
                        viewModel.pagesDataList.get(viewFlipper.getDisplayedChild()).gravity,
                        this
                ).show(getActivity().getSupportFragmentManager(), AlignmentDialogFragment.FRAGMENT_TAG);
            }
            catch (IllegalStateException e) {
            }
        }
    }

    private void openPageColorSelection() {
        if(isAdded()) {
            try {
                PageColorDialogFragment.getInstance(
                        viewModel.pagesDataList.get(viewFlipper.getDisplayedChild()).backgroundColor,
                        this
                ).show(getActivity().getSupportFragmentManager(), PageColorDialogFragment.FRAGMENT_TAG);
            }
            catch(IllegalStateException e) {
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the displayed page and flattens historyMap into two parallel lists in the view
        // model. onCreateView zips them back by position.
        super.onSaveInstanceState(outState);
        viewModel.displayedPage = viewFlipper != null? viewFlipper.getDisplayedChild() : 0;
        viewModel.historyIdList.clear();
        viewModel.historyList.clear();

        for(Integer id : historyMap.keySet()) {
            viewModel.historyIdList.add(id);
            viewModel.historyList.add(historyMap.get(id));
        }
    }

    private void onPreviousClicked() {
        // The slide direction is set before moving, and the newly shown page is resumed.
        if (viewFlipper.getDisplayedChild() > 0) {
            viewFlipper.setInAnimation(slideInLeft);
            viewFlipper.setOutAnimation(slideOutRight);
            viewFlipper.showPrevious();
            final PageWidget pageWidget = (PageWidget) viewFlipper.getCurrentView();
            pageWidget.onResume();
        }
    }

    private void onNextClicked() {
        if (viewFlipper.getDisplayedChild() < viewFlipper.getChildCount() - 1) {
            viewFlipper.setInAnimation(slideInRight);
            viewFlipper.setOutAnimation(slideOutLeft);
            viewFlipper.showNext();
            final PageWidget pageWidget = (PageWidget) viewFlipper.getCurrentView();
            pageWidget.onResume();
        }
    }

    /**
     * Shows the previous arrow everywhere except the first page and the next arrow everywhere
     * except the last. One page or none hides both. Nothing happens before initView has bound the
     * buttons.
     */
    private void updateButtonsVisibility() {
        if (navPrevButton == null || navNextButton == null) {
            return;
        }

        if (viewFlipper.getChildCount() <= 1) {
            navPrevButton.setVisibility(View.GONE);
            navNextButton.setVisibility(View.GONE);
            return;
        }

        if (viewFlipper.getDisplayedChild() == 0) {
            navPrevButton.setVisibility(View.GONE);
            navNextButton.setVisibility(View.VISIBLE);
        }
        else if(viewFlipper.getDisplayedChild() == viewFlipper.getChildCount() - 1) {
            navPrevButton.setVisibility(View.VISIBLE);
            navNextButton.setVisibility(View.GONE);
        }
        else {
            navPrevButton.setVisibility(View.VISIBLE);
            navNextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the dragged layout and records its left and top margins as the image's x and y. A
     * displayed page outside the page list is ignored.
     */
    public void updateSelectedImagePosition(RelativeLayout.LayoutParams layoutParams) {
        try {
            selectedImageView.setLayoutParams(layoutParams);
            int currentPage = viewFlipper.getDisplayedChild();
            ImageData imageData = getImageDataById(viewModel.pagesDataList.get(currentPage).imagesData, (Long) selectedImageView.getTag());

            if(imageData != null) {
                imageData.x = layoutParams.leftMargin;
                imageData.y = layoutParams.topMargin;
            }
        }
        catch(IndexOutOfBoundsException e) {
        }
    }

    /**
     * Resizes the view to the stored size times scale, so 200 x 100 at 2.0 gives 400 x 200. It
     * keeps the margins, applies the matrix and records the scale. Any exception, including having
     * no selected image, is ignored.
     */
    public void updateSelectedImageMatrix(Matrix matrix, float scale) {
        try {
            int currentPage = viewFlipper.getDisplayedChild();
            ImageData imageData = getImageDataById(viewModel.pagesDataList.get(currentPage).imagesData, (Long) selectedImageView.getTag());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (imageData.width * scale), (int) (imageData.height * scale));
            params.leftMargin = ((RelativeLayout.LayoutParams) selectedImageView.getLayoutParams()).leftMargin;
            params.topMargin = ((RelativeLayout.LayoutParams) selectedImageView.getLayoutParams()).topMargin;
            params.rightMargin = ((RelativeLayout.LayoutParams) selectedImageView.getLayoutParams()).rightMargin;
            params.bottomMargin = ((RelativeLayout.LayoutParams) selectedImageView.getLayoutParams()).bottomMargin;
            selectedImageView.setLayoutParams(params);
            selectedImageView.setImageMatrix(matrix);
            imageData.scale = scale;
        }
        catch(Exception e) {
        }
    }

    public void invalidatePage() {
        viewFlipper.getCurrentView().invalidate();
    }

    private void cancelImageTasks() {
        if(imageTasksMap != null) {
            // removeImageTask runs later from onCancelled, so the map is not changed while this
            // loop reads it.
            for (String key : imageTasksMap.keySet()) {
                cancelImageTask(key, imageTasksMap.get(key));
            }
        }
    }

    /**
     * A live task is cancelled and removes itself in onCancelled. A null entry is removed
     * directly.
     */
    private void cancelImageTask(final String id, final LoadAsyncTask loadImageAsyncTask) {
        if(loadImageAsyncTask != null) {
            loadImageAsyncTask.cancel(true);
        }
        else {
            removeImageTask(id);
        }
    }

    /**
     * Drops the task and refreshes the menu. When nothing is left it hides the progress bar and,
     * in presentation, shows the create-PDF button.
     */
    private synchronized void removeImageTask(final String id) {
        imageTasksMap.remove(id);

        if(isAdded()) {
            getActivity().invalidateOptionsMenu();
        }

        if(imageTasksMap.size() == 0) {
            hideImageProgressBar();

            if(viewModel.isPresenting) {
                createPdfButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Linear search returning the first ImageData with the id, or null when none matches.
     */
    private ImageData getImageDataById(List<ImageData> list, long id) {
        for(ImageData imageData : list) {
            if(imageData.id == id) {
                return imageData;
            }
        }

        return null;
    }

    /**
     * Index of the first ImageData with the id, or -1 when none matches.
     */
    private int getImageDataPositionById(List<ImageData> list, long id) {
        for(int i = 0; i < list.size(); i++) {
            if(list.get(i).id == id) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onScrolled(int distance) {
        // Reported by page widgets while a page scrolls. onTouch then ignores the tap that ends
        // the scroll.
        this.isScrolled = true;
    }

    /**
     * Without the camera permission this only requests it, and onRequestPermissionsResult
     * re-enters here. With it, the document is saved and OCR starts.
     */
    private void doScan() {
        if (permissionsNotGranted()) {
            requestPermissions(REQUEST_CAMERA);
        } else {
            saveDocument();
            onScanSelected();
        }
    }

    private void doScanPicture() {
        if (permissionsNotGranted()) {
            requestPermissions(REQUEST_CAMERA_PICTURE);
        } else {
            saveDocument();
            onScanPictureSelected();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // On a grant, the flow re-runs and checks the permission again. A denial or an empty
        // result shows the explanation dialog.
        switch (requestCode) {
            case REQUEST_CAMERA_PICTURE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (permissionsNotGranted()) {
                        requestPermissions(REQUEST_CAMERA_PICTURE);
                    } else {
                        doScanPicture();
                    }
                } else {
                    permissionAlert();
                }

                break;
            }

            case REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (permissionsNotGranted()) {
                        requestPermissions(REQUEST_CAMERA);
                    } else {
                        doScan();
                    }
                } else {
                    permissionAlert();
                }

                break;
            }
        }
    }

    public void permissionAlert() {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getString(R.string.camera_permission_required));
        alertDialog.setMessage(getString(R.string.camera_permission_message));
        alertDialog.setPositiveButton("OK", null);
        alertDialog.create().show();
    }

    /**
     * Only the camera permission is checked.
     */
    private boolean permissionsNotGranted() {
        final int camera = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA);

        if (camera != PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    private void requestPermissions(int requestCode) {
        final int camera = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA);

        if (camera != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                    android.Manifest.permission.CAMERA
            }, requestCode);
        }
    }

    /***
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface CreatorListener {
        void onDocumentDiscarded();
    }

    /**
     * Base for the decode tasks. The id keys imageTasksMap, and cancellation removes the task from
     * it, so a cancelled task counts as finished for the progress bar and the create-PDF button.
     */
    private abstract class LoadAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        private String id;

        public LoadAsyncTask() {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            removeImageTask(id);
        }

        public String getId() {
            return id;
        }

        public void setId(final String id) {
            this.id = id;
        }
    }

    private class LoadBackgroundImageAsyncTask extends LoadAsyncTask {
        private final PageWidget view;
        private final int displayedChild;
        private final PageData pageData;

        public LoadBackgroundImageAsyncTask(PageWidget view, int displayedChild, PageData pageData) {
            // The id is the object's toString, the class name plus hash code, taken in the
            // constructor before execute.
            super.setId(toString());
            this.view = view;
            this.displayedChild = displayedChild;
            this.pageData = pageData;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar is shown on the main thread before each decode. removeImageTask
            // hides it when the map empties.
            showImageProgressBar();
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            try {
                // Cancellation is checked before and after decoding, so a cancelled task skips the
                // work and returns null.
                if (isCancelled()) {
                    return null;
                }

                Bitmap bitmap = null;
                Uri uri;

                try {
                    bitmap = getImageBitmap(pageData.internalBackgroundUri);
                    // The uri that was actually decoded is kept so the orientation lookup queries
                    // the same source. viewModel.uri is left alone: it may hold a shared picture
                    // that waits for the user's choice.
                    uri = pageData.internalBackgroundUri;
                }
                catch(Exception e1) {
                    // The original uri is the fallback when decoding the local copy throws. A page
                    // with no original background gives up here, with no bitmap.
                    if(pageData.originalBackgroundFileUri == null) {
                        return null;
                    }

                    bitmap = getImageBitmap(pageData.originalBackgroundFileUri);
                    uri = pageData.originalBackgroundFileUri;
                }

                if(isCancelled()) {
                    return null;
                }

                if(bitmap != null) {
                    return applyExifOrientation(bitmap, uri);
                }
            }
            catch(Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // The background is set only while the fragment is attached. The task is unregistered
            // either way.
            if(isAdded() && bitmap != null) {
                view.setBackgroundImage(bitmap);
            }

            removeImageTask(getId());
        }

        /**
         * Queries the ORIENTATION column for the decoded uri. A null cursor or no row leaves the
         * angle at 0; otherwise the bitmap is redrawn through a matrix rotated by that angle, so
         * 90 gives a portrait bitmap from a landscape one.
         */
        Bitmap applyExifOrientation(Bitmap bitmap, Uri uri) {
            String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
            int degree = 0;

            // The cursor is closed once read, so the loads repeated on each restore do not pile
            // cursors up.
            try(Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null)) {
                if(cursor != null && cursor.moveToFirst()) {
                    int orientationColumnIndex = cursor.getColumnIndex(projection[0]);
                    degree = cursor.getInt(orientationColumnIndex);
                }
            }

            Matrix matrix = new Matrix();
            matrix.preRotate(degree);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        public void fixExifRotation(Bitmap bitmap, String imagePath) throws IOException {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateImage(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateImage(bitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateImage(bitmap, 270);
                    break;
            }
        }

        /**
         * Returns a bitmap rotated by angle degrees, with positive angles turning clockwise, drawn
         * with filtering.
         */
        public Bitmap rotateImage(Bitmap source, float angle) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
    }

    /**
     * setSelectedImageView makes the new view the selected image. addToImagesDataList appends the
     * ImageData to the displayed page's list on success. restored gives the view this fragment's
     * touch handling instead of the edit listener.
     */
    private class LoadImageAsyncTask extends LoadAsyncTask {
        private final ImageData imageData;
        private final ViewGroup rootView;
        private final boolean setSelectedImageView;
        private final boolean addToImagesDataList;
        private final boolean restored;

        public LoadImageAsyncTask(final ViewGroup rootView, ImageData imageData, boolean setSelectedImageView, boolean addToImagesDataList, boolean restored) {
            super.setId(toString());
            this.imageData = imageData;
            this.rootView = rootView;
            this.setSelectedImageView = setSelectedImageView;
            this.addToImagesDataList = addToImagesDataList;
            this.restored = restored;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showImageProgressBar();
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            try {
                if (isCancelled()) {
                    return null;
                }

                Bitmap bitmap;

                // Decodes the local copy and falls back to the original uri when that throws. A
                // failure of the fallback too ends in the outer catch and returns null.
                try {
                    bitmap = getImageBitmap(imageData.internalFileUri);
                } catch (Exception e1) {
                    bitmap = getImageBitmap(imageData.originalFileUri);
                }

                if(isCancelled()) {
                    return null;
                }

                if (bitmap != null) {
                    Bitmap rotatedBitmap = GraphicsUtils.rotateImage(bitmap, imageData.angle);

                    if (isCancelled()) {
                        return null;
                    }

                    // Width and height are filled in only when one of them is 0, from the rotated
                    // bitmap times scale: an 800 x 600 bitmap at scale 0.5 records 400 x 300.
                    if (imageData.width == 0 || imageData.height == 0) {
                        imageData.width = (int) (rotatedBitmap.getWidth() * imageData.scale);
                        imageData.height = (int) (rotatedBitmap.getHeight() * imageData.scale);
                    }

                    return rotatedBitmap;
                }
            }
            catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The image is added to the data of the page displayed when the decode finishes.
            final int currentPage = viewFlipper.getDisplayedChild();

            if (isAdded()) {
                // A failed decode leaves image edit mode without adding a view or data.
                if (bitmap == null) {
                    disableImageViewEdit();
                } else {
                    if(addToImagesDataList) {
                        viewModel.pagesDataList.get(currentPage).imagesData.add(imageData);
                    }

                    final ImageView imageView = new ImageView(getActivity());
                    // A generated id lets the long-click listener in disableImageViewEdit find
                    // this view again. The tag carries the ImageData id for lookups in the page
                    // data.
                    imageView.setId(View.generateViewId());
                    imageView.setTag(imageData.id);
                    imageView.setImageBitmap(bitmap);
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);

                    // Presentation and restored images go through onTouch for taps and swipes. A
                    // newly added image forwards its touches to the activity, and the flipper
                    // stops taking swipes while it is placed.
                    if (viewModel.isPresenting || restored) {
                        imageView.setOnTouchListener(DocumentEditorFragment.this);
                    } else {
                        viewFlipper.setOnTouchListener(null);
                        imageView.setOnTouchListener(editTouchListener);
                    }

                    // Long press selects the image for editing, but only when no image is selected
                    // and the document is not being presented. It then tints the image and routes
                    // its touches to the activity.
                    imageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if (selectedImageView == null && !viewModel.isPresenting) {
                                imageView.setLongClickable(false);
                                selectedImageView = imageView;
                                selectedImageView.setColorFilter(getColorFromResource(R.color.selected_image_tint));
                                selectedImageView.setBackgroundColor(getColorFromResource(R.color.selected_image_tint));
                                enableImageViewEdit();
                                selectedImageView.setOnTouchListener(editTouchListener);
                                return true;
                            }

                            return false;
                        }
                    });

                    // The layout uses the stored size times scale at x and y as margins, and the
                    // matrix scales the bitmap by the same factor.
                    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (imageData.width * imageData.scale), (int) (imageData.height * imageData.scale));
                    params.leftMargin = imageData.x;
                    params.topMargin = imageData.y;
                    params.rightMargin = 0;
                    params.bottomMargin = 0;
                    imageView.setLayoutParams(params);
                    Matrix matrix = new Matrix();
                    matrix.setScale(imageData.scale, imageData.scale);
                    imageView.setImageMatrix(matrix);
                    rootView.addView(imageView);

                    // A newly picked image starts selected and tinted, matching the image edit
                    // mode that onImageSelected enters.
                    if(setSelectedImageView) {
                        selectedImageView = imageView;
                        selectedImageView.setColorFilter(getColorFromResource(R.color.selected_image_tint));
                        selectedImageView.setBackgroundColor(getColorFromResource(R.color.selected_image_tint));
                    }
                }
            }

            // The task is unregistered on every path, so a failed or detached load still lets the
            // progress bar clear.
            removeImageTask(getId());
        }
    }
}
