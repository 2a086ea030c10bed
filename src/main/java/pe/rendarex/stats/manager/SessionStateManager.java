package pe.rendarex.stats.manager;

import android.content.Context;
import android.content.SharedPreferences;

import pe.rendarex.stats.entity.SessionState;

/**
 * Keeps the activation state of the SDK on the device, in SharedPreferences.
 */
public class SessionStateManager {
    public static final String PREFERENCES_NAME = "pe.rendarex.stats.session";
    public static final String KEY_ACTIVE = "active";

    /**
     * Nothing to prepare: the state is read from the device on each call.
     */
    public static void initialize() {
    }

    /**
     * @return the stored state, or null if the SDK has never been activated here.
     */
    public static SessionState getSessionState(Context context) {
        final SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Checked first so that a stored false is told apart from no state at all. getBoolean
        // alone would give false for both.
        if (!preferences.contains(KEY_ACTIVE)) {
            return null;
        }
        return new SessionState(preferences.getBoolean(KEY_ACTIVE, false));
    }
}
