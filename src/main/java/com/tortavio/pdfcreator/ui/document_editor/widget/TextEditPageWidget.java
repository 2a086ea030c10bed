/*
 * A page widget that turns a PDFEditText into a small rich text editor, with a toolbar of style
 * toggles, undo and redo, and popup lists for font colour, background colour and font size. Typed
 * text goes through a text watcher that adds a span for each toggle that is on over the range just
 * typed, then keeps a copy of the text in the fragment's History under historyId. Styling a
 * selection works the other way round: updateSelectionStyle and removeAllStyles cut existing spans
 * around the selection and rewrite the text. The fragment holds the shared style state, so each
 * toggle change is written back to it and read again in init and onResume. The fromHistory flag
 * must be set before undo or redo calls setText, and clearingFormat is held true while
 * removeAllStyles rewrites the text, so the watcher skips recording those changes.
 */
package com.tortavio.pdfcreator.ui.document_editor.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MaskFilterSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SuggestionSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import com.tortavio.pdfcreator.R;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.tortavio.pdfcreator.ui.document_editor.DocumentEditorFragment;
import com.tortavio.pdfcreator.ui.document_editor.history.History;
import com.tortavio.pdfcreator.ui.document_editor.text_size.FontSizeDialogFragment;
import com.tortavio.pdfcreator.utils.CustomTypefaceSpan;
import com.tortavio.pdfcreator.utils.SharedPrefUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class TextEditPageWidget extends PageWidget implements FontSizeDialogFragment.OnSizeSelectedListener, View.OnClickListener, ColorPickerDialogListener {

    /**
     * Key into the fragment's History store for this page. It always equals the view id, and
     * setHistoryId changes both together.
     */
    private int historyId;

    /**
     * Built in code by initEditText, not inflated, and added to the editTextLayout container.
     * Every style and history operation reads and rewrites its Editable.
     */
    private PDFEditText editText;

    /**
     * Each style toggle's on state does two jobs: it shows whether a selection has that style, and
     * it decides which spans the typing watcher adds to new text.
     */
    private RichTextButton clearButton;
    private UndoButton undoButton;
    private RedoButton redoButton;
    private RichTextButton boldButton;
    private RichTextButton italicButton;
    private RichTextButton underlinedButton;
    private RichTextButton strikeThroughButton;
    private RichTextDoubleImageButton fontColorButton;
    /**
     * Built in code and never added to a layout in this class. Its current font is the one the
     * typing watcher puts on each run of new text.
     */
    public FontButton fontButton;
    private RichTextDoubleImageButton bgColorButton;
    private RichTextTextButton fontSizeButton;

    /**
     * Visible only when end-of-page mode is on and the text runs past the page. A tap hands the
     * overflow to the fragment to put on a new page.
     */
    private Button moveTextButton;

    /**
     * Owns the shared style state, the colour and size tables and the History objects. It also
     * receives the edit text's scroll offsets.
     */
    private DocumentEditorFragment fragment;

    /**
     * One popup per value list. Each is built by its matching set...ListPopupWindow method and
     * shown on a long press of the button it is anchored to.
     */
    private ListPopupWindow fontColorListPopup;
    private ListPopupWindow bgColorListPopup;
    private ListPopupWindow fontSizeListPopup;

    /**
     * Read from shared preferences at init, then changed by onRichTextEnabled and
     * onRichTextDisabled. The typing watcher adds spans whatever its value, but it records history
     * only while it is true.
     */
    private boolean isRichText;
    private RelativeLayout relativeLayout;

    // This is used to avoid adding edits to the history (such as styling) if the history has
    // initiated the set text
    private AtomicBoolean fromHistory;
    /**
     * True only inside removeAllStyles. The many setText calls made while spans are split are
     * therefore not each pushed to the history.
     */
    private AtomicBoolean clearingFormat;

    /**
     * Mirrors the end-of-page setting. Together with the edit text's out-of-page state, it decides
     * whether moveTextButton is shown.
     */
    private boolean isEndOfPage;

    /**
     * Start offset of the current run of typed text that one font span covers.
     * updateFontCaretPosition and checkFontCaretPosition move it, and the watcher pulls it back
     * when text is deleted before it.
     */
    int currentFontStart = 0;
    /**
     * When false, the next typed character starts a new font run instead of widening the last
     * span. The watcher sets it back to true once that first span exists.
     */
    boolean removeFontSpan = true;

    /**
     * The span covering the current font run. Null means no run has begun at the present caret, so
     * the watcher builds a new one.
     */
    CustomTypefaceSpan fontSpan;


    /**
     * Builds an empty editable page. The view id also serves as the history key.
     */
    public TextEditPageWidget(Context context, int id, int type, TextWatcher textWatcher, DocumentEditorFragment fragment) {
        super(context, type);
        setId(id);
        historyId = id;
        init(textWatcher, null, fragment);
    }

    /**
     * Builds a page with starting text. init sets that text before the history watcher is
     * attached, so it does not become an undo step.
     */
    public TextEditPageWidget(Context context, int id, int type, TextWatcher textWatcher, Spanned text, DocumentEditorFragment fragment) {
        super(context, type);
        setId(id);
        historyId = id;
        init(textWatcher, text, fragment);

        // A widget of TYPE_IMAGE built with text starts as read-only.
        if (type == TYPE_IMAGE) {
            disableTextEdit();
        }
    }

    /**
     * The bottom padding is never below 30 pixels. A padding of 10 gives 10, 10, 10 and 30 for
     * left, top, right and bottom, while 40 gives 40 on all four sides.
     */
    public void setPadding(int padding) {
        editText.setPadding(padding, padding, padding, Math.max(padding, 30));
    }

    /**
     * Sets the base typeface of the whole view. Font.DEFAULT uses the system default; any other
     * font is loaded from the assets by its assetName on each call.
     */
    public void setFont(Font font) {
        if (font.equals(Font.DEFAULT)) {
            editText.setTypeface(Typeface.DEFAULT);
        } else {
            editText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), font.assetName));
        }
    }

    /**
     * Editing counts as disabled exactly when the edit text is not enabled, which disableTextEdit
     * arranges.
     */
    public boolean isTextEditDisabled() {
        return !editText.isEnabled();
    }

    /**
     * Returns the end of the selection, which is the caret itself when nothing is selected.
     */
    public int getCaretPosition() {
        return editText.getSelectionEnd();
    }

    public void setCaretPosition(int position) {
        editText.setSelection(position);
    }

    /**
     * Makes the page read-only. It disables the edit text and swallows every touch. It hides the
     * view when the page is empty, turns rich text off, which also purges this page's history, and
     * closes the soft keyboard.
     */
    public void disableTextEdit() {
        editText.setEnabled(false);

        // Returning true consumes each touch, so none reaches the edit text, not even to move the
        // caret.
        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // An empty read-only page takes up no space, while one with text stays visible for
        // reading.
        if (TextUtils.isEmpty(editText.getText().toString())) {
            editText.setVisibility(View.GONE);
        } else {
            editText.setVisibility(View.VISIBLE);
        }

        // Resets every toggle and copies the off states into the fragment, in the same way a user
        // switching rich text off would.
        onRichTextDisabled();

        InputMethodManager inputMethodManager = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    /**
     * editText is null only if init has not run yet. The keyboard is hidden using the edit text's
     * own window token.
     */
    @Override
    public void onPause() {
        if (editText != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Re-reads the current colours and size from the fragment, which owns them, and runs
     * setupBackground again with the present display height.
     */
    @Override
    public void onResume() {
        setupBackground();

        fontColorButton.setSecondImageColor(fragment.getCurrentFontColor());
        bgColorButton.setSecondImageColor(fragment.getCurrentBgColor());
        fontSizeButton.setFontSize(fragment.getCurrentFontSize());

        // The move button needs both end-of-page mode and text that overflows the page right now.
        boolean outOfPage = editText.isOutOfPage();
        moveTextButton.setVisibility(isEndOfPage && outOfPage ? View.VISIBLE : View.GONE);
    }

    /**
     * Order matters: the layout must be inflated before any findViewById, and relativeLayout must
     * be found before initEditText adds the edit text into it. The starting toggle states are
     * copied from the fragment only after each button's listener is in place.
     */
    private void init(final TextWatcher textWatcher, Spanned text, final DocumentEditorFragment fragment)  {
        this.fragment = fragment;
        // The fragment receives the scroll offsets that the edit text's scroll listener forwards
        // in initEditText.
        editTextScrollListener = fragment;

        // The flag starts false: the history watcher is added after the initial text is set, so
        // it does not see that text, and the first edit is stored. The watcher resets the flag
        // after it skips one change.
        this.fromHistory = new AtomicBoolean(false);
        this.clearingFormat = new AtomicBoolean(false);
        // Rich text mode is a stored preference. It decides whether the toolbar shows and whether
        // edits are recorded.
        this.isRichText = SharedPrefUtils.isRichText(fragment.getActivity());

        // Inflates into this view itself, so each findViewById below searches inside this widget.
        inflate(getContext(), R.layout.text_edit_page_layout, this);

        relativeLayout = findViewById(R.id.linearLayout);
        backgroundImage = findViewById(R.id.backgroundImage);

        // Without rich text mode the toolbar and its layer take no space.
        findViewById(R.id.richTextLayout).setVisibility(isRichText ? View.VISIBLE : View.GONE);
        findViewById(R.id.richTextLayoutLayer).setVisibility(isRichText ? View.VISIBLE : View.GONE);

        moveTextButton = findViewById(R.id.moveTextButton);
        moveTextButton.setOnClickListener(this);

        clearButton = findViewById(R.id.clearButton);
        undoButton = findViewById(R.id.undoButton);
        redoButton = findViewById(R.id.redoButton);
        boldButton = findViewById(R.id.boldButton);
        // Each button learns which style it manages. The click handler, isStyled and
        // updateSelectionStyle all branch on this type.
        boldButton.setStyleType(RichTextButton.STYLE_TYPE_BOLD);
        italicButton = findViewById(R.id.italicButton);
        italicButton.setStyleType(RichTextButton.STYLE_TYPE_ITALIC);
        underlinedButton = findViewById(R.id.underlinedButton);
        underlinedButton.setStyleType(RichTextButton.STYLE_TYPE_UNDERLINED);
        strikeThroughButton = findViewById(R.id.strikeThroughButtonButton);
        strikeThroughButton.setStyleType(RichTextButton.STYLE_STRIKE_THROUGH);
        fontColorButton = findViewById(R.id.fontColorButton);
        fontColorButton.setStyleType(RichTextButton.STYLE_FONT_COLOR);
        // The colour bar under the button shows the chosen colour. The typing watcher reads that
        // colour from the button when it adds a span.
        fontColorButton.setSecondImageView(findViewById(R.id.fontColorBarImageView));
        fontColorButton.setSecondImageColor(fragment.getCurrentFontColor());
        fontButton = new FontButton(getContext());
        bgColorButton = findViewById(R.id.bgColorButton);
        bgColorButton.setStyleType(RichTextButton.STYLE_BG_COLOR);
        bgColorButton.setSecondImageView(findViewById(R.id.bgColorBarImageView));
        bgColorButton.setSecondImageColor(fragment.getCurrentBgColor());
        fontSizeButton = findViewById(R.id.fontSizeButton);
        fontSizeButton.setStyleType(RichTextButton.STYLE_FONT_SIZE);
        fontSizeButton.setTextView(findViewById(R.id.fontSizeTextView));
        fontSizeButton.setFontSize(fragment.getCurrentFontSize());

        // initEditText runs before the other setup, so editText exists before any listener can
        // fire and before onEndOfPage uses it at the end.
        initEditText(textWatcher, text);
        initRichTextButton(boldButton);
        initRichTextButton(italicButton);
        initRichTextButton(underlinedButton);
        initRichTextButton(strikeThroughButton);
        initRichTextButton(fontColorButton);
        initRichTextButton(fontButton);
        initRichTextButton(bgColorButton);
        initRichTextButton(fontSizeButton);
        // Each popup is anchored to its button and opens on a long press of it.
        setFontColorListPopupWindow();
        setBgColorListPopupWindow();
        setFontSizeListPopupWindow();
        initClearButton();
        initHistoryButtons();

        // The starting toggles come from the fragment's shared state.
        boldButton.setOn(fragment.isBold());
        italicButton.setOn(fragment.isItalic());
        underlinedButton.setOn(fragment.isUnderlined());
        strikeThroughButton.setOn(fragment.isStrikeThrough());
        fontColorButton.setOn(fragment.isFontColor());
        fontButton.setFont(fragment.getFont());
        bgColorButton.setOn(fragment.isBgColor());
        fontSizeButton.setOn(fragment.isFontSize());

        // Applies the stored end-of-page setting to the edit text and to the move button.
        onEndOfPage(SharedPrefUtils.isEndOfPage(fragment.getActivity()));
    }

    /**
     * Builds the font colour list. Any earlier popup is dismissed before it is replaced, so
     * calling this twice leaves no stray window open. Tapping an item stores its index in the
     * fragment and paints the button's colour bar.
     */
    private void setFontColorListPopupWindow() {
        if (fontColorListPopup != null) {
            fontColorListPopup.dismiss();
        }

        fontColorListPopup = new ListPopupWindow(getContext());

        final RichTextValuesAdapter richTextValuesAdapter = new RichTextValuesAdapter(getContext(), RichTextButton.STYLE_FONT_COLOR);
        fontColorListPopup.setAdapter(richTextValuesAdapter);

        fontColorListPopup.setAnchorView(fontColorButton);

        // All three popups share the same offset and size resources.
        float offset = getResources().getDimension(R.dimen.popup_offset);
        float width = getResources().getDimension(R.dimen.popup_width);
        float height = getResources().getDimension(R.dimen.popup_height);

        fontColorListPopup.setVerticalOffset((int) offset);
        fontColorListPopup.setWidth((int) width);
        fontColorListPopup.setHeight((int) height);

        // Set as modal, so touches outside the list close it rather than reaching the page.
        fontColorListPopup.setModal(true);

        fontColorListPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The fragment stores the index, while the button's bar gets the colour value read
                // back from the adapter.
                fragment.setCurrentFontColorIndex(position);
                fontColorButton.setSecondImageColor(richTextValuesAdapter.getItem(position));
                fontColorListPopup.dismiss();
            }
        });

        fontColorButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press opens the list and also clears the long-click hint preference, so
                // showRichTextLongClickHint will not show the hint again.
                fontColorListPopup.show();
                SharedPrefUtils.setRichTextLongClickHint(fragment.getActivity(), false);
                return true;
            }
        });
    }

    /**
     * Built the same way as the font colour list, but for background colours.
     */
    private void setBgColorListPopupWindow() {
        if (bgColorListPopup != null) {
            bgColorListPopup.dismiss();
        }

        bgColorListPopup = new ListPopupWindow(getContext());

        final RichTextValuesAdapter richTextValuesAdapter = new RichTextValuesAdapter(getContext(), RichTextButton.STYLE_BG_COLOR);
        bgColorListPopup.setAdapter(richTextValuesAdapter);

        bgColorListPopup.setAnchorView(bgColorButton);

        float offset = getResources().getDimension(R.dimen.popup_offset);
        float width = getResources().getDimension(R.dimen.popup_width);
        float height = getResources().getDimension(R.dimen.popup_height);

        bgColorListPopup.setVerticalOffset((int) offset);
        bgColorListPopup.setWidth((int) width);
        bgColorListPopup.setHeight((int) height);

        bgColorListPopup.setModal(true);

        bgColorListPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                fragment.setCurrentBgColorIndex(position);
                bgColorButton.setSecondImageColor(richTextValuesAdapter.getItem(position));
                bgColorListPopup.dismiss();
            }
        });

        bgColorButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                bgColorListPopup.show();
                SharedPrefUtils.setRichTextLongClickHint(fragment.getActivity(), false);
                return true;
            }
        });
    }

    /**
     * Built the same way again, for font sizes. A chosen size shows as text on the button rather
     * than as a colour bar.
     */
    private void setFontSizeListPopupWindow() {
        if (fontSizeListPopup != null) {
            fontSizeListPopup.dismiss();
        }

        fontSizeListPopup = new ListPopupWindow(getContext());

        final RichTextValuesAdapter richTextValuesAdapter = new RichTextValuesAdapter(getContext(), RichTextButton.STYLE_FONT_SIZE);
        fontSizeListPopup.setAdapter(richTextValuesAdapter);

        fontSizeListPopup.setAnchorView(fontSizeButton);

        float offset = getResources().getDimension(R.dimen.popup_offset);
        float width = getResources().getDimension(R.dimen.popup_width);
        float height = getResources().getDimension(R.dimen.popup_height);

        fontSizeListPopup.setVerticalOffset((int) offset);
        fontSizeListPopup.setWidth((int) width);
        fontSizeListPopup.setHeight((int) height);

        fontSizeListPopup.setModal(true);

        fontSizeListPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                fragment.setCurrentFontSizeIndex(position);
                fontSizeButton.setFontSize(richTextValuesAdapter.getItem(position));
                fontSizeListPopup.dismiss();
            }
        });

        fontSizeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                fontSizeListPopup.show();
                SharedPrefUtils.setRichTextLongClickHint(fragment.getActivity(), false);
                return true;
            }
        });
    }

    /**
     * Undo and redo each swap in a whole stored Editable from the history, and fromHistory is set
     * first so the watcher does not record the swap.
     */
    private void initHistoryButtons() {
        undoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (undoButton.isOn()) {
                    fromHistory.set(true);

                    // The caret stays where it was if it can. It moves to the end only when it
                    // would lie past the new text or when the text grew. Example: caret at 5 in 10
                    // characters; if undo gives 8 characters the caret stays at 5, and if it gives
                    // 12 the caret moves to 12.
                    int oldLength = editText.getText().toString().length();
                    int cursorPos = editText.getSelectionEnd();

                    editText.setText(fragment.getHistory(historyId).getPrevious());
                    int newLength = editText.getText().toString().length();

                    if (cursorPos > newLength || (newLength > oldLength)) {
                        cursorPos = newLength;
                    }

                    editText.setSelection(cursorPos);
                }

                // Runs even when the button was off, so both buttons are refreshed from the
                // history.
                updateHistoryButtons();
            }
        });

        // Mirror of undo, using getNext, with the same caret rule.
        redoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (redoButton.isOn()) {
                    fromHistory.set(true);

                    int oldLength = editText.getText().toString().length();
                    int cursorPos = editText.getSelectionEnd();

                    editText.setText(fragment.getHistory(historyId).getNext());
                    int newLength = editText.getText().toString().length();

                    if (cursorPos > newLength || (newLength > oldLength)) {
                        cursorPos = newLength;
                    }

                    editText.setSelection(cursorPos);
                }

                updateHistoryButtons();
            }
        });
    }

    /**
     * Shows a hint popup below the font colour button, then clears the preference so it is not
     * shown again. A tap on the hint closes it. Any exception while showing it is swallowed, so
     * the style click that triggered it carries on.
     */
    private void showRichTextLongClickHint() {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) fragment.getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = layoutInflater.inflate(R.layout.popup_long_click_hint, null);

            final PopupWindow popupWindow = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

            layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragment.isAdded()) {
                        popupWindow.dismiss();
                    }
                }
            });

            // Closes the hint after 7000 ms, unless the fragment has been detached by then.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (fragment.isAdded()) {
                        popupWindow.dismiss();
                    }
                }
            }, 7000L);

            float offset = getResources().getDimension(R.dimen.popup_hint_offset);
            popupWindow.showAsDropDown(fontColorButton, 0, (int) offset, Gravity.TOP);

            SharedPrefUtils.setRichTextLongClickHint(fragment.getActivity(), false);
        } catch (Exception e) {

        }
    }

    /** The page moved to another place in the editor: its id and history key follow it. */
    public void setHistoryId(int id) {
        setId(id);
        historyId = id;
    }

    /**
     * Returns the edit text's own Editable, so changes to it show in the view.
     */
    public Editable getEditable() {
        return editText.getText();
    }

    /**
     * Replacing the text fires both watchers. With rich text on and neither flag set, the history
     * watcher records this as a new step.
     */
    public void setEditable(Editable editable) {
        editText.setText(editable);
    }

    /**
     * Removes every style span from the selection, but only while the button is on;
     * onSelectionChanged turns it on when the selection holds any style. Afterwards the selection
     * collapses to its start and the button turns off.
     */
    private void initClearButton() {
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clearButton.isOn()) {
                    int selStart = editText.getSelectionStart();
                    int selEnd = editText.getSelectionEnd();

                    // An empty selection has nothing to clear.
                    if (selEnd - selStart > 0) {
                        removeAllStyles(selStart, selEnd);
                    }

                    editText.setSelection(selStart);
                    clearButton.setOn(false);
                }
            }
        });
    }

    /**
     * With a selection, a click toggles the style over that range and sets the button from the
     * result. With no selection, it only toggles the button, so the style applies to text typed
     * next. Either way, the new state is then copied into the fragment.
     */
    private void initRichTextButton(final RichTextButton button) {
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                int selStart = editText.getSelectionStart();
                int selEnd = editText.getSelectionEnd();

                // Example: clicking bold on a selection from 3 to 7 that is not bold adds a bold
                // span over 3 to 7, and the button shows on. Clicking again cuts that span out,
                // and the button shows off.
                if (selEnd - selStart > 0) {
                    updateSelectionStyle(button, selStart, selEnd);
                    button.setOn(isStyled(button, selStart, selEnd));
                    // Collapses the selection to its start, which ends it.
                    editText.setSelection(selStart);
                } else {
                    button.toggleOn();
                }


                // Each style has its own setter in the fragment. The colour and size branches may
                // also show the long-press hint while its preference is still set.
                if (button.getStyleType() == RichTextButton.STYLE_TYPE_BOLD) {
                    fragment.setBold(button.isOn());
                } else  if (button.getStyleType() == RichTextButton.STYLE_TYPE_ITALIC) {
                    fragment.setItalic(button.isOn());
                } else if (button.getStyleType() == RichTextButton.STYLE_TYPE_UNDERLINED) {
                    fragment.setUnderlined(button.isOn());
                } else if (button.getStyleType() == RichTextButton.STYLE_STRIKE_THROUGH) {
                    fragment.setStrikeThrough(button.isOn());
                } else if (button.getStyleType() == RichTextButton.STYLE_FONT_COLOR) {
                    fragment.setFontColor(button.isOn());
                    if (isRichText && SharedPrefUtils.isRichTextLongClickHint(fragment.getActivity())) {
                        showRichTextLongClickHint();
                    }
                } else if (button.getStyleType() == RichTextButton.STYLE_BG_COLOR) {
                    fragment.setBgColor(button.isOn());
                    if (isRichText && SharedPrefUtils.isRichTextLongClickHint(fragment.getActivity())) {
                        showRichTextLongClickHint();
                    }
                } else if (button.getStyleType() == RichTextButton.STYLE_FONT_SIZE) {
                    fragment.setFontSize(button.isOn());
                    if (isRichText && SharedPrefUtils.isRichTextLongClickHint(fragment.getActivity())) {
                        showRichTextLongClickHint();
                    }
                } else if (button.getStyleType() == RichTextButton.STYLE_FONT) {
                    fragment.setFontSize(button.isOn());
                }
            }
        });
    }

    /**
     * Creates the edit text, places it in the layout and wires its listeners: scroll, typing and
     * history, tap and focus, selection, and the selection action menu.
     */
    private void initEditText(final TextWatcher textWatcher, Spanned text) {
        editText = new PDFEditText(relativeLayout.getContext());

        // Stops the keyboard from switching to its full-screen extract editor.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setOverScrollMode(OVER_SCROLL_ALWAYS);
        editText.setGravity(Gravity.TOP);
        editText.setTextColor(Color.BLACK);
        editText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        RelativeLayout editTextLayout = relativeLayout.findViewById(R.id.editTextLayout);
        editTextLayout.addView(editText);

        // Scroll offsets go on to the fragment. The out-of-page callback changes the move button
        // only in end-of-page mode.
        editText.setScrollListener(new PDFEditText.ScrollListener() {
            @Override
            public void onScrolled(int scrollY) {
                editTextScrollListener.onScrolled(scrollY);
            }

            @Override
            public void textOutOfPage(boolean textOutOfPage) {
                moveTextButton.setVisibility(isEndOfPage && textOutOfPage ? View.VISIBLE : View.GONE);
            }
        });

        // The caller's watcher is attached first, so it also sees the starting text set next.
        editText.addTextChangedListener(textWatcher);
        if (text != null) {
            editText.setText(text);
        }

        // Adds spans over the text just typed for each toggle that is on, extends or starts the
        // font run, and records the result in the history. A single typed character gives a range
        // from start to sel that covers exactly that character.
        editText.addTextChangedListener(new TextWatcher() {

            private int start;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Kept here because afterTextChanged is not told where the change began.
                this.start = start;
            }

            @Override
            public synchronized void afterTextChanged(Editable editable) {
                // During plain typing the selection is collapsed, so cursorPos and sel both equal
                // the caret just after the inserted text.
                int cursorPos = editText.getSelectionStart();
                int sel = editText.getSelectionEnd();

                // Spans are added only when the caret did not end before the change start.
                // Example: typing one character at offset 4 gives start 4 and sel 5, so with bold
                // on a bold span covers 4 to 5.
                if (sel >= start) {
                    if (boldButton.isOn()) {
                        // Nothing is added at offset 0. SPAN_EXCLUSIVE_EXCLUSIVE keeps a span from
                        // growing as text is typed at its edges, so later characters get spans
                        // from later calls.
                        if (cursorPos > 0 && sel > 0) {
                            editable.setSpan(new StyleSpan(boldButton.getTypeFace()), start, sel, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    if (italicButton.isOn()) {
                        if (cursorPos > 0 && sel > 0) {
                            editable.setSpan(new StyleSpan(italicButton.getTypeFace()), start, sel, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    if (underlinedButton.isOn()) {
                        if (cursorPos > 0 && sel > 0) {
                            editable.setSpan(new UnderlineSpan(), start, sel, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    if (strikeThroughButton.isOn()) {
                        if (cursorPos > 0 && sel > 0) {
                            editable.setSpan(new StrikethroughSpan(), start, sel, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    // The colour and size are read from the buttons at the moment of typing, so
                    // choosing another colour later does not recolour text already typed.
                    if (fontColorButton.isOn()) {
                        if (cursorPos > 0 && sel > 0) {
                            editable.setSpan(new ForegroundColorSpan(fontColorButton.getSecondImageColor()), start, sel, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    if (bgColorButton.isOn()) {
                        if (cursorPos > 0 && sel > 0) {
                            editable.setSpan(new BackgroundColorSpan(bgColorButton.getSecondImageColor()), start, sel, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    if (fontSizeButton.isOn()) {
                        if (cursorPos > 0 && sel > 0) {
                            editable.setSpan(new AbsoluteSizeSpan(fontSizeButton.getFontSize()), start, sel, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    // One font span covers everything typed since currentFontStart. When
                    // removeFontSpan is true, the previous span is removed and a longer one from
                    // currentFontStart to sel replaces it. When it is false, a new run starts and
                    // the older span is kept. Text deleted back past currentFontStart moves the
                    // run's start back with it, so the span never ends before it starts.
                    currentFontStart = Math.min(currentFontStart, sel);
                    // Unlike the toggles, the font is applied to every typed character. Example:
                    // with the run starting at 10, typing at 12 removes the old span and sets a
                    // new one over 10 to 13.
                    if (cursorPos > 0 && sel > 0) {
                        if (fontSpan != null) {
                            if (removeFontSpan) {
                                editable.removeSpan(fontSpan);
                                // A new span object is made with the font button's current font,
                                // so a font change takes effect for the whole current run.
                                fontSpan = new CustomTypefaceSpan(Typeface.createFromAsset(getContext().getAssets(), fontButton.getFont().assetName), fontButton.getFont());
                                applyFontSpan(editable, currentFontStart, sel);
                            } else {
                                fontSpan = new CustomTypefaceSpan(Typeface.createFromAsset(getContext().getAssets(), fontButton.getFont().assetName), fontButton.getFont());
                                applyFontSpan(editable, currentFontStart, sel);
                                removeFontSpan = true;
                            }
                        } else {
                            fontSpan = new CustomTypefaceSpan(Typeface.createFromAsset(getContext().getAssets(), fontButton.getFont().assetName), fontButton.getFont());
                            applyFontSpan(editable, currentFontStart, sel);
                            removeFontSpan = true;
                        }
                    }
                }

                // History is kept and the undo and redo buttons refreshed only in rich text mode.
                if (isRichText) {
                    if (!fromHistory.get()) {
                        if (!clearingFormat.get()) {
                            // The stored step is a new Editable copied from the current one, so
                            // later typing does not change it.
                            fragment.getHistory(historyId).add(new Editable.Factory().newEditable(editable));
                        }
                    } else {
                        fromHistory.set(false);
                    }

                    updateHistoryButtons();
                }
            }

            // setSpan throws for a range outside the text or one whose start is after its end. The
            // exception is swallowed, and the change then gets no font span.
            private void applyFontSpan(Editable editable, int currentFontStart, int sel) {
                try {
                    editable.setSpan(fontSpan, currentFontStart, sel, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {

                }
            }
        });

        // A tap or gaining focus checks whether the caret has left the current font run.
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkFontCaretPosition();
            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    checkFontCaretPosition();
                }
            }
        });

        // When a range is selected, each toggle shows whether the whole selection already has its
        // style, and the fragment is updated to match. A bare caret changes nothing here.
        editText.setSelectionListener(new PDFEditText.SelectionListener() {

            @Override
            public void onSelectionChanged(int selStart, int selEnd) {
                if (selEnd - selStart > 0) {
                    boldButton.setOn(isStyled(boldButton, selStart, selEnd));
                    italicButton.setOn(isStyled(italicButton, selStart, selEnd));
                    underlinedButton.setOn(isStyled(underlinedButton, selStart, selEnd));
                    strikeThroughButton.setOn(isStyled(strikeThroughButton, selStart, selEnd));
                    fontColorButton.setOn(isStyled(fontColorButton, selStart, selEnd));
                    bgColorButton.setOn(isStyled(bgColorButton, selStart, selEnd));
                    fontSizeButton.setOn(isStyled(fontSizeButton, selStart, selEnd));
                    // getFont returns null when no font span touches the selection.
                    fontButton.setFont(getFont(selStart, selEnd));
                    // The clear button turns on when any clearable span touches the selection.
                    clearButton.setOn(isAnyStyle(selStart, selEnd));

                    fragment.setBold(boldButton.isOn());
                    fragment.setItalic(italicButton.isOn());
                    fragment.setUnderlined(underlinedButton.isOn());
                    fragment.setStrikeThrough(strikeThroughButton.isOn());
                    fragment.setFontColor(fontColorButton.isOn());
                    fragment.setBgColor(bgColorButton.isOn());
                    fragment.setFontSize(fontSizeButton.isOn());
                }
            }
        });


        // Replaces the text selection menu with the app's style actions and removes the replace
        // and share items.
        editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.edittext_selection, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                menu.removeItem(android.R.id.replaceText);
                menu.removeItem(android.R.id.shareText);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {

                if (item.getItemId() == R.id.action_bold) {
                    updateSelectionStyle(boldButton, editText.getSelectionStart(), editText.getSelectionEnd());
                } else if (item.getItemId() == R.id.action_italic) {
                    updateSelectionStyle(italicButton, editText.getSelectionStart(), editText.getSelectionEnd());
                } else if (item.getItemId() == R.id.action_underline) {
                    updateSelectionStyle(underlinedButton, editText.getSelectionStart(), editText.getSelectionEnd());
                } else if (item.getItemId() == R.id.action_text) {
                    updateSelectionStyle(fontColorButton, editText.getSelectionStart(), editText.getSelectionEnd());
                } else if (item.getItemId() == R.id.action_background) {
                    updateSelectionStyle(bgColorButton, editText.getSelectionStart(), editText.getSelectionEnd());
                }
                // Returning false reports the item as not handled, so items this callback does not
                // match fall through to the edit text's default handling.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        // Sizes the edit text from the display height once it exists.
        setupBackground();
    }

    /**
     * Hands the screen height in pixels to the edit text's init. onResume calls this again, so the
     * value follows the current display.
     */
    private void setupBackground() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        editText.init(displayMetrics.heightPixels);
    }

    /**
     * Starts a new font run at the selection start. The next typed character gets a fresh span
     * instead of widening the previous one, so a font change applies only from here on.
     */
    public void updateFontCaretPosition() {
        currentFontStart = editText.getSelectionStart();
        removeFontSpan = false;
    }

    /**
     * Compares the caret with the start of the current run, not its end, so a tap anywhere other
     * than that start, even at the end of the run, drops fontSpan and starts a new run at the
     * caret. Example: run starting at 10 with the caret at 15; a tap at 15 moves the run start to
     * 15.
     */
    private void checkFontCaretPosition() {
        int caretPosition = editText.getSelectionStart();
        if (caretPosition != currentFontStart) {
            fontSpan = null;

            currentFontStart = caretPosition;
            removeFontSpan = false;
        }
    }

    /**
     * When getHistory returns null, both buttons keep their state.
     */
    private void updateHistoryButtons() {
        History<Editable> history = fragment.getHistory(historyId);
        if (history != null) {
            undoButton.setOn(history.isPrevious());
            redoButton.setOn(history.isNext());
        }
    }

    /**
     * Toggles one style over a range. Every span of that style touching the range is cut out of
     * it, keeping any parts outside. If the range was not fully styled before, one new span is
     * then set over exactly start to end. Example: bold over 0 to 10, toggled over 3 to 6, leaves
     * bold on 0 to 3 and 6 to 10.
     */
    private void updateSelectionStyle(RichTextButton button, int start, int end) {
        // Spans are only read from this copy. It holds the same span objects, so each one can
        // still be found and removed in the view's text.
        SpannableStringBuilder ssb = new SpannableStringBuilder(editText.getText());

        // Decided before anything is removed, so the removals below cannot change the choice.
        boolean isOn = isStyled(button, start, end);

        // Bold and italic share the StyleSpan class, so only spans whose style matches the button
        // are cut.
        if (button.isUsingTypeface()) {
            for (StyleSpan span : ssb.getSpans(start, end, StyleSpan.class)) {
                if (span.getStyle() == button.getTypeFace()) {
                    removeTypeFaceStyle(span, button.getTypeFace(), start, end);
                }
            }

            if (!isOn) {
                ssb = new SpannableStringBuilder(editText.getText());
                // A fresh builder is taken because each removal may already have replaced the
                // view's text.
                ssb.setSpan(button.getCharacterStyle(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                editText.setText(ssb);
            }

        } else {
            // Each remaining style has its own span class. Colours and sizes pass their value
            // along so the kept pieces look the same as before.
            switch (button.getStyleType()) {
                case RichTextButton.STYLE_TYPE_UNDERLINED:
                    for (UnderlineSpan span : editText.getText().getSpans(start, end, UnderlineSpan.class)) {
                        removeStyle(span, start, end, RichTextButton.STYLE_TYPE_UNDERLINED);
                    }

                    break;
                case RichTextButton.STYLE_BG_COLOR:
                    for (BackgroundColorSpan span : editText.getText().getSpans(start, end, BackgroundColorSpan.class)) {
                        removeStyle(span, start, end, RichTextButton.STYLE_BG_COLOR, span.getBackgroundColor());
                    }

                    break;
                case RichTextButton.STYLE_FONT_COLOR:
                    for (ForegroundColorSpan span : editText.getText().getSpans(start, end, ForegroundColorSpan.class)) {
                        removeStyle(span, start, end, RichTextButton.STYLE_FONT_COLOR, span.getForegroundColor());
                    }

                    break;
                case RichTextButton.STYLE_STRIKE_THROUGH:
                    for (StrikethroughSpan span : editText.getText().getSpans(start, end, StrikethroughSpan.class)) {
                        removeStyle(span, start, end, RichTextButton.STYLE_STRIKE_THROUGH);
                    }

                    break;
                case RichTextButton.STYLE_FONT_SIZE:
                    for (AbsoluteSizeSpan span : editText.getText().getSpans(start, end, AbsoluteSizeSpan.class)) {
                        removeStyle(span, start, end, RichTextButton.STYLE_FONT_SIZE, span.getSize());
                    }

                    break;
                default:
                    break;
            }

            if (!isOn) {
                ssb = new SpannableStringBuilder(editText.getText());
                ssb.setSpan(button.getCharacterStyle(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                editText.setText(ssb);
            }
        }
    }

    /**
     * True when any span of a clearable kind touches the range. It decides whether the clear
     * button is on.
     */
    private boolean isAnyStyle(int selStart, int selEnd) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(editText.getText());

        if (ssb.getSpans(selStart, selEnd, StyleSpan.class).length > 0) {
            return true;
        }

        if (editText.getText().getSpans(selStart, selEnd, UnderlineSpan.class).length > 0) {
            return true;
        }

        if (editText.getText().getSpans(selStart, selEnd, BackgroundColorSpan.class).length > 0) {
            return true;
        }

        if (editText.getText().getSpans(selStart, selEnd, ClickableSpan.class).length > 0) {
            return true;
        }

        if (editText.getText().getSpans(selStart, selEnd, ForegroundColorSpan.class).length > 0) {
            return true;
        }

        if (editText.getText().getSpans(selStart, selEnd, MaskFilterSpan.class).length > 0) {
            return true;
        }

        // StyleSpan and AbsoluteSizeSpan are both MetricAffectingSpan subclasses, so this check
        // also matches them.
        if (editText.getText().getSpans(selStart, selEnd, MetricAffectingSpan.class).length > 0) {
            return true;
        }

        if (editText.getText().getSpans(selStart, selEnd, StrikethroughSpan.class).length > 0) {
            return true;
        }

        return false;
    }

    /**
     * Strips every known kind of span from the selection, one kind after another, and puts back
     * the parts of each span that lie outside it.
     */
    private void removeAllStyles(int selStart, int selEnd) {
        // Set first, so the setText calls made inside the removal helpers are not each recorded.
        clearingFormat.set(true);

        SpannableStringBuilder ssb = new SpannableStringBuilder(editText.getText());

        for (StyleSpan span : ssb.getSpans(selStart, selEnd, StyleSpan.class)) {
            removeTypeFaceStyle(span, span.getStyle(), selStart, selEnd);
        }

        for (UnderlineSpan span : editText.getText().getSpans(selStart, selEnd, UnderlineSpan.class)) {
            removeStyle(span, selStart, selEnd, RichTextButton.STYLE_TYPE_UNDERLINED);
        }

        for (BackgroundColorSpan span : editText.getText().getSpans(selStart, selEnd, BackgroundColorSpan.class)) {
            removeStyle(span, selStart, selEnd, RichTextButton.STYLE_BG_COLOR, span.getBackgroundColor());
        }

        for (ClickableSpan span : editText.getText().getSpans(selStart, selEnd, ClickableSpan.class)) {
            removeStyle(span, selStart, selEnd, RichTextButton.STYLE_CLICKABLE);
        }

        for (ForegroundColorSpan span : editText.getText().getSpans(selStart, selEnd, ForegroundColorSpan.class)) {
            removeStyle(span, selStart, selEnd, RichTextButton.STYLE_FONT_COLOR, span.getForegroundColor());
        }

        for (MaskFilterSpan span : editText.getText().getSpans(selStart, selEnd, MaskFilterSpan.class)) {
            removeStyle(span, selStart, selEnd, RichTextButton.STYLE_MASK_FILTER);
        }

        // Size spans and other metric spans are removed here as well. CustomTypefaceSpan is
        // skipped, so the chosen font survives a clear.
        for (MetricAffectingSpan span : editText.getText().getSpans(selStart, selEnd, MetricAffectingSpan.class)) {
            if (!(span instanceof CustomTypefaceSpan)) {
                removeStyle(span, selStart, selEnd, RichTextButton.STYLE_METRIC_AFFECTING);
            }
        }

        for (StrikethroughSpan span : editText.getText().getSpans(selStart, selEnd, StrikethroughSpan.class)) {
            removeStyle(span, selStart, selEnd, RichTextButton.STYLE_STRIKE_THROUGH);
        }

        for (SuggestionSpan span : editText.getText().getSpans(selStart, selEnd, SuggestionSpan.class)) {
            removeStyle(span, selStart, selEnd, RichTextButton.STYLE_SUGGESTION);
        }

        // Reset before the last setText, so the finished result is recorded as a single step.
        clearingFormat.set(false);

        // Setting the text once more, now with the flag off, redraws the text and produces that
        // single history entry.
        ssb = new SpannableStringBuilder(editText.getText());
        editText.setText(ssb);
    }

    /**
     * Removes one StyleSpan and puts back, with the same style, the parts of it outside the
     * selection. Example: a span from 2 to 12 and a selection from 5 to 8 give new spans from 2 to
     * 5 and 8 to 12. A span exactly covering 5 to 8 gets no new spans and no rebuild.
     */
    private void removeTypeFaceStyle(StyleSpan span, int type, int selStart, int selEnd) {
        // The positions are read before removal, because a span that has been removed reports -1.
        int from = editText.getText().getSpanStart(span);
        int to = editText.getText().getSpanEnd(span);

        editText.getText().removeSpan(span);

        SpannableStringBuilder ssb = new SpannableStringBuilder(editText.getText());

        // When the span matches the selection exactly, removing it from the live text is enough.
        if ((selStart != from) || (selEnd != to)) {
            if (from < selStart) {
                ssb.setSpan(new StyleSpan(type), from, selStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (selEnd < to) {
                ssb.setSpan(new StyleSpan(type), selEnd, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            editText.setText(ssb);
        }
    }

    /**
     * Used for underline, strikethrough, mask filter, clickable, metric and suggestion spans,
     * whose replacement pieces need no colour or size.
     */
    private void removeStyle(CharacterStyle span, int start, int end, int type) {
        removeStyle(span, start, end, type, -1);
    }

    /**
     * value carries the colour or the size of the removed span, so the kept pieces look the same
     * as before. -1 is passed for styles that take no value.
     */
    private void removeStyle(CharacterStyle span, int start, int end, int type, int value) {
        // Read before removal, because a detached span no longer has a position.
        int from = editText.getText().getSpanStart(span);
        int to = editText.getText().getSpanEnd(span);

        editText.getText().removeSpan(span);

        SpannableStringBuilder ssb = new SpannableStringBuilder(editText.getText());

        // newStart goes on the part before the range and newEnd on the part after it.
        CharacterStyle newStart = null;
        CharacterStyle newEnd = null;

        switch (type) {
            case RichTextButton.STYLE_TYPE_UNDERLINED:
                newStart = new UnderlineSpan();
                newEnd = new UnderlineSpan();

                break;
            case RichTextButton.STYLE_BG_COLOR:
                newStart = new BackgroundColorSpan(value);
                newEnd = new BackgroundColorSpan(value);

                break;
            case RichTextButton.STYLE_FONT_COLOR:
                newStart = new ForegroundColorSpan(value);
                newEnd = new ForegroundColorSpan(value);

                break;
            case RichTextButton.STYLE_STRIKE_THROUGH:
                newStart = new StrikethroughSpan();
                newEnd = new StrikethroughSpan();

                break;
            case RichTextButton.STYLE_FONT_SIZE:
                newStart = new AbsoluteSizeSpan(value);
                newEnd = new AbsoluteSizeSpan(value);

                break;
            case RichTextButton.STYLE_MASK_FILTER:
                // Both pieces share the original mask filter object; only the spans around it are
                // new.
                newStart = new MaskFilterSpan(((MaskFilterSpan) span).getMaskFilter());
                newEnd = new MaskFilterSpan(((MaskFilterSpan) span).getMaskFilter());

                break;
            // No replacement is built for STYLE_FONT, so nothing is re-applied outside the range.
            case RichTextButton.STYLE_FONT:
                break;
            case RichTextButton.STYLE_SUGGESTION:
            case RichTextButton.STYLE_CLICKABLE:
            case RichTextButton.STYLE_METRIC_AFFECTING:
                // These spans can't be recreated, so the original span is set again after the
                // range. One span object covers one range only, so the part before gets a copy: a
                // new size span for a size, else a wrapper drawing the same style.
                newStart = span instanceof AbsoluteSizeSpan
                        ? new AbsoluteSizeSpan(((AbsoluteSizeSpan) span).getSize())
                        : CharacterStyle.wrap(span);
                newEnd = span;
                break;
        }

        // Example: underline from 0 to 20 and a range of 5 to 10 give underline on 0 to 5 and 10
        // to 20. A span lying wholly inside the range is simply dropped.
        if ((start != from) || (end != to)) {
            if (from < start) {
                ssb.setSpan(newStart, from, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (end < to) {
                ssb.setSpan(newEnd, end, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            editText.setText(ssb);
        }
    }

    /**
     * Returns the font of the first span that getSpans reports touching the range, or null if
     * there is none. A selection with several fonts still reports just one.
     */
    private synchronized Font getFont(int start, int end) {
        CustomTypefaceSpan[] spans = editText.getText().getSpans(start, end, CustomTypefaceSpan.class);

        if (spans.length == 0)
            return null;

        return spans[0].font;
    }

    /**
     * True when the range lies inside a span of the button's style, tested as start >= spanStart
     * and end <= spanEnd. Example: bold over 2 to 12; a range from 5 to 8 gives true, while 0 to 8
     * gives false even though most of it is bold.
     */
    private synchronized boolean isStyled(RichTextButton button, int start, int end) {
        boolean result = true;

        if (button.isUsingTypeface()) {
            StyleSpan[] spans = editText.getText().getSpans(start, end, StyleSpan.class);
            if (spans.length == 0) {
                return false;
            }

            // Only the first span with the button's typeface decides the result
            result = false;
            for (StyleSpan span : spans) {
                if (span.getStyle() == button.getTypeFace()) {
                    int styleStart = editText.getText().getSpanStart(span);
                    int styleEnd = editText.getText().getSpanEnd(span);

                    result = (start >= styleStart && end <= styleEnd);

                    break;
                }
            }
        } else {
            // Each branch returns false at once when no span of its kind touches the range.
            switch (button.getStyleType()) {
                case RichTextButton.STYLE_TYPE_UNDERLINED:
                    UnderlineSpan[] underlineSpans = editText.getText().getSpans(start, end, UnderlineSpan.class);
                    if (underlineSpans.length == 0) {
                        return false;
                    }

                    for (UnderlineSpan span : underlineSpans) {
                        int underlineStart = editText.getText().getSpanStart(span);
                        int underlineEnd = editText.getText().getSpanEnd(span);

                        result = (start >= underlineStart && end <= underlineEnd);
                    }

                    break;
                case RichTextButton.STYLE_BG_COLOR:
                    BackgroundColorSpan[] bgColorSpans = editText.getText().getSpans(start, end, BackgroundColorSpan.class);
                    if (bgColorSpans.length == 0) {
                        return false;
                    }

                    for (BackgroundColorSpan span : bgColorSpans) {
                        int colorStart = editText.getText().getSpanStart(span);
                        int colorEnd = editText.getText().getSpanEnd(span);

                        result = (start >= colorStart && end <= colorEnd);
                    }

                    break;
                case RichTextButton.STYLE_FONT_COLOR:
                    ForegroundColorSpan[] fontColorSpans = editText.getText().getSpans(start, end, ForegroundColorSpan.class);
                    if (fontColorSpans.length == 0) {
                        return false;
                    }

                    for (ForegroundColorSpan span : fontColorSpans) {
                        int colorStart = editText.getText().getSpanStart(span);
                        int colorEnd = editText.getText().getSpanEnd(span);

                        result = (start >= colorStart && end <= colorEnd);
                    }

                    break;
                case RichTextButton.STYLE_FONT_SIZE:
                    AbsoluteSizeSpan[] fontSizeSpans = editText.getText().getSpans(start, end, AbsoluteSizeSpan.class);
                    if (fontSizeSpans.length == 0) {
                        return false;
                    }

                    for (AbsoluteSizeSpan span : fontSizeSpans) {
                        int sizeStart = editText.getText().getSpanStart(span);
                        int sizeEnd = editText.getText().getSpanEnd(span);

                        result = (start >= sizeStart && end <= sizeEnd);
                    }

                    break;
                case RichTextButton.STYLE_STRIKE_THROUGH:
                    StrikethroughSpan[] strikethroughSpans = editText.getText().getSpans(start, end, StrikethroughSpan.class);
                    if (strikethroughSpans.length == 0) {
                        return false;
                    }

                    for (StrikethroughSpan span : strikethroughSpans) {
                        int strikeStart = editText.getText().getSpanStart(span);
                        int strikeEnd = editText.getText().getSpanEnd(span);

                        result = (start >= strikeStart && end <= strikeEnd);
                    }

                    break;
                case RichTextButton.STYLE_FONT:
                    CustomTypefaceSpan[] fontTypeSpans = editText.getText().getSpans(start, end, CustomTypefaceSpan.class);
                    if (fontTypeSpans.length == 0) {
                        return false;
                    }

                    for (CustomTypefaceSpan span : fontTypeSpans) {
                        int fontStart = editText.getText().getSpanStart(span);
                        int fontEnd = editText.getText().getSpanEnd(span);

                        result = (start >= fontStart && end <= fontEnd);
                    }

                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Turns the mode on and shows the toolbar. Recording starts again with the next change the
     * watcher sees.
     */
    @Override
    public void onRichTextEnabled() {
        isRichText = true;
        showRichTextBar();
    }

    /**
     * Hides the toolbar, empties this page's history, turns every toggle off and copies those
     * states into the fragment. Text typed afterwards gets no style spans from the toggles, though
     * the font run continues.
     */
    @Override
    public void onRichTextDisabled() {
        isRichText = false;
        hideRichTextBar();

        History<Editable> history = fragment.getHistory(historyId);
        if (history != null) {
            history.purge();
        }

        undoButton.setOn(false);
        redoButton.setOn(false);
        boldButton.setOn(false);
        italicButton.setOn(false);
        underlinedButton.setOn(false);
        strikeThroughButton.setOn(false);
        fontColorButton.setOn(false);
        bgColorButton.setOn(false);
        fontSizeButton.setOn(false);

        fragment.setBold(boldButton.isOn());
        fragment.setItalic(italicButton.isOn());
        fragment.setUnderlined(underlinedButton.isOn());
        fragment.setStrikeThrough(strikeThroughButton.isOn());
        fragment.setFontColor(fontColorButton.isOn());
        fragment.setBgColor(bgColorButton.isOn());
        fragment.setFontSize(fontSizeButton.isOn());
    }

    /**
     * Passes the mode to the edit text, which reports out-of-page text. With the mode off, the
     * move button is always hidden.
     */
    @Override
    public void onEndOfPage(boolean endOfPage) {
        isEndOfPage = endOfPage;
        editText.setEndOfPage(isEndOfPage);

        if (!isEndOfPage) {
            moveTextButton.setVisibility(View.GONE);
        } else {
            moveTextButton.setVisibility(isEndOfPage && editText.isOutOfPage() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The colour picker returns the style type as its dialog id, which tells which list the colour
     * is for. A colour already in the list selects its index; any other colour is stored as the
     * custom one and selects the last slot. Example: in a list of 8 colours, an unknown colour
     * becomes the custom colour and selects index 7.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        if (dialogId == RichTextButton.STYLE_BG_COLOR) {
            bgColorListPopup.dismiss();
            bgColorButton.setSecondImageColor(color);

            int index = indexOf(fragment.getBgColors(), color);
            if (index == -1) {
                fragment.setCurrentCustomBgColor(color);
            }

            fragment.setCurrentBgColorIndex((index < 0 ? fragment.getBgColors().length - 1 : index));
        } else if (dialogId == RichTextButton.STYLE_FONT_COLOR) {
            fontColorListPopup.dismiss();
            fontColorButton.setSecondImageColor(color);

            int index = indexOf(fragment.getFontColors(), color);
            if (index == -1) {
                fragment.setCurrentCustomFontColor(color);
            }

            fragment.setCurrentFontColorIndex((index < 0 ? fragment.getFontColors().length - 1 : index));
        }
    }

    /**
     * Uses the same rule as colours. Example: with sizes 12, 14, 18 and 24, picking 14 selects
     * index 1, while 30 is stored as the custom size and selects index 3.
     */
    @Override
    public void onSizeSelected(int dialogId, int size) {
        if (dialogId == RichTextButton.STYLE_FONT_SIZE) {
            fontSizeListPopup.dismiss();
            fontSizeButton.setFontSize(size);

            int index = indexOf(fragment.getFontSizes(), size);
            if (index == -1) {
                fragment.setCurrentCustomFontSize(size);
            }

            fragment.setCurrentFontSizeIndex((index < 0 ? fragment.getFontSizes().length - 1 : index));
        }
    }

    /**
     * Linear search for the first equal value. It returns -1 when there is no match or the array
     * is null.
     */
    private static int indexOf(int[] values, int value) {
        if (values != null) {
            for (int index = 0; index < values.length; index++) {
                if (values[index] == value) {
                    return index;
                }
            }
        }
        return -1;
    }


    /**
     * Nothing needs doing when the picker closes without a choice.
     */
    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * Shows the toolbar only in rich text mode, while hideRichTextBar hides it in any mode.
     */
    public void showRichTextBar() {
        if (isRichText) {
            findViewById(R.id.richTextLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.richTextLayoutLayer).setVisibility(View.VISIBLE);
        }
    }

    public void hideRichTextBar() {
        findViewById(R.id.richTextLayout).setVisibility(View.GONE);
        findViewById(R.id.richTextLayoutLayer).setVisibility(View.GONE);
    }

    /**
     * Handles only the move button. getOutOfPageText gives the overflowing text, which the
     * fragment moves to a new page; null means there is nothing to move, and the button stays
     * visible.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.moveTextButton) {
            Editable outOfPageText[] = editText.getOutOfPageText();

            if (outOfPageText != null) {
                moveTextButton.setVisibility(View.GONE);
                fragment.moveTextToNewPage(outOfPageText);
            }
        }
    }

    /**
     * Returns the edit text this toolbar works on, so callers see and change the same text.
     */
    @Override
    public EditText getEditText() {
        return editText;
    }


    /**
     * Lists the values of one table held by the fragment: font sizes, background colours or font
     * colours. The table is fetched again on each call, so a new custom value shows the next time
     * the list is drawn. The last entry uses a separate layout whose control opens a picker for a
     * custom value.
     */
    private class RichTextValuesAdapter extends BaseAdapter {


        private final LayoutInflater inflater;
        private final int type;

        public RichTextValuesAdapter(Context context, int type) {
            this.inflater = LayoutInflater.from(context);
            this.type = type;
        }

        /**
         * Any other type throws, so only these three list types may be used.
         */
        private int[] getValuesArray() {
            switch (type) {
                case RichTextButton.STYLE_FONT_SIZE:
                    return fragment.getFontSizes();
                case RichTextButton.STYLE_BG_COLOR:
                    return fragment.getBgColors();
                case RichTextButton.STYLE_FONT_COLOR:
                    return fragment.getFontColors();
                default:
                    throw new RuntimeException("color type not supported: " + type);
            }
        }

        @Override
        public int getCount() {
            return getValuesArray().length;
        }

        @Override
        public Integer getItem(int position) {
            return getValuesArray()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Four layouts: 0 and 1 for colour rows and the last colour row, 2 and 3 for size rows and
         * the last size row.
         */
        @Override
        public int getViewTypeCount() {
            return 4;
        }

        /**
         * The last position always gets the custom layout. Example: with 6 colours, positions 0 to
         * 4 give 0 and position 5 gives 1.
         */
        @Override
        public int getItemViewType(int position) {
            switch (type) {
                case RichTextButton.STYLE_FONT:
                case RichTextButton.STYLE_FONT_COLOR:
                case RichTextButton.STYLE_BG_COLOR:
                    if (position == getValuesArray().length - 1) {
                        return 1;
                    }

                    return 0;
                case RichTextButton.STYLE_FONT_SIZE:
                    if (position == getValuesArray().length - 1) {
                        return 3;
                    }

                    return 2;
                default:
                    throw new RuntimeException("color type not supported: " + type);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (type) {
                case RichTextButton.STYLE_FONT_COLOR:
                case RichTextButton.STYLE_BG_COLOR:
                    return getColorView(position, convertView, parent);
                case RichTextButton.STYLE_FONT_SIZE:
                    return getFontView(position, convertView, parent);
                default:
                    throw new RuntimeException("color type not supported: " + type);
            }
        }

        /**
         * A recycled view is reused as it is, since the list hands back only views of the same
         * view type. The swatch gets this position's colour. Only the custom layout has a
         * customSizeView; tapping it opens the colour picker at the current custom colour, with
         * the style type as dialog id and this widget as listener.
         */
        private View getColorView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                if (getItemViewType(position) == 0) {
                    itemView = inflater.inflate(R.layout.item_color, parent, false);
                } else if (getItemViewType(position) == 1) {
                    itemView = inflater.inflate(R.layout.item_color_palette, parent, false);
                }
            }

            // The swatch and the custom control are looked up anew on each call, since a recycled
            // row may be shown for another position.
            itemView.findViewById(R.id.fontView).setBackgroundColor(getValuesArray()[position]);

            if (itemView.findViewById(R.id.customSizeView) != null) {
                itemView.findViewById(R.id.customSizeView).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
                                .setDialogId(type)
                                .setColor(getValuesArray()[getValuesArray().length - 1])
                                .setShowAlphaSlider(false)
                                .create();

                        dialog.setColorPickerDialogListener(TextEditPageWidget.this);
                        dialog.show(fragment.getActivity().getSupportFragmentManager(), "ColorPickerDialog");
                    }
                });
            }

            return itemView;
        }

        /**
         * Follows the same pattern for sizes. Each row shows its number, and the custom row's
         * control opens the size dialog at the current custom size, which answers through
         * onSizeSelected.
         */
        private View getFontView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                if (getItemViewType(position) == 2) {
                    itemView = inflater.inflate(R.layout.item_font, parent, false);
                } else if (getItemViewType(position) == 3) {
                    itemView = inflater.inflate(R.layout.item_font_custom, parent, false);
                }
            }

            ((TextView) itemView.findViewById(R.id.text)).setText(String.valueOf(getValuesArray()[position]));

            if (itemView.findViewById(R.id.customSizeView) != null) {
                itemView.findViewById(R.id.customSizeView).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FontSizeDialogFragment
                                .getInstance(type, getValuesArray()[getValuesArray().length - 1], TextEditPageWidget.this)
                                .show(fragment.getActivity().getSupportFragmentManager(), FontSizeDialogFragment.FRAGMENT_TAG);
                    }
                });
            }

            return itemView;
        }
    }

}
