package pe.rendarex.stats.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import pe.rendarex.stats.entity.Account;
import pe.rendarex.stats.entity.SdkInfo;
import pe.rendarex.stats.entity.SessionState;
import pe.rendarex.stats.jobscheduler.UninstallJobService;
import pe.rendarex.stats.manager.AccountManager;
import pe.rendarex.stats.manager.SdkInfoManager;
import pe.rendarex.stats.manager.SessionStateManager;
import pe.rendarex.stats.service.MaintenanceService;
import pe.rendarex.stats.util.Logger;
import pe.rendarex.stats.util.ServiceManager;

/**
 * AppApeStatsReceiver
 * <p></p>
 * This class is used to register to several broadcasts that will trigger certain actions inside the
 * {@link AppApeStatsReceiver}. More concretely, the {@link AppApeStatsReceiver} will start
 * {@link MaintenanceService}.
 */
public class AppApeStatsReceiver extends BroadcastReceiver {
    public static final String TAG = "AppApeStatsReceiver";

    public static final String RECEIVER_PREFIX = "pe.rendarex.stats.receiver.";
    public static final String ACTION_PREFIX = RECEIVER_PREFIX + "action.";
    public static final String EXTRA_PREFIX = RECEIVER_PREFIX + "extra.";

    public static final String ACTION_GET_ACCOUNT = ACTION_PREFIX + "GET_ACCOUNT";
    public static final String ACTION_GET_SDK_INFO = ACTION_PREFIX + "GET_SDK_INFO";
    public static final String ACTION_ACCOUNT_REGISTERED = ACTION_PREFIX + "ACCOUNT_REGISTERED";
    public static final String ACTION_WORKING_SDK_CHANGED = ACTION_PREFIX + "WORKING_SDK_CHANGED";
    public static final String ACTION_DEACTIVATED = ACTION_PREFIX + "DEACTIVATED";

    public static final String EXTRA_FROM = EXTRA_PREFIX + "from";
    public static final String EXTRA_ACCOUNT = EXTRA_PREFIX + "account";
    public static final String EXTRA_SDK_LIST = EXTRA_PREFIX + "sdk_list";

    /** Signature permission that a receiver must hold to get the Account of ACTION_ACCOUNT_REGISTERED. */
    public static final String PERMISSION_ACCOUNT = "pe.rendarex.stats.permission.ACCOUNT";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (ACTION_GET_ACCOUNT.equals(action)) {
            Logger.log("[AppApeStatsReceiver] onHandleActionGetAccount");
            final String from = intent.getStringExtra(EXTRA_FROM);
            if (context.getPackageName().equals(from)) {
                // do nothing on sending application.
                return;
            }

            Bundle extras = getResultExtras(true);
            final Account resultAccount = extras.getParcelable("account");

            AccountManager.initialize();
            final Account managerAccount = AccountManager.getAccount(context);

            if (resultAccount == null && managerAccount != null) {
                // Respond only if no other receiver has set an Account yet.
                extras.putParcelable("account", managerAccount);
            }
            setResultExtras(extras);

            return;
        } else if (ACTION_GET_SDK_INFO.equals(action)) {
            Logger.log("[AppApeStatsReceiver] onHandleActionGetSdkInfo");
            final String from = intent.getStringExtra(EXTRA_FROM);
            if (context.getPackageName().equals(from)) {
                // do nothing on sending application.
                return;
            }

            SdkInfoManager.initialize();
            final SdkInfo sdkInfo = SdkInfoManager.getSdkInfo(context);

            if (sdkInfo == null) {
                return;
            }

            final Bundle extras = getResultExtras(true);
            ArrayList<SdkInfo> sdkList;
            if (extras.containsKey(EXTRA_SDK_LIST)) {
                sdkList = extras.getParcelableArrayList(EXTRA_SDK_LIST);
            } else {
                sdkList = new ArrayList<>();
            }
            sdkList.add(sdkInfo);
            extras.putParcelableArrayList(EXTRA_SDK_LIST, sdkList);
            setResultExtras(extras);

            return;
        } else if (ACTION_ACCOUNT_REGISTERED.equals(action)) {
            Logger.log("[AppApeStatsReceiver] onHandleActionAccountRegistered");
            final String from = intent.getStringExtra(EXTRA_FROM);
            if (context.getPackageName().equals(from)) {
                // do nothing on sending application.
                return;
            }

            if (isActivated(context)) {
                // check activation is oked to work correctly.

                Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);
                AccountManager.initialize();
                AccountManager.setAccount(context, account);

                if (isLegacyAndroid()) {
                    final ServiceManager manager = new ServiceManager(context);
                    manager.startService(MaintenanceService.class, null);
                }
            }

