package pe.rendarex.stats.util;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the SDK's services.
 */
public class ServiceManager {
    private final Context mContext;

    public ServiceManager(Context context) {
        mContext = context;
    }

    /**
     * @param serviceClass service to start
     * @param extras       extras for the service, or null
     * @return the started service, or null if it was not found
     */
    public ComponentName startService(Class<? extends Service> serviceClass, Bundle extras) {
        final Intent intent = new Intent(mContext, serviceClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // From Android O, starting a service while the app is in the background throws
        // IllegalStateException.
        return mContext.startService(intent);
    }
}
