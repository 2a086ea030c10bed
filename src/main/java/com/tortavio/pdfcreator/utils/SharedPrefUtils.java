/*
 * Reads and writes app settings as typed getters and setters over two SharedPreferences stores.
 * Methods taking an Activity use activity.getPreferences, a store tied to that activity's class,
 * so they see only values written through the same activity class. Methods taking a Context use
 * the store named SHARED_PREFERENCES_NAME, which is the same whichever component opens it.
 * Activity-store writes use apply, while named-store writes mostly use commit. A missing key
 * yields the default given in each getter, so most boolean flags read true until first set, and
 * setOldSDK is the one method that copies a fact from an activity store into the named store.
 */
package com.tortavio.pdfcreator.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.document_editor.widget.PageWidget;

/**
 * Holds no state of its own; every value lives in SharedPreferences, and each KEY_ string below is
 * the name the value is saved under on disk.
 */
public class SharedPrefUtils {

    /**
     * File name of the store used by the Context-taking methods; changing it makes every value
     * saved under the old name invisible, so each getter falls back to its default.
     */
    private static final String SHARED_PREFERENCES_NAME = "pdfCreatorSharedPreferencesName";

    /**
     * Keys for the named store, except KEY_OLD_SDK_FEATURE, which setOldSDK only checks for in an
     * activity store.
     */
    private static final String KEY_INITED_SDK = "initedSDK";
    private static final String KEY_SDK_DIALOG = "sdkDialog";
    private static final String KEY_HUAWEI_DIALOG = "huaweiDialog";
    private static final String KEY_SHOW_SAVE_DIALOG = "showSaveDialog";
    private static final String KEY_SDK_DIALOG_SHOWN = "sdkDialogShown";
    private static final String KEY_HUAWEI_DIALOG_SHOWN = "huaweiDialogShown";
    private static final String KEY_OLD_SDK = "oldSdk";
    private static final String KEY_OLD_SDK_FEATURE = "newFeatureTextScan";

    /**
     * Keys for per-activity stores; renaming a constant is harmless, but changing its string
     * resets that setting to its default for existing users.
     */
    private static final String KEY_END_OF_PAGE_DIALOG = "endOfPageDialog";
    private static final String KEY_STORAGE_PERMISSION_DIALOG = "storagePermissionDialog";
    private static final String KEY_FILE_ACCESS_WARNING = "fileAccessWarning";
    private static final String KEY_MIGRATION_DONE = "fileMigrationDone";
    private static final String KEY_END_OF_PAGE = "endOfPage";
    private static final String KEY_NEW_FEATURE_MESSAGE = "newFeatureAlignment";
    /**
     * Public alias for the key that currently holds the new-feature flag, so it follows whatever
     * string KEY_NEW_FEATURE_MESSAGE is given.
     */
    public static final String CURRENT_FEATURE_KEY = KEY_NEW_FEATURE_MESSAGE;
    private static final String KEY_SELECTED_FONT_COLOR = "selectedFontColor";
    private static final String KEY_SELECTED_BG_COLOR = "selectedBgColor";
    private static final String KEY_SELECTED_FONT_SIZE = "selectedFontSize";
    private static final String KEY_FONT_REWARD_VIDEO_TIME = "fontRewardVideoTime";
    private static final String KEY_RICH_TEXT_LONG_CLICK_HINT = "fontColorHint";
    private static final String KEY_ADD_IMAGE_HINT = "addImageHint";
    private static final String KEY_PRESENT_HINT = "presentHint";
    private static final String KEY_TUTORIAL = "tutorial";
    private static final String KEY_RICH_TEXT = "richText";
    private static final String KEY_RATE_COUNTER = "rateCounter";
    private static final String KEY_PADDING = "padding";
    private static final String KEY_GRAVITY = "gravity";
    private static final String KEY_FONT = "font";
    /**
     * The stored rate count counts down from VALUE_RATE_COUNT_START, the prompt is due when the
     * value read equals VALUE_RATE_COUNT_SHOW, and VALUE_RATE_COUNT_STOP freezes the counter.
     */
    private static final int VALUE_RATE_COUNT_SHOW = 1;
    private static final int VALUE_RATE_COUNT_START = 6;
    private static final int VALUE_RATE_COUNT_STOP = -100;