            return;
        } else if (ACTION_WORKING_SDK_CHANGED.equals(action)) {
            Logger.log("[AppApeStatsReceiver] onHandleActionWorkingSdkChanged");
            final String from = intent.getStringExtra(EXTRA_FROM);
            if (context.getPackageName().equals(from)) {
                // do nothing on sending application.
                return;
            }

            if (isActivated(context) && isLegacyAndroid()) {
                final ServiceManager manager = new ServiceManager(context);
                manager.startService(MaintenanceService.class, null);
            }

            return;
        } else if (ACTION_DEACTIVATED.equals(action)) {
            Logger.log("[AppApeStatsReceiver] onHandleActionDeactivated");
            final String from = intent.getStringExtra(EXTRA_FROM);
            if (context.getPackageName().equals(from)) {
                // do nothing on sending application.
                return;
            }

            if (isActivated(context) && isLegacyAndroid()) {
                // check activation is oked to work correctly.
                final ServiceManager manager = new ServiceManager(context);
                manager.startService(MaintenanceService.class, null);
            }

            return;
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Logger.log("[AppApeStatsReceiver] onHandleActionBootCompleted");
            if (isActivated(context) && isLegacyAndroid()) {
                // check activation is oked to work correctly.
                final ServiceManager manager = new ServiceManager(context);
                manager.startService(MaintenanceService.class, null);
            }

            return;
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            Logger.log("[AppApeStatsReceiver] onHandleActionPackageAdded");
            final boolean replacingExtra = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (replacingExtra) {
                // do nothing if a new installed package is replacement.
            } else {
                if (isActivated(context) && isLegacyAndroid()) {
                    // check activation is oked to work correctly.
                    final String packageName = intent
                            .getDataString()
                            .replace("package:", "");
                    final Bundle params = MaintenanceService.createPackageAddedExtras(packageName);

                    final ServiceManager manager = new ServiceManager(context);
                    manager.startService(MaintenanceService.class, params);
                }
            }

            return;
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            Logger.log("[AppApeStatsReceiver] onHandleActionMyPackageReplaced");
            if (isActivated(context) && isLegacyAndroid()) {
                // check activation is oked to work correctly.
                final ServiceManager manager = new ServiceManager(context);
                manager.startService(MaintenanceService.class, null);
            }

            return;
        } else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
            Logger.log("[AppApeStatsReceiver] onHandleActionPackageFullyRemoved");
            if (!isActivated(context)) {
                // do nothing.
                return;
            }

            final String packageName = intent.getDataString().replace("package:", "");

            if (isLegacyAndroid()) {
                final Bundle params = MaintenanceService.createPackageRemovedExtras(packageName);

                // check activation is oked to work correctly.
                final ServiceManager manager = new ServiceManager(context);
                manager.startService(MaintenanceService.class, params);
            } else {
                UninstallJobService.schedule(context, packageName, System.currentTimeMillis());
            }

            return;
        }
    }

    private void handleGetAccount(Context context, Intent intent) {
        Logger.log("[AppApeStatsReceiver] onHandleActionGetAccount");
        final String from = intent.getStringExtra(EXTRA_FROM);
        if (context.getPackageName().equals(from)) {
            // do nothing on sending application.
            return;
        }

        Bundle extras = getResultExtras(true);
        final Account resultAccount = extras.getParcelable("account");

        AccountManager.initialize();
        final Account managerAccount = AccountManager.getAccount(context);

        if (resultAccount == null && managerAccount != null) {
            // Respond only if no other receiver has set an Account yet.
            extras.putParcelable("account", managerAccount);
        }
        setResultExtras(extras);
    }

    private void handleGetSdkInfo(Context context, Intent intent) {
        Logger.log("[AppApeStatsReceiver] onHandleActionGetSdkInfo");
        final String from = intent.getStringExtra(EXTRA_FROM);
        if (context.getPackageName().equals(from)) {
            // do nothing on sending application.
            return;
        }

        SdkInfoManager.initialize();
        final SdkInfo sdkInfo = SdkInfoManager.getSdkInfo(context);

        if (sdkInfo == null) {
            return;
        }

        final Bundle extras = getResultExtras(true);
        ArrayList<SdkInfo> sdkList;
        if (extras.containsKey(EXTRA_SDK_LIST)) {
            sdkList = extras.getParcelableArrayList(EXTRA_SDK_LIST);
        } else {
            sdkList = new ArrayList<>();
        }
        sdkList.add(sdkInfo);
        extras.putParcelableArrayList(EXTRA_SDK_LIST, sdkList);
        setResultExtras(extras);
    }

    public static void handleAccountRegistered(Context context, Intent intent) {
        Logger.log("[AppApeStatsReceiver] onHandleActionAccountRegistered");
        final String from = intent.getStringExtra(EXTRA_FROM);
        if (context.getPackageName().equals(from)) {
            // do nothing on sending application.
            return;
        }

        if (isActivated(context)) {
            Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);
            AccountManager.initialize();
            AccountManager.setAccount(context, account);

            if (isLegacyAndroid()) {
                final ServiceManager manager = new ServiceManager(context);
                manager.startService(MaintenanceService.class, null);
            }
        }
    }

    public static void handleWorkingSdkChanged(Context context, Intent intent) {
        Logger.log("[AppApeStatsReceiver] onHandleActionWorkingSdkChanged");
        final String from = intent.getStringExtra(EXTRA_FROM);
        if (context.getPackageName().equals(from)) {
            // do nothing on sending application.
            return;
        }

        if (isActivated(context) && isLegacyAndroid()) {
            final ServiceManager manager = new ServiceManager(context);
            manager.startService(MaintenanceService.class, null);
        }
    }

    public static void handleDeactivated(Context context, Intent intent) {
        Logger.log("[AppApeStatsReceiver] onHandleActionDeactivated");
        final String from = intent.getStringExtra(EXTRA_FROM);
        if (context.getPackageName().equals(from)) {
            // do nothing on sending application.
            return;
        }

        if (isActivated(context) && isLegacyAndroid()) {
            final ServiceManager manager = new ServiceManager(context);
            manager.startService(MaintenanceService.class, null);
        }
    }

    public static void handleBootCompleted(Context context) {
        Logger.log("[AppApeStatsReceiver] onHandleActionBootCompleted");
        if (isActivated(context) && isLegacyAndroid()) {
            // check activation is oked to work correctly.
            final ServiceManager manager = new ServiceManager(context);
            manager.startService(MaintenanceService.class, null);
        }
    }

    /**
     * Handle a newly installed package; replacements are ignored.
     */
    public static void handlePackageAdded(Context context, Intent intent) {
        Logger.log("[AppApeStatsReceiver] onHandleActionPackageAdded");
        final boolean replacingExtra = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if (replacingExtra) {
            // do nothing if a new installed package is replacement.
        } else {
            if (isActivated(context) && isLegacyAndroid()) {
                // check activation is oked to work correctly.
                final String packageName = intent
                        .getDataString()
                        .replace("package:", "");
                final Bundle params = MaintenanceService.createPackageAddedExtras(packageName);

                final ServiceManager manager = new ServiceManager(context);
                manager.startService(MaintenanceService.class, params);
            }
        }
    }

    public static void handleMyPackageReplaced(Context context) {
        Logger.log("[AppApeStatsReceiver] onHandleActionMyPackageReplaced");
        if (isActivated(context) && isLegacyAndroid()) {
            // check activation is oked to work correctly.
            final ServiceManager manager = new ServiceManager(context);
            manager.startService(MaintenanceService.class, null);
        }
    }

    /**
     * Handle if a package is uninstalled and completely removed.
     */
    public static void handlePackageFullyRemoved(Context context, Intent intent) {
        Logger.log("[AppApeStatsReceiver] onHandleActionPackageFullyRemoved");
        if (!isActivated(context)) {
            // do nothing.
            return;
        }

        final String packageName = intent.getDataString().replace("package:", "");

        if (isLegacyAndroid()) {
            final Bundle params = MaintenanceService.createPackageRemovedExtras(packageName);

            // check activation is oked to work correctly.
            final ServiceManager manager = new ServiceManager(context);
            manager.startService(MaintenanceService.class, params);
        } else {
            UninstallJobService.schedule(context, packageName, System.currentTimeMillis());
        }
    }

    /**
     * Count the receivers for action ACTION_GET_ACCOUNT.
     * Before Android O, 1 is returned without querying the package manager.
     * @return count of receivers.
     */
    public static int countAccountReceivers(Context context) {
        final Intent intent = new Intent(ACTION_GET_ACCOUNT);
        return countReceivers(context, intent);
    }

    public static int countSdkInfoReceivers(Context context) {
        final Intent intent = new Intent(ACTION_GET_SDK_INFO);
        return countReceivers(context, intent);
    }

    /**
     * Count the receivers resolved for the intent; before Android O, always 1.
     * @return count of receivers
     */
    public static int countReceivers(Context context, Intent intent) {
        if (isLegacyAndroid()) {
            return 1;
        }

        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
        return receivers.size();
    }

    /**
     * Notify Account change to other receivers.
     * Use a barrier of this package not to receive this broadcast and prevent loop.
     * Only receivers holding {@link #PERMISSION_ACCOUNT} get it.
     */
    public static void sendAccountRegistered(Context context, Account account) {
        // Notify that the Account is registered.
        final Intent intent = new Intent();
        intent.setAction(ACTION_ACCOUNT_REGISTERED);
        intent.putExtra(EXTRA_FROM, context.getPackageName()); // to prevent to respond at itself.
        intent.putExtra(EXTRA_ACCOUNT, account);
        context.sendOrderedBroadcast(intent, PERMISSION_ACCOUNT);
    }

    public static void sendWorkingSdkChanged(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION_WORKING_SDK_CHANGED);
        intent.putExtra(EXTRA_FROM, context.getPackageName());
        context.sendOrderedBroadcast(intent, null);
    }

    public static void sendDeactivated(Context context) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_DEACTIVATED);
        intent.putExtra(EXTRA_FROM, context.getPackageName()); // to prevent to respond at itself.
        context.sendBroadcast(intent); // not ordered broadcast.
    }

    /**
     * Request other receivers to respond about this device Account data.
     * The method in other applications will use setResultExtras to return the Account.
     * The data will be collected by the given {@link BroadcastReceiver}.
     */
    public static void requestAccount(Context context, BroadcastReceiver resultReceiver) {
        final Intent intent = new Intent(ACTION_GET_ACCOUNT);
        sendOrderedToReceivers(context, intent, resultReceiver);
    }

    public static void requestSdkInfo(Context context, BroadcastReceiver resultReceiver) {
        final Intent intent = new Intent(ACTION_GET_SDK_INFO);
        sendOrderedToReceivers(context, intent, resultReceiver);
    }

    /**
     * Before Android O, the intent is sent as one implicit ordered broadcast.
     * From Android O, an explicit ordered broadcast is sent to each resolved receiver.
     * The {@code resultReceiver} collects the result extras.
     */
    public static void sendOrderedToReceivers(Context context, Intent intent, BroadcastReceiver resultReceiver) {
        if (isLegacyAndroid()) {
            intent.putExtra(EXTRA_FROM, context.getPackageName());
            context.sendOrderedBroadcast(intent, null, resultReceiver, null, 0, null, null);
            return;
        }

        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);

        for (ResolveInfo r : receivers) {
            Intent i = new Intent(intent);
            i.putExtra(EXTRA_FROM, context.getPackageName());

            ComponentName component = new ComponentName(
                    r.activityInfo.applicationInfo.packageName, r.activityInfo.name);
            i.setComponent(component);

            context.sendOrderedBroadcast(i, null, resultReceiver, null, 0, null, null);
        }
    }

    /**
     * Send broadcast to each of listed receivers with an intent in this method.
     * The {@code resultReceiver} argument will be used to receive result extras.
     */
    public static void broadcastToReceivers(Context context, Intent intent, BroadcastReceiver resultReceiver) {
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);

        for (ResolveInfo r : receivers) {
            Intent i = new Intent(intent);
            i.putExtra(EXTRA_FROM, context.getPackageName());

            ComponentName component = new ComponentName(
                    r.activityInfo.applicationInfo.packageName, r.activityInfo.name);
            i.setComponent(component);

            context.sendOrderedBroadcast(i, null, resultReceiver, null, 0, null, null);
        }
    }

    /**
     * Prevent from working in inactive condition.
     * @return true if current activation status is active.
     */
    public static boolean isActivated(Context context) {
        final Context c = context;
        SessionStateManager.initialize();
        final SessionState sessionState = SessionStateManager.getSessionState(c);
        return sessionState != null && sessionState.isActive();
    }

    public static boolean isLegacyAndroid() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    public static List<SdkInfo> getSdkList(BroadcastReceiver receiver) {
        final Bundle extras = receiver.getResultExtras(true);
        if (extras.containsKey(EXTRA_SDK_LIST)) {
            return extras.getParcelableArrayList(EXTRA_SDK_LIST);
        } else {
            return null;
        }
    }
}
