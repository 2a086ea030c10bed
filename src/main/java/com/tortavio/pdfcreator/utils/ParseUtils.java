/*
 * Converts the document model to a nested org.json tree and back: a document holds page-number
 * settings and a list of pages, and each page holds a list of images. Writing walks document, then
 * pages, then images, and reading follows the same order and the same key constants, so a key
 * renamed on one side only stops saved documents from loading. Reading is strict for numeric and
 * required fields, which throw JSONException when missing, but lenient for page text, paths,
 * spans, background images, color and gravity, which fall back to defaults.
 */
package com.tortavio.pdfcreator.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.tortavio.pdfcreator.ui.document_editor.model.DocumentData;
import com.tortavio.pdfcreator.ui.document_editor.model.ImageData;
import com.tortavio.pdfcreator.ui.document_editor.model.PageData;
import com.tortavio.pdfcreator.ui.document_editor.model.PageNumberData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseUtils {

    private static final String KEY_FILE_NAME = "fileName";
    private static final String KEY_PAGE_NUMBER_DATA = "pageNumberData";
    private static final String KEY_DOCUMENT_TYPE = "documentType";
    private static final String KEY_COMPLETED = "completed";
    private static final String KEY_DATE = "date";

    private static final String KEY_IMAGE_DATA_ARRAY = "imageDataArray";
    private static final String KEY_IMAGE_ID = "imageId";
    /**
     * These two keys are reused in both page objects and image objects; they never collide because
     * each level is a separate JSONObject.
     */
    private static final String KEY_INTERNAL_FILE_PATH = "internalFileUri";
    private static final String KEY_ORIGINAL_FILE_PATH = "originalFileUri";
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_SCALE = "scale";
    private static final String KEY_ANGLE = "angle";

    private static final String KEY_PAGE_DATA_ARRAY = "pageDataArray";
    private static final String KEY_TYPE = "type";
    private static final String KEY_TEXT = "text";
    private static final String KEY_BACKGROUND_COLOR = "backgroundColor";
    private static final String KEY_GRAVITY = "gravity";
    private static final String KEY_SPANS_JSON = "spansJson";
    private static final String KEY_INTERNAL_BACKGROUND_IMAGE = "internalBackgroundImage";
    private static final String KEY_ORIGINAL_BACKGROUND_IMAGE = "originalBackgroundImage";

    private static final String KEY_PAGE_NUMBER_ENABLED = "pageNumberEnabled";
    private static final String KEY_PAGE_NUMBER_SIZE = "pageNumberSize";
    private static final String KEY_PAGE_NUMBER_MARGIN = "pageNumberMargin";
    private static final String KEY_PAGE_NUMBER_COLOR = "pageNumberColor";
    private static final String KEY_PAGE_NUMBER_POSITION = "pageNumberPosition";
    private static final String KEY_PAGE_NUMBER_STYLE = "pageNumberStyle";
    private static final String KEY_PAGE_NUMBER_FONT = "pageNumberFont";

    /**
     * The page-number data and the page list are read without null checks, so both must be set
     * before calling; the returned object is the exact input expected by documentDataFromJson.
     */
    public static JSONObject jsonFromDocumentData(DocumentData documentData) throws JSONException {
        JSONObject documentObject = new JSONObject();
        documentObject.put(KEY_FILE_NAME, documentData.fileName);
        documentObject.put(KEY_DATE, documentData.date);
        documentObject.put(KEY_COMPLETED, documentData.completed);
        documentObject.put(KEY_DOCUMENT_TYPE, documentData.documentType);
        // Page-number settings go into a nested object rather than flat keys, and
        // getPageNumberDataFromJson reads them from that nested object.
        documentObject.put(KEY_PAGE_NUMBER_DATA, getJsonFromPageNumberData(documentData.pageNumberData));
        documentObject.put(KEY_PAGE_DATA_ARRAY, getJsonArrayFromPageDataList(documentData.pageDataList));
        return documentObject;
    }

    private static JSONArray getJsonArrayFromPageDataList(List<PageData> pageDataList) throws JSONException {
        JSONArray pageArray = new JSONArray();
        // Pages are written in list order, and the reader rebuilds the list by index, so page
        // order survives a round trip.
        for (int count = 0; count < pageDataList.size(); count++) {
            pageArray.put(getJsonObjectFromPageData(pageDataList.get(count)));
        }
        return pageArray;
    }

    private static JSONObject getJsonObjectFromPageData(PageData pageData) throws JSONException {
        JSONObject pageObject = new JSONObject();
        pageObject.put(KEY_TYPE, pageData.type);
        pageObject.put(KEY_TEXT, pageData.text);
        // With org.json, putting a null value removes the key, so a page with no spans or no
        // background image simply has no such key, and the reader's optString then yields an empty
        // string.
        pageObject.put(KEY_SPANS_JSON, pageData.spansJson);
        pageObject.put(KEY_INTERNAL_FILE_PATH, pageData.internalFilePath);
        pageObject.put(KEY_ORIGINAL_FILE_PATH, pageData.originalFilePath);
        pageObject.put(KEY_INTERNAL_BACKGROUND_IMAGE, pageData.internalBackgroundUri);
        pageObject.put(KEY_ORIGINAL_BACKGROUND_IMAGE, pageData.originalBackgroundFileUri);
        // A page's images are always written as an array, even when empty, because the reader
        // fetches this key with getJSONArray, which throws when it is absent.
        pageObject.put(KEY_IMAGE_DATA_ARRAY, getJsonArrayFromImageDataList(pageData.imagesData));
        pageObject.put(KEY_BACKGROUND_COLOR, pageData.backgroundColor);
        pageObject.put(KEY_GRAVITY, pageData.gravity);
        return pageObject;
    }

    private static JSONArray getJsonArrayFromImageDataList(List<ImageData> imageDataList) throws JSONException {
        JSONArray imageDataJsonArray = new JSONArray();
        for (int count = 0; count < imageDataList.size(); count++) {
            imageDataJsonArray.put(getJsonFromImageData(imageDataList.get(count)));
        }
        return imageDataJsonArray;
    }

    private static JSONObject getJsonFromImageData(ImageData imageData) throws JSONException {
        JSONObject imageDataJson = new JSONObject();
        // The id is written as whatever numeric type the model holds, and getImageDataFromJson
        // reads it back with getLong.
        imageDataJson.put(KEY_IMAGE_ID, imageData.id);
        imageDataJson.put(KEY_INTERNAL_FILE_PATH, imageData.internalFileUri);
        imageDataJson.put(KEY_ORIGINAL_FILE_PATH, imageData.originalFileUri);
        imageDataJson.put(KEY_X, imageData.x);
        imageDataJson.put(KEY_Y, imageData.y);
        imageDataJson.put(KEY_WIDTH, imageData.width);
        imageDataJson.put(KEY_HEIGHT, imageData.height);
        imageDataJson.put(KEY_SCALE, imageData.scale);
        imageDataJson.put(KEY_ANGLE, imageData.angle);
        return imageDataJson;
    }

    private static JSONObject getJsonFromPageNumberData(PageNumberData pageNumberData) throws JSONException {
        JSONObject pageNumberObject = new JSONObject();
        pageNumberObject.put(KEY_PAGE_NUMBER_ENABLED, pageNumberData.enabled);
        pageNumberObject.put(KEY_PAGE_NUMBER_SIZE, pageNumberData.size);
        pageNumberObject.put(KEY_PAGE_NUMBER_MARGIN, pageNumberData.margin);
        pageNumberObject.put(KEY_PAGE_NUMBER_COLOR, pageNumberData.color);
        pageNumberObject.put(KEY_PAGE_NUMBER_POSITION, pageNumberData.position);
        pageNumberObject.put(KEY_PAGE_NUMBER_STYLE, pageNumberData.style);
        pageNumberObject.put(KEY_PAGE_NUMBER_FONT, pageNumberData.font);
        return pageNumberObject;
    }

    /**
     * Every field read here uses a throwing getter, so one missing or mistyped key fails the whole
     * document load.
     */
    public static DocumentData documentDataFromJson(JSONObject docObject) throws JSONException {
        return new DocumentData(docObject.getString(KEY_FILE_NAME), docObject.getLong(KEY_DATE), docObject.getBoolean(KEY_COMPLETED),
                docObject.getInt(KEY_DOCUMENT_TYPE), getPageNumberDataFromJson(docObject.getJSONObject(KEY_PAGE_NUMBER_DATA)),
                getPageDataListFromJson(docObject.getJSONArray(KEY_PAGE_DATA_ARRAY)));
    }

    private static List<PageData> getPageDataListFromJson(JSONArray pageArray) throws JSONException {
        List<PageData> pagesList = new ArrayList<>();
        for (int count = 0; count < pageArray.length(); count++) {
            // Each element is cast to JSONObject, so a non-object element fails with
            // ClassCastException rather than JSONException.
            pagesList.add(getPageDataFromJson((JSONObject) pageArray.get(count)));
        }
        return pagesList;
    }

    private static PageData getPageDataFromJson(JSONObject pageObject) throws JSONException {
        // optString returns an empty string for a missing key, and the empty spans string is
        // turned back into null, matching the null that was dropped on writing.
        String spansJson = pageObject.optString(KEY_SPANS_JSON);
        String internalBackgroundUri = pageObject.optString(KEY_INTERNAL_BACKGROUND_IMAGE);
        String originalBackgroundUri = pageObject.optString(KEY_ORIGINAL_BACKGROUND_IMAGE);
        // Type and the images array are required, while text and both file paths become empty
        // strings when absent.
        return new PageData(pageObject.getInt(KEY_TYPE), pageObject.optString(KEY_TEXT),
                TextUtils.isEmpty(spansJson) ? null : spansJson, getImageDataListFromJson(pageObject.getJSONArray(KEY_IMAGE_DATA_ARRAY)),
                pageObject.optString(KEY_INTERNAL_FILE_PATH),
                pageObject.optString(KEY_ORIGINAL_FILE_PATH),
                TextUtils.isEmpty(internalBackgroundUri) ? null : Uri.parse(internalBackgroundUri),
                TextUtils.isEmpty(internalBackgroundUri) ? null : Uri.parse(originalBackgroundUri),
                pageObject.optInt(KEY_BACKGROUND_COLOR, -1), pageObject.optInt(KEY_GRAVITY, 0));
    }

    private static List<ImageData> getImageDataListFromJson(JSONArray imageArray) throws JSONException {
        List<ImageData> imageDataList = new ArrayList<>();
        for (int count = 0; count < imageArray.length(); count++) {
            // Images are appended in array order, keeping the same order that
            // getJsonArrayFromImageDataList wrote.
            imageDataList.add(getImageDataFromJson((JSONObject) imageArray.get(count)));
        }
        return imageDataList;
    }

    private static ImageData getImageDataFromJson(JSONObject imageObject) throws JSONException {
        // Unlike page fields, every image field is required; a missing path or coordinate throws
        // instead of defaulting.
        return new ImageData(imageObject.getLong(KEY_IMAGE_ID),
                Uri.parse(imageObject.getString(KEY_INTERNAL_FILE_PATH)),
                Uri.parse(imageObject.getString(KEY_ORIGINAL_FILE_PATH)),
                imageObject.getInt(KEY_X), imageObject.getInt(KEY_Y),
                imageObject.getInt(KEY_WIDTH), imageObject.getInt(KEY_HEIGHT),
                (float) imageObject.getDouble(KEY_SCALE), imageObject.getInt(KEY_ANGLE));
    }

    private static PageNumberData getPageNumberDataFromJson(JSONObject pageNumberObject) throws JSONException {
        // The enabled flag is read as an int, not a boolean, and the font is a required string, so
        // a settings object without a font fails to parse.
        return new PageNumberData(pageNumberObject.getInt(KEY_PAGE_NUMBER_ENABLED),
                pageNumberObject.getInt(KEY_PAGE_NUMBER_SIZE), pageNumberObject.getInt(KEY_PAGE_NUMBER_MARGIN),
                pageNumberObject.getInt(KEY_PAGE_NUMBER_COLOR), pageNumberObject.getInt(KEY_PAGE_NUMBER_POSITION),
                pageNumberObject.getInt(KEY_PAGE_NUMBER_STYLE), pageNumberObject.getString(KEY_PAGE_NUMBER_FONT));
    }
}
