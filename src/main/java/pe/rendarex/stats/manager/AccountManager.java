package pe.rendarex.stats.manager;

import android.content.Context;
import android.content.SharedPreferences;

import pe.rendarex.stats.entity.Account;

/**
 * Keeps the device account on the device, in SharedPreferences.
 */
public class AccountManager {
    public static final String PREFERENCES_NAME = "pe.rendarex.stats.account";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_TEMPORARY = "is_temporary";

    /**
     * Nothing to prepare: the account is read from the device on each call.
     */
    public static void initialize() {
    }

    /**
     * @return the stored account, or null if there is none.
     */
    public static Account getAccount(Context context) {
        final SharedPreferences preferences = getPreferences(context);
        // device_id alone decides whether an account exists. A missing password or is_temporary
        // reads as null or false.
        if (!preferences.contains(KEY_DEVICE_ID)) {
            return null;
        }
        return new Account(
                preferences.getString(KEY_DEVICE_ID, null),
                preferences.getString(KEY_PASSWORD, null),
                preferences.getBoolean(KEY_TEMPORARY, false));
    }

    /**
     * Stores the account; null removes the stored one.
     */
    public static void setAccount(Context context, Account account) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        if (account == null) {
            // clear empties this whole preferences file, not just these three keys.
            editor.clear();
        } else {
            editor.putString(KEY_DEVICE_ID, account.deviceId)
                    .putString(KEY_PASSWORD, account.password)
                    .putBoolean(KEY_TEMPORARY, account.temporary);
        }
        // apply writes to disk later, but reads in this process see the new values at once.
        editor.apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