    public static boolean isRichText(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_RICH_TEXT, true);
    }

    public static void setRichText(Activity activity, boolean richText) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // following read sees the new value even before the write finishes.
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_RICH_TEXT, richText);
        editor.apply();
    }

    public static boolean isEndOfPage(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_END_OF_PAGE, true);
    }

    public static void setEndOfPage(Activity activity, boolean endOfPage) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_END_OF_PAGE, endOfPage);
        editor.apply();
    }


    public static boolean isEndOfPageDialog(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_END_OF_PAGE_DIALOG, true);
    }

    public static void setEndOfPageDialog(Activity activity, boolean endOfPageDialog) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_END_OF_PAGE_DIALOG, endOfPageDialog);
        editor.apply();
    }


    public static boolean isStoragePermissionDialog(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_STORAGE_PERMISSION_DIALOG, true);
    }

    public static void setStoragePermissionDialog(Activity activity, boolean storagePermissionDialog) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_STORAGE_PERMISSION_DIALOG, storagePermissionDialog);
        editor.apply();
    }

    public static boolean isNewFeatureMessage(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_NEW_FEATURE_MESSAGE, true);
    }

    /**
     * Defaults to false and the only setter here writes true, so through this class the flag can
     * be set once but never cleared.
     */
    public static boolean isMigrationDone(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_MIGRATION_DONE, false);
    }

    public static void setMigrationDone(Activity activity) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_MIGRATION_DONE, true);
        editor.apply();
    }

    /**
     * Same one-way pattern as the migration flag: false until setFileAccessWarningDone runs, with
     * no way to reset it here.
     */
    public static boolean isFileAccessWarningShown(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_FILE_ACCESS_WARNING, false);
    }

    public static void setFileAccessWarningDone(Activity activity) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_FILE_ACCESS_WARNING, true);
        editor.apply();
    }

    public static void setNewFeatureMessage(Activity activity, boolean showNewFeatureMessage) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_NEW_FEATURE_MESSAGE, showNewFeatureMessage);
        editor.apply();
    }

    /**
     * When nothing is stored, the default is looked up from the rich_text_font_grey color resource
     * on every such read; otherwise the int last passed to setSelectedFontColor is returned as is.
     */
    public static int getSelectedFontColor(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getInt(KEY_SELECTED_FONT_COLOR,
                activity.getResources().getColor(R.color.rich_text_font_grey));
    }

    public static void setSelectedFontColor(Activity activity, int selectedFontColor) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_SELECTED_FONT_COLOR, selectedFontColor);
        editor.apply();
    }

    public static int getSelectedBgColor(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getInt(KEY_SELECTED_BG_COLOR,
                activity.getResources().getColor(R.color.rich_text_bg_pink));
    }

    public static void setSelectedBgColor(Activity activity, int selectedBgColor) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_SELECTED_BG_COLOR, selectedBgColor);
        editor.apply();
    }

    /**
     * The default size comes from an integer resource; no unit conversion happens here, so callers
     * must store and read the same unit.
     */
    public static int getSelectedFontSize(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getInt(KEY_SELECTED_FONT_SIZE,
                activity.getResources().getInteger(R.integer.rich_text_font_size_custom_default));
    }

    public static void setSelectedFontSize(Activity activity, int selectedFontSize) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_SELECTED_FONT_SIZE, selectedFontSize);
        editor.apply();
    }

    public static boolean isRichTextLongClickHint(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_RICH_TEXT_LONG_CLICK_HINT, true);
    }

    public static void setRichTextLongClickHint(Activity activity, boolean richTextLongClickHint) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_RICH_TEXT_LONG_CLICK_HINT, richTextLongClickHint);
        editor.apply();
    }

    public static boolean isAddImageHint(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_ADD_IMAGE_HINT, true);
    }

    public static void setAddImageHint(Activity activity, boolean addImageHint) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_ADD_IMAGE_HINT, addImageHint);
        editor.apply();
    }

    public static boolean isPresentHint(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_PRESENT_HINT, true);
    }

    public static void setPresentHint(Activity activity, boolean presentHint) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_PRESENT_HINT, presentHint);
        editor.apply();
    }


    /**
     * Not a pure query: each call goes through getRateCount and advances the counter, so calling
     * it twice per event makes the prompt come twice as often.
     */
    public static boolean isRate(Activity activity) {
        return getRateCount(activity) == VALUE_RATE_COUNT_SHOW;
    }

    /**
     * After this the counter holds the stop value, which getRateCount returns without writing, so
     * isRate stays false from then on.
     */
    public static void stopRateCounter(Activity activity) {
        setRateCounter(activity, VALUE_RATE_COUNT_STOP);
    }

    // Returns the stored count and advances the counter, wrapping back to the start value
    private static int getRateCount(Activity activity) {
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        int value = preferences.getInt(KEY_RATE_COUNTER, VALUE_RATE_COUNT_START);
        // A stopped counter is returned at once and nothing is written back.
        if (value == VALUE_RATE_COUNT_STOP) {
            return VALUE_RATE_COUNT_STOP;
        }
        // Worked cycle from an empty store: successive calls read 6, 5, 4, 3, 2, 1, so only the
        // sixth makes isRate true; reading 1 gives next 0, which is replaced by 6, so 0 is never
        // stored and the seventh call starts the cycle again.
        int next = value - 1;
        if (next == 0) {
            next = VALUE_RATE_COUNT_START;
        }
        setRateCounter(activity, next);
        // Returns the value read before the decrement, so isRate compares against the pre-advance
        // count.
        return value;
    }

    private static void setRateCounter(Activity activity, int counter) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_RATE_COUNTER, counter);
        editor.apply();
    }

    public static boolean isTutorial(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_TUTORIAL, true);
    }

    public static void setTutorial(Activity activity, boolean isTutorial) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_TUTORIAL, isTutorial);
        editor.apply();
    }

    public static int getPadding(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getInt(KEY_PADDING,
                activity.getResources().getInteger(R.integer.padding));
    }

    public static void setPadding(Activity activity, int padding) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_PADDING, padding);
        editor.apply();
    }

    public static int getGravity(Activity activity) {
        // When no gravity is stored, the alignment code 0 (start) is returned, as for a page.
        return activity.getPreferences(Context.MODE_PRIVATE).getInt(KEY_GRAVITY, 0);
    }

    public static void setGravity(Activity activity, int gravity) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_GRAVITY, gravity);
        editor.apply();
    }

    /**
     * The font is stored as a PageWidget.Font ordinal, so reordering that enum changes which font
     * an existing saved value selects.
     */
    public static int getFont(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getInt(KEY_FONT,
                PageWidget.Font.DEFAULT.ordinal());
    }

    public static void setFont(Activity activity, int font) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_FONT, font);
        editor.apply();
    }

    /**
     * commit writes synchronously and returns only after the write attempt, so the value is on
     * disk before this method returns; its boolean result is not checked.
     */
    public static void setSDKDialog(Context context, boolean isDialog) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_SDK_DIALOG, isDialog);
        editor.commit();
    }

    public static boolean isSDKDialog(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(KEY_SDK_DIALOG, true);
    }

    /**
     * False until set, so a fresh install reads as not initialised.
     */
    public static void setInitedSDK(Context context, boolean isInited) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_INITED_SDK, isInited);
        editor.commit();
    }

    public static boolean isInitedSDK(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(KEY_INITED_SDK, false);
    }

    public static void setSDKDialogShown(Context context, boolean isShown) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_SDK_DIALOG_SHOWN, isShown);
        editor.commit();
    }

    public static boolean isSDKDialogShown(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(KEY_SDK_DIALOG_SHOWN, false);
    }

    public static void setHuaweiDialogShown(Context context, boolean isShown) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_HUAWEI_DIALOG_SHOWN, isShown);
        editor.commit();
    }

    public static boolean isHuaweiDialogShown(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HUAWEI_DIALOG_SHOWN, false);
    }

    public static void setHuaweiDialog(Context context, boolean isDialog) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_HUAWEI_DIALOG, isDialog);
        editor.commit();
    }

    /**
     * Defaults to true, so the save dialog shows until setShowSaveDialog(false) is called.
     */
    public static boolean isShowSaveDialog(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(KEY_SHOW_SAVE_DIALOG, true);
    }

    public static void setShowSaveDialog(Context context, boolean isShowSaveDialog) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_SHOW_SAVE_DIALOG, isShowSaveDialog);
        editor.commit();
    }


    public static boolean isHuaweiDialog(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HUAWEI_DIALOG, true);
    }

    /**
     * Stores in the named store whether this activity's own store has any entry under
     * KEY_OLD_SDK_FEATURE, whatever its value; the result depends on which activity is passed,
     * since each activity class has its own store, and unlike the other named-store setters this
     * one uses apply.
     */
    public static void setOldSDK(Activity activity, Context context) {
        boolean isOldSDK = activity.getPreferences(Context.MODE_PRIVATE).contains(KEY_OLD_SDK_FEATURE);
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_OLD_SDK, isOldSDK);
        editor.apply();
    }

    /**
     * Reads false if setOldSDK has never run.
     */
    public static boolean isOldSDK(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(KEY_OLD_SDK, false);
    }


}
