/*
 * Converts an Editable's character styling to a JSON string and back. parseSpans collects
 * underline, strikethrough, foreground color, background color, absolute size, bold or italic
 * style, and custom font spans, writing one object per span with a type code, start, end and, for
 * color, size and font spans, a value. Each span it writes is removed from the Editable, so the
 * caller's text comes back without that styling. createEditable takes plain text plus that JSON
 * and rebuilds the spans through createSpan, which must use the same type codes and value
 * meanings. Malformed JSON or a missing field throws JSONException, while entries whose range does
 * not fit the text are skipped.
 */
package com.tortavio.pdfcreator.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.tortavio.pdfcreator.ui.document_editor.widget.PageWidget;
import com.tortavio.pdfcreator.ui.document_editor.widget.RichTextButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpanUtils {

    /**
     * JSON field names of each saved span; changing any of them makes documents saved before
     * unreadable by createSpan.
     */
    private static final String KEY_START = "keyStart";
    private static final String KEY_END = "keyEnd";
    private static final String KEY_TYPE = "keyType";
    private static final String KEY_VALUE = "keyValue";

    /**
     * For an underline over the first five characters the result is
     * [{"keyType":U,"keyStart":0,"keyEnd":5}], with U the underline code. The Editable is changed
     * by this call: every span written is removed, while StyleSpans other than plain BOLD or
     * ITALIC stay attached and are not saved.
     */
    public static String parseSpans(Editable editable) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        UnderlineSpan[] underlineSpans = editable.getSpans(0, editable.length(), UnderlineSpan.class);
        for (UnderlineSpan span : underlineSpans) {
            JSONObject json = parseSpan(RichTextButton.STYLE_TYPE_UNDERLINED, editable, span);
            jsonArray.put(json);
        }

        StrikethroughSpan[] strikethroughSpans = editable.getSpans(0, editable.length(), StrikethroughSpan.class);
        for (StrikethroughSpan span : strikethroughSpans) {
            JSONObject json = parseSpan(RichTextButton.STYLE_STRIKE_THROUGH, editable, span);
            jsonArray.put(json);
        }

        ForegroundColorSpan[] foregroundColorSpans = editable.getSpans(0, editable.length(), ForegroundColorSpan.class);
        for (ForegroundColorSpan span : foregroundColorSpans) {
            JSONObject json = parseSpan(RichTextButton.STYLE_FONT_COLOR, editable, span);
            jsonArray.put(json);
        }

        BackgroundColorSpan[] backgroundColorSpans = editable.getSpans(0, editable.length(), BackgroundColorSpan.class);
        for (BackgroundColorSpan span : backgroundColorSpans) {
            JSONObject json = parseSpan(RichTextButton.STYLE_BG_COLOR, editable, span);
            jsonArray.put(json);
        }

        AbsoluteSizeSpan[] absoluteSizeSpans = editable.getSpans(0, editable.length(), AbsoluteSizeSpan.class);
        for (AbsoluteSizeSpan span : absoluteSizeSpans) {
            JSONObject json = parseSpan(RichTextButton.STYLE_FONT_SIZE, editable, span);
            jsonArray.put(json);
        }

        StyleSpan[] styleSpans = editable.getSpans(0, editable.length(), StyleSpan.class);
        for (StyleSpan span : styleSpans) {
            // The Typeface constants double as type codes here, so they share one switch with the
            // RichTextButton codes below, which compiles only while all these codes are distinct.
            if (span.getStyle() == Typeface.BOLD) {
                jsonArray.put(parseSpan(Typeface.BOLD, editable, span));
            } else if (span.getStyle() == Typeface.ITALIC) {
                jsonArray.put(parseSpan(Typeface.ITALIC, editable, span));
            }
        }

        // Fonts use type code STYLE_FONT, and their value is the PageWidget.Font ordinal, so the enum
        // order must stay stable for saved documents to reload.
        CustomTypefaceSpan[] fontSpans = editable.getSpans(0, editable.length(), CustomTypefaceSpan.class);
        for (CustomTypefaceSpan span : fontSpans) {
            JSONObject json = parseFontSpan(editable, span);
            jsonArray.put(json);
        }
        return jsonArray.toString();
    }

    /**
     * Start and end are read before removeSpan, since a detached span no longer reports its
     * positions.
     */
    private static JSONObject parseFontSpan(Editable editable, CharacterStyle characterStyle) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_TYPE, RichTextButton.STYLE_FONT);
        json.put(KEY_START, editable.getSpanStart(characterStyle));
        json.put(KEY_END, editable.getSpanEnd(characterStyle));
        json.put(KEY_VALUE, ((CustomTypefaceSpan) characterStyle).font.ordinal());
        editable.removeSpan(characterStyle);
        return json;
    }

    /**
     * A value is added only for color and size types; style-only types and any code the switch
     * does not match give an object with just type and positions.
     */
    private static JSONObject parseSpan(int type, Editable editable, CharacterStyle characterStyle) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_TYPE, type);
        json.put(KEY_START, editable.getSpanStart(characterStyle));
        json.put(KEY_END, editable.getSpanEnd(characterStyle));
        switch (type) {
            case RichTextButton.STYLE_TYPE_UNDERLINED:
            case RichTextButton.STYLE_STRIKE_THROUGH:
            case Typeface.BOLD:
            case Typeface.ITALIC:
                break;
            case RichTextButton.STYLE_FONT_COLOR:
                json.put(KEY_VALUE, ((ForegroundColorSpan) characterStyle).getForegroundColor());
                break;
            case RichTextButton.STYLE_BG_COLOR:
                json.put(KEY_VALUE, ((BackgroundColorSpan) characterStyle).getBackgroundColor());
                break;
            case RichTextButton.STYLE_FONT_SIZE:
                json.put(KEY_VALUE, ((AbsoluteSizeSpan) characterStyle).getSize());
                break;
        }
        // Removal must follow the position reads; done earlier, both positions would be saved as
        // -1.
        editable.removeSpan(characterStyle);
        return json;
    }

    /**
     * A null text gives an empty Editable and a null richText leaves it unstyled, so a document
     * without span data still loads.
     */
    public static Editable createEditable(AssetManager assetManager, String text, String richText) throws JSONException {
        if (text == null) {
            text = "";
        }
        final Editable editable = new Editable.Factory().newEditable(text);
        if (richText != null) {
            JSONArray jsonArray = new JSONArray(richText);
            for (int i = 0; i < jsonArray.length(); i++) {
                createSpan(assetManager, editable, jsonArray.getJSONObject(i));
            }
        }
        return editable;
    }

    /**
     * synchronized locks on the SpanUtils class, so concurrent rebuilds apply their spans one at a
     * time.
     */
    private synchronized static void createSpan(AssetManager assetManager, Editable editable, JSONObject jsonObject) throws JSONException {
        int type = jsonObject.getInt(KEY_TYPE);
        int start = jsonObject.getInt(KEY_START);
        int end = jsonObject.getInt(KEY_END);
        // Skips an entry whose range is reversed or runs past the text, for example keyStart 3 and
        // keyEnd 12 against 10 characters, which happens when the text and its span JSON get out
        // of step.
        if (Integer.compare(start, end) > 0
                || Integer.compare(end, editable.length()) > 0) {
            return;
        }
        switch (type) {
            case RichTextButton.STYLE_TYPE_UNDERLINED:
                // Every restored span is SPAN_EXCLUSIVE_EXCLUSIVE, so text later typed at either
                // edge of the range does not pick up its style.
                editable.setSpan(new UnderlineSpan(),
                        jsonObject.getInt(KEY_START),
                        jsonObject.getInt(KEY_END),
                        Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case RichTextButton.STYLE_STRIKE_THROUGH:
                editable.setSpan(new StrikethroughSpan(),
                        jsonObject.getInt(KEY_START),
                        jsonObject.getInt(KEY_END),
                        Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case RichTextButton.STYLE_FONT_COLOR:
                editable.setSpan(new ForegroundColorSpan(jsonObject.getInt(KEY_VALUE)),
                        jsonObject.getInt(KEY_START),
                        jsonObject.getInt(KEY_END),
                        Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case RichTextButton.STYLE_BG_COLOR:
                editable.setSpan(new BackgroundColorSpan(jsonObject.getInt(KEY_VALUE)),
                        jsonObject.getInt(KEY_START),
                        jsonObject.getInt(KEY_END),
                        Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case RichTextButton.STYLE_FONT_SIZE:
                editable.setSpan(new AbsoluteSizeSpan(jsonObject.getInt(KEY_VALUE)),
                        jsonObject.getInt(KEY_START),
                        jsonObject.getInt(KEY_END),
                        Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case RichTextButton.STYLE_FONT:
                // Looks up the enum by the stored ordinal, so an ordinal outside the current enum
                // throws instead of being skipped, and the typeface is loaded from assets again
                // for every font span.
                PageWidget.Font font = PageWidget.Font.values()[jsonObject.getInt(KEY_VALUE)];
                Typeface typeface = Typeface.createFromAsset(assetManager, font.assetName);
                editable.setSpan(new CustomTypefaceSpan(typeface, font),
                        jsonObject.getInt(KEY_START),
                        jsonObject.getInt(KEY_END),
                        Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case Typeface.BOLD:
                editable.setSpan(new StyleSpan(Typeface.BOLD),
                        jsonObject.getInt(KEY_START),
                        jsonObject.getInt(KEY_END),
                        Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case Typeface.ITALIC:
                editable.setSpan(new StyleSpan(Typeface.ITALIC),
                        jsonObject.getInt(KEY_START),
                        jsonObject.getInt(KEY_END),
                        Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
        }
    }
}
