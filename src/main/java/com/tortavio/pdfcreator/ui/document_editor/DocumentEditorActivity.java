/*
 * Hosts the document editor and decides how it opens. An image or text shared or viewed from
 * outside is either handed to the open editor or goes to a dialog asking for document type and
 * name, whose callbacks then open a DocumentEditorFragment. An in-app intent naming a file and
 * type opens it directly. A counter raised on resume and on discard shows an interstitial ad once
 * it reaches five while the activity is in the foreground. Touches drag the editor's selected
 * image by its layout margins, and a second finger switches to pinch scaling.
 */
package com.tortavio.pdfcreator.ui.document_editor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.ads.DbdInterAd;
import com.tortavio.pdfcreator.ui.document_editor.widget.PageWidget;
import com.tortavio.pdfcreator.ui.file_list.MainActivity;
import com.tortavio.pdfcreator.utils.PlatformUtils;
import com.tortavio.pdfcreator.utils.SharedPrefUtils;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives the editor's discard callback and the two intent dialogs' callbacks, which carry the
 * chosen file name and type or report a cancel.
 */
public class DocumentEditorActivity extends AppCompatActivity implements DocumentEditorFragment.CreatorListener,
        DocumentFromTextIntentDialogFragment.DocumentFromTextIntentListener,
        DocumentFromImageIntentDialogFragment.DocumentFromImageIntentListener {
    /**
     * Extra keys read by handleNewPDFIntent: the document type as an int, the file name, and an
     * action string.
     */
    public static final String EXTRA_DOCUMENT_TYPE = "documentType";
    public final static String EXTRA_FILE_NAME = "fileName";
    public static final String EXTRA_ACTION = "action";

    private static final String TAG = "DocumentEditorActivity";
    /**
     * Only VALUE_ACTION_RESTORE_FILE changes behaviour; a missing action or any other value,
     * VALUE_ACTION_NEW_FILE included, creates a new document.
     */
    public static final String VALUE_ACTION_NEW_FILE = "newFile";
    public static final String VALUE_ACTION_RESTORE_FILE = "restoreFile";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the outside-intent
     * flag and the ad counter survive recreation.
     */
    private static final String KEY_STARTED_FROM_INTENT = "startedFromIntent";
    private static final String KEY_INTER_COUNTER = "interCounter";
    /**
     * Raised by increaseInterCounter; when it reaches 5 it goes back to 0 and an interstitial is
     * attempted.
     */
    private int interCounter = 0;

    DbdInterAd dbdInterAd;

    private static final int PERMISSIONS_SCAN_REQUEST_CODE = 1111;
    private static final int PERMISSIONS_SCAN_PICTURE_REQUEST_CODE = 2222;
    private static final int PERMISSIONS_ALIGNMENT_REQUEST_CODE = 3333;
    private static final int PERMISSIONS_FONT_REQUEST_CODE = 666;
    private static final int PERMISSIONS_PAGE_COLOR_REQUEST_CODE = 999;
    private static final int PERMISSIONS_PAGE_NUMBER_REQUEST_CODE = 777;
    private static final int PERMISSIONS_SIGNATURE_REQUEST_CODE = 888;
    /**
     * Read from the "npa" and "gdpr" boolean extras of the current intent in onCreate, defaulting
     * to false; npa is passed to the interstitial wrapper in startAds.
     */
    public Boolean gdpr = false;
    public Boolean npa = false;


    /**
     * The scale is cumulative across gestures, since onScale multiplies it by each factor; two
     * pinches of 1.5 and 2 give 3, set as a uniform scale on the matrix.
     */
    private Matrix matrix = new Matrix();
    private float scale = 1f;
    private ScaleGestureDetector scaleGestureDetector;

    /**
     * True between onResume and onPause; showInter does nothing while it is false.
     */
    private AtomicBoolean canShowInter;

    /**
     * Compared by exact match with Locale.toString values such as "de_DE" or bare "fr", so "de_AT"
     * or "fr_CA" do not match.
     */
    public static final List<String> requiredLanguages = Arrays.asList(
            "as_IN", "bn_IN", "brx_IN", "en_IN", "gu_IN", "hi", "hi_IN", "kn_IN", "ks_IN",
            "kok_IN", "ml", "ml_IN", "mr", "mr_IN", "ne_IN", "or", "or_IN", "pa_IN", "ta_IN",
            "te", "te_IN", "bo_IN", "ur_IN", "chr_US", "en_US", "haw_US", "lkt_US", "es_US",
            "br_FR", "ca_FR", "fr", "fr_FR", "gsw_FR", "eu_ES", "ca_ES", "gl_ES", "es", "es_ES",
            "ca_IT", "fur_IT", "it_IT", "it", "ksh_DE", "en_DE", "de_DE", "dsb", "dsb_DE", "hsb",
            "hsb_DE", "de", "kw_GB", "en_GB", "gd_GB", "cy_GB", "en", "pt_BR", "pt"
    );

    /**
     * Looked up by tag on each touch event and read later by ScaleListener.onScale; the locals of
     * the same name in other methods do not touch it.
     */
    private DocumentEditorFragment documentEditorFragment;

    /**
     * Offset from the touch point to the image's left and top margins, taken at ACTION_DOWN. A
     * touch at x 300 on an image with leftMargin 100 gives xDelta 200, and a move to 350 sets
     * leftMargin to 150, keeping the grab point under the finger.
     */
    private int xDelta;
    private int yDelta;
    private boolean startedFromIntent;
    /**
     * Touch state: DRAG on the first finger down, SCALE once a second finger lands, NONE when any
     * finger lifts.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int SCALE = 2;
    int state;
    /**
     * Set only in the Mobile Ads initialization callback; until then resumes are not counted.
     */
    private boolean canInter = false;

    /**
     * When false, the next increaseInterCounter call only sets it back to true and skips one
     * count.
     */
    private boolean canIncreaseInterCounter = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // containsKey guards keep the field defaults on a fresh start.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_INTER_COUNTER))
            interCounter = savedInstanceState.getInt(KEY_INTER_COUNTER);
        
        // A restored true is kept; a fresh launch from an outside intent sets it to true below.
        startedFromIntent = false;
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_STARTED_FROM_INTENT))
            startedFromIntent = savedInstanceState.getBoolean(KEY_STARTED_FROM_INTENT);

        canShowInter = new AtomicBoolean(false);
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());

        setContentView(R.layout.activity_pdf);
        setSupportActionBar(findViewById(R.id.toolbar));

        // A null result means an in-app launch. On recreation the fragment manager restores the
        // editor, so the in-app intent is handled only on the first creation.
        IntentDataType dataType = handleIntent(getIntent());
        if (dataType == null) {
            if (savedInstanceState == null)
                handleNewPDFIntent(getIntent());
        } else {
            // let's consume the intent
            setIntent(new Intent(Intent.ACTION_MAIN));

            // The uri takes precedence. If both are null, for example a SEND without EXTRA_TEXT,
            // nothing opens and the flag stays as it was.
            if (dataType.uri != null) {
                startedFromIntent = true;
                setPdfCreatorFragmentForIntent(dataType.uri);
            } else if (dataType.text != null) {
                startedFromIntent = true;
                setPdfCreatorFragmentForIntent(dataType.text);
            }
        }

        // This runs after a consumed outside intent was replaced by a bare ACTION_MAIN intent, so
        // in that case both flags read as false.
        npa = getIntent().getBooleanExtra("npa",false);
        gdpr = getIntent().getBooleanExtra("gdpr",false);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                canInter = true;
            }
        });
        startAds();

    }

    /**
     * Must run after npa is read in onCreate, since the wrapper is built with it before the
     * interstitial starts loading.
     */
    private void startAds() {
        MobileAds.initialize(this, initializationStatus -> {});
        dbdInterAd = new DbdInterAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",npa);
        dbdInterAd.loadInterstitial(this);
    }

    /**
     * Uses the default Locale, while checkLanguageN uses the first entry of the default
     * LocaleList; both need an exact entry in requiredLanguages.
     */
    private boolean checkLanguage() {
        String locale = Locale.getDefault().toString();
        return requiredLanguages.contains(locale);
    }

    private boolean checkLanguageN() {
        LocaleList localeList = LocaleList.getDefault();
        return LocaleList.getDefault() != null && requiredLanguages.contains(localeList.get(0).toString());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved next to the counter so a recreated activity still returns to MainActivity on exit.
        outState.putBoolean(KEY_STARTED_FROM_INTENT, startedFromIntent);
        outState.putInt(KEY_INTER_COUNTER, interCounter);
    }

    /**
     * Handles the start of a pdf creator intent initiated from within the app.
     *
     * @param intent
     */
    private void handleNewPDFIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
        String action = intent.getStringExtra(EXTRA_ACTION);
        // A restore needs the exact VALUE_ACTION_RESTORE_FILE string; the new-file path falls back
        // to PageWidget.TYPE_TEXT when no type extra is present.
        if (TextUtils.isEmpty(action) || !VALUE_ACTION_RESTORE_FILE.equals(action)) {
            setPdfCreatorFragment(fileName, intent.getIntExtra(EXTRA_DOCUMENT_TYPE, PageWidget.TYPE_TEXT));
        } else {
            // restoring document
            try {
                // Bundle.getInt gives 0 for a missing key. If the extras are null the call throws,
                // and the catch retries through getIntExtra with TYPE_TEXT as the default.
                Bundle bundle = intent.getExtras();
                openPdfCreatorFragment(DocumentEditorFragment.newInstanceDocumentDataFile(fileName,
                        bundle.getInt(EXTRA_DOCUMENT_TYPE)));
            } catch (Exception ex) {
                openPdfCreatorFragment(DocumentEditorFragment.newInstanceDocumentDataFile(fileName,
                        intent.getIntExtra(EXTRA_DOCUMENT_TYPE, PageWidget.TYPE_TEXT)));
            }
        }
    }

    @Override
    public void onResume() {
        // Ads may show again once the activity is back in front; onPause stops them.
        canShowInter.set(true);
        // Resumes are counted only after the ad SDK has finished initializing.
        if (canInter) {
            increaseInterCounter();
        }
        super.onResume();
    }

    /**
     * Handles a pdf creator intent initiated from outside the app.
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Unlike onCreate, this takes the text branch whenever the uri is null, so null text can
        // reach the editor or dialog. It does not change startedFromIntent or replace the intent.
        IntentDataType dataType = handleIntent(intent);
        if (dataType != null) {
            if (dataType.uri != null) {
                setPdfCreatorFragmentForIntent(dataType.uri);
            } else {
                setPdfCreatorFragmentForIntent(dataType.text);
            }
        }
    }

    /**
     * If this is an image or text intent, we process it here and return the IntentDataType holding
     * the appropriate URI or text
     *
     * @param intent
     */
    private IntentDataType handleIntent(Intent intent) {
        // Returns null when the intent is null, has no MIME type, or is ACTION_MAIN. Any exception
        // inside the try keeps whatever ret already holds, so a failed file read returns the
        // object with null text.
        IntentDataType ret = null;
        if (intent != null && intent.getType() != null
                && !intent.getAction().equals(Intent.ACTION_MAIN)) {
            try {
                // Image intents provide the URI through the data for VIEW and through EXTRA_STREAM
                // for SEND. Text intents read EXTRA_TEXT for both actions, and for VIEW without it
                // the text behind the data URI.
                if (intent.getType().startsWith("image/")) {
                    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                        ret = new IntentDataType(intent.getData());
                    } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                        ret = new IntentDataType((Uri) intent.getExtras().get(Intent.EXTRA_STREAM));
                    }
                } else if (intent.getType().startsWith("text/")) {
                    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                        ret = new IntentDataType(intent.getStringExtra(Intent.EXTRA_TEXT));
                        // A viewed text file comes as a data URI, without the text extra.
                        if (ret.text == null && intent.getData() != null) {
                            try (Scanner scanner = new Scanner(getContentResolver().openInputStream(intent.getData()), "UTF-8")) {
                                // The "\\A" delimiter makes next() return the whole stream as one
                                // token, and an empty stream gives "".
                                ret = new IntentDataType(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
                            }
                        }
                    } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                        ret = new IntentDataType(intent.getStringExtra(Intent.EXTRA_TEXT));
                    }
                }
            } catch (Exception ex) {

            }
        }
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here so an interstitial reached through the counter is not shown while the
        // activity is paused.
        canShowInter.set(false);
    }

    /**
     * Example: a counter at 4 becomes 5, resets to 0 and calls showInter. If showInter declines
     * because the activity is paused, that count is still lost.
     */
    private void increaseInterCounter() {
        if (!canIncreaseInterCounter) {
            canIncreaseInterCounter = true;
            return;
        }
        if (++interCounter >= 5) {
            interCounter = 0;
            showInter();
        }
    }

    public void showInter(){
        // An ad needs both the foreground flag and a built wrapper; the counter is reset again
        // when one is shown directly.
        if (canShowInter.get()) {
            if(dbdInterAd != null){
                interCounter = 0;
                dbdInterAd.showInterstitial(this,()->{
                    return null;
                });
            }
        }
    }

    /**
     * Returns to the list of existing files.
     */
    public void setFileListFragment() {
        goToMainActivity();
    }

    @Override
    public void onDocumentTypeAndNameSelectedForText(Bundle extras) {
        // An empty file name shows a toast and reopens the type-and-name dialog with the same
        // text. A name of only spaces passes here, unlike the image callback below.
        String fileName = extras.getString(DocumentFromTextIntentDialogFragment.KEY_FILE_NAME);
        String text = extras.getString(DocumentFromTextIntentDialogFragment.KEY_TEXT);
        if (TextUtils.isEmpty(fileName)) {
            Toast.makeText(this, R.string.file_name_error, Toast.LENGTH_SHORT).show();
            setPdfCreatorFragmentForIntent(text);
        } else {
            openPdfCreatorFragment(DocumentEditorFragment.newInstanceText(text, fileName));
        }
    }


    @Override
    public void onTextIntentCancelled() {
        goToMainActivity();
    }

    /**
     * Any type other than TYPE_IMAGE opens a text document.
     */
    public void setPdfCreatorFragment(String fileName, int type) {
        DocumentEditorFragment documentEditorFragment = null;
        switch (type) {
            case PageWidget.TYPE_TEXT: {
                documentEditorFragment = DocumentEditorFragment.newInstanceTextDocument(fileName);
                break;
            }
            case PageWidget.TYPE_IMAGE: {
                documentEditorFragment = DocumentEditorFragment.newInstanceImageDocument(fileName);
                break;
            }
            // Unknown type values fall back to a text document, the same as TYPE_TEXT.
            default:
                documentEditorFragment = DocumentEditorFragment.newInstanceTextDocument(fileName);
        }
        openPdfCreatorFragment(documentEditorFragment);
    }

    /**
     * Returns null when the container holds no fragment or a fragment of another class; callers
     * treat null as "no editor open yet".
     */
    private DocumentEditorFragment getCurrentPDFCreatorFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment == null || !(fragment instanceof DocumentEditorFragment))
            return null;
        return (DocumentEditorFragment) fragment;
    }

    private void goToMainActivity() {
        // MainActivity is started only when the editor was launched from an outside intent;
        // otherwise finishing alone leaves the editor.
        if (startedFromIntent) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * With no editor open, the dialog collects type and name first and its callback opens the
     * editor. Otherwise the image is added to the open document.
     */
    private void setPdfCreatorFragmentForIntent(Uri uri) {
        DocumentEditorFragment documentEditorFragment = getCurrentPDFCreatorFragment();
        if (documentEditorFragment == null) {
            // we create the fragment after the user selects document type and name
            DocumentFromImageIntentDialogFragment.getInstance(uri).show(getSupportFragmentManager(),
                    "DocumentFromImageIntentDialogFragmentTag");
        } else {
            documentEditorFragment.addImageFromIntent(uri);
        }
    }

    private void setPdfCreatorFragmentForIntent(String text) {
        DocumentEditorFragment documentEditorFragment = getCurrentPDFCreatorFragment();
        if (documentEditorFragment == null) {
            // we create the fragment after the user selects document type and name
            DocumentFromTextIntentDialogFragment.getInstance(text).show(getSupportFragmentManager(),
                    "DocumentFromTextIntentDialogFragmentTag");
        } else {
            documentEditorFragment.addTextFromIntent(text);
        }
    }

    /**
     * The commit runs asynchronously. A lookup by container or tag right after this call may not
     * see the new fragment yet.
     */
    private void openPdfCreatorFragment(DocumentEditorFragment documentEditorFragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The animations apply to the operations added after them, so they come first.
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(R.id.fragment_container, documentEditorFragment, DocumentEditorFragment.FRAGMENT_TAG);
        ft.addToBackStack(DocumentEditorFragment.FRAGMENT_TAG);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // The editor first gets a chance to consume Back by revealing its hidden bar. The
        // confirmation dialog can be turned off for good through its neutral button, and "No"
        // leaves the editor open.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof DocumentEditorFragment) {
            if (((DocumentEditorFragment) fragment).showBarIfHidden())
                return;
            if (SharedPrefUtils.isShowSaveDialog(this)) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.close_document_title))
                        .setMessage(getString(R.string.close_document_message))
                        .setIcon(R.drawable.ic_warning_white_36dp)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DocumentEditorActivity.this.goToMainActivity();
                            }

                        })
                        .setNeutralButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPrefUtils.setShowSaveDialog(DocumentEditorActivity.this, false);
                                DocumentEditorActivity.this.goToMainActivity();
                            }

                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            } else {
                goToMainActivity();
            }
        } else {
            // Without an editor on screen, the activity finishes without the MainActivity
            // redirect.
            finish();
        }
    }

    @Override
    public void onDocumentTypeAndNameSelectedForImage(Bundle extras) {
        String fileName = extras.getString(DocumentFromImageIntentDialogFragment.KEY_FILE_NAME);
        int type = extras.getInt(DocumentFromImageIntentDialogFragment.KEY_TYPE);
        Uri uri = extras.getParcelable(DocumentFromImageIntentDialogFragment.KEY_URI);
        // The name is trimmed before the emptiness check, so blank names reopen the dialog with
        // the same uri.
        if (fileName == null || TextUtils.isEmpty(fileName.trim())) {
            Toast.makeText(this, R.string.file_name_error, Toast.LENGTH_SHORT).show();
            setPdfCreatorFragmentForIntent(uri);
        } else {
            openPdfCreatorFragment(DocumentEditorFragment.newInstanceImageUri(uri, type, fileName));
        }
    }

    @Override
    public void onImageIntentCancelled() {
        goToMainActivity();
    }

    @Override
    public void onDocumentDiscarded() {
        // A discard also counts toward the interstitial, in addition to the count made on each
        // resume.
        setFileListFragment();
        increaseInterCounter();
        PlatformUtils.hideKeyboard(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false, not consuming the event, when no editor is found by tag or no image is
        // selected. Raw screen coordinates are used so the offset stays valid while the view
        // moves.
        documentEditorFragment = (DocumentEditorFragment) getSupportFragmentManager()
                .findFragmentByTag(DocumentEditorFragment.FRAGMENT_TAG);
        if (documentEditorFragment == null || documentEditorFragment.getSelectedImageView() == null)
            return false;
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                state = DRAG;
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) documentEditorFragment
                        .getSelectedImageView().getLayoutParams();
                xDelta = x - lParams.leftMargin;
                yDelta = y - lParams.topMargin;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (state == DRAG) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) documentEditorFragment
                            .getSelectedImageView().getLayoutParams();
                    layoutParams.leftMargin = x - xDelta;
                    layoutParams.topMargin = y - yDelta;
                    // Right and bottom margins are cleared so only left and top place the view.
                    layoutParams.rightMargin = 0;
                    layoutParams.bottomMargin = 0;
                    documentEditorFragment.updateSelectedImagePosition(layoutParams);
                } else if (state == SCALE) {
                    // The detector only sees MOVE events while two fingers are down; DOWN and
                    // POINTER events are not passed to it.
                    scaleGestureDetector.onTouchEvent(event);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                state = NONE;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                state = SCALE;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                state = NONE;
                break;
            }
        }
        // The page is redrawn after every event that reaches here, including those that changed
        // nothing.
        documentEditorFragment.invalidatePage();
        return true;
    }


    /**
     * Scales the selected image through the editor held in the activity field, which onTouchEvent
     * has set before any MOVE event feeds the detector.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scale *= detector.getScaleFactor();
            matrix.setScale(scale, scale);
            documentEditorFragment.updateSelectedImageMatrix(matrix, scale);
            return true;
        }
    }


    /**
     * Each constructor sets one field and leaves the other null, though the value it sets may
     * itself be null.
     */
    private class IntentDataType {
        final Uri uri;
        final String text;

        public IntentDataType(Uri uri) {
            this.uri = uri;
            this.text = null;
        }

        public IntentDataType(String text) {
            this.uri = null;
            this.text = text;
        }
    }


}
