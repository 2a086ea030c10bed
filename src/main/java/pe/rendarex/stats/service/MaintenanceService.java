package pe.rendarex.stats.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import pe.rendarex.stats.AppApeStats;
import pe.rendarex.stats.database.DatabaseHelper;
import pe.rendarex.stats.util.Logger;

/**
 * Maintenance work before Android O: records the installs and uninstalls it is started with.
 */
public class MaintenanceService extends Service {
    public static final String EXTRA_TYPE = "pe.rendarex.stats.service.extra.type";
    public static final String EXTRA_PACKAGE_NAME = "pe.rendarex.stats.service.extra.package_name";
    public static final String EXTRA_TIME = "pe.rendarex.stats.service.extra.time";

    /**
     * @return extras recording that packageName was installed now.
     */
    public static Bundle createPackageAddedExtras(String packageName) {
        return createExtras(AppApeStats.Type.INSTALL_APPLICATIONS, packageName);
    }

    /**
     * @return extras recording that packageName was removed now.
     */
    public static Bundle createPackageRemovedExtras(String packageName) {
        return createExtras(AppApeStats.Type.UNINSTALL_APPLICATIONS, packageName);
    }

    private static Bundle createExtras(AppApeStats.Type type, String packageName) {
        final Bundle extras = new Bundle();
        // name(), not toString(), because onStartCommand reads it back with valueOf, which needs
        // the upper-case name.
        extras.putString(EXTRA_TYPE, type.name());
        extras.putString(EXTRA_PACKAGE_NAME, packageName);
        // The time is taken when the extras are built, not when the service runs.
        extras.putLong(EXTRA_TIME, System.currentTimeMillis());
        return extras;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("[MaintenanceService] onStartCommand");
        // The system may pass a null intent, and the extras may be absent.
        final Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null && extras.containsKey(EXTRA_TYPE)) {
            final DatabaseHelper helper = DatabaseHelper.create(this);
            helper.record(AppApeStats.Type.valueOf(extras.getString(EXTRA_TYPE)),
                    extras.getString(EXTRA_PACKAGE_NAME), extras.getLong(EXTRA_TIME));
            helper.close();
        }
        // Stops only if no later start has arrived, so a record still pending is not cut off.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
