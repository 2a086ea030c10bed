package pe.rendarex.stats.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pe.rendarex.stats.entity.Account;
import pe.rendarex.stats.entity.SdkInfo;
import pe.rendarex.stats.jobscheduler.UninstallJobService;
import pe.rendarex.stats.manager.AccountManager;
import pe.rendarex.stats.manager.SessionStateManager;
import pe.rendarex.stats.provider.StatsProvider;

@RunWith(RobolectricTestRunner.class)
public class AppApeStatsReceiverTest {
    private static final String OTHER_APP = "com.example.other";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(SessionStateManager.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(SessionStateManager.KEY_ACTIVE, true).commit();
    }

    /** Sends an ordered broadcast to the manifest's receivers and returns the result extras. */
    private Bundle sendOrdered(Intent intent) {
        final Bundle[] result = new Bundle[1];
        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                result[0] = getResultExtras(true);
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void getAccountAnswersWithStoredAccount() {
        AccountManager.setAccount(context, new Account("device-1", "secret", false));

        final Bundle result = sendOrdered(new Intent(AppApeStatsReceiver.ACTION_GET_ACCOUNT)
                .putExtra(AppApeStatsReceiver.EXTRA_FROM, OTHER_APP));

        final Account account = result.getParcelable("account");
        assertEquals("device-1", account.deviceId);
        assertEquals("secret", account.password);
    }

    @Test
    public void getSdkInfoAddsThisAppToTheList() {
        final Bundle result = sendOrdered(new Intent(AppApeStatsReceiver.ACTION_GET_SDK_INFO)
                .putExtra(AppApeStatsReceiver.EXTRA_FROM, OTHER_APP));

        final List<SdkInfo> list = result.getParcelableArrayList(AppApeStatsReceiver.EXTRA_SDK_LIST);
        assertEquals(1, list.size());
        assertEquals(context.getPackageName(), list.get(0).packageName);
        assertTrue(list.get(0).active);
    }

    @Test
    public void accountRegisteredStoresTheAccount() {
        new AppApeStatsReceiver().onReceive(context, new Intent(AppApeStatsReceiver.ACTION_ACCOUNT_REGISTERED)
                .putExtra(AppApeStatsReceiver.EXTRA_FROM, OTHER_APP)
                .putExtra(AppApeStatsReceiver.EXTRA_ACCOUNT, new Account("device-2", "pw", true)));

        final Account stored = AccountManager.getAccount(context);
        assertEquals("device-2", stored.deviceId);
        assertTrue(stored.temporary);
    }

    @Test
    public void answersBroadcastsWithoutSender() {
        AccountManager.setAccount(context, new Account("device-1", "secret", false));
        final Account answered = sendOrdered(new Intent(AppApeStatsReceiver.ACTION_GET_ACCOUNT)).getParcelable("account");
        assertEquals("device-1", answered.deviceId);

        new AppApeStatsReceiver().onReceive(context, new Intent(AppApeStatsReceiver.ACTION_ACCOUNT_REGISTERED)
                .putExtra(AppApeStatsReceiver.EXTRA_ACCOUNT, new Account("device-2", "pw", true)));
        assertEquals("device-2", AccountManager.getAccount(context).deviceId);
    }

    @Test
    public void registeredAccountReachesOnlyReceiversWithThePermission() {
        final List<Account> received = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                received.add(i.getParcelableExtra(AppApeStatsReceiver.EXTRA_ACCOUNT));
            }
        }, new IntentFilter(AppApeStatsReceiver.ACTION_ACCOUNT_REGISTERED));

        // The listener stands for an app that holds no permission until it is granted below.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .requestedPermissions = null;
        AppApeStatsReceiver.sendAccountRegistered(context, new Account("device-4", "pw", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());

        shadowOf((Application) context).grantPermissions(AppApeStatsReceiver.PERMISSION_ACCOUNT);
        AppApeStatsReceiver.sendAccountRegistered(context, new Account("device-4", "pw", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("device-4", received.get(0).deviceId);
    }

    @Test
    public void ignoresBroadcastsFromThisApp() {
        new AppApeStatsReceiver().onReceive(context, new Intent(AppApeStatsReceiver.ACTION_ACCOUNT_REGISTERED)
                .putExtra(AppApeStatsReceiver.EXTRA_FROM, context.getPackageName())
                .putExtra(AppApeStatsReceiver.EXTRA_ACCOUNT, new Account("device-3", "pw", false)));

        assertNull(AccountManager.getAccount(context));
    }

    @Test
    public void packageRemovalSchedulesJobThatRecordsTheUninstall() {
        new AppApeStatsReceiver().onReceive(context,
                new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.example.gone")));

        final List<JobInfo> jobs = context.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        final JobInfo job = jobs.get(0);
        assertEquals(UninstallJobService.class.getName(), job.getService().getClassName());

        final UninstallJobService service = Robolectric.buildService(UninstallJobService.class).create().get();
        assertFalse(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                null, null, 0, false, false, false, null, null, null)));

        Robolectric.buildContentProvider(StatsProvider.class).create();
        final Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://com.tortavio.pdfcreator.appapestats/uninstall_applications"),
                new String[]{"name"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("com.example.gone", cursor.getString(0));
        cursor.close();
    }
}
