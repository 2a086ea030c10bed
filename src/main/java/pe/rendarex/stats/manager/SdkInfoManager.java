package pe.rendarex.stats.manager;

import android.content.Context;

import pe.rendarex.stats.entity.SdkInfo;
import pe.rendarex.stats.entity.SessionState;

/**
 * Describes the SDK embedded in this app.
 */
public class SdkInfoManager {

    /**
     * Nothing to prepare: the info is built on each call.
     */
    public static void initialize() {
    }

    /**
     * @return this app's SDK info, or null if the SDK has never been activated here.
     */
    public static SdkInfo getSdkInfo(Context context) {
        final SessionState sessionState = SessionStateManager.getSessionState(context);
        if (sessionState == null) {
            return null;
        }
        // The package is this app's own; active is the stored flag, which may be false.
        return new SdkInfo(context.getPackageName(), sessionState.isActive());
    }
}
