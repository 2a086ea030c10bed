package pe.rendarex.stats.jobscheduler;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import pe.rendarex.stats.AppApeStats;
import pe.rendarex.stats.database.DatabaseHelper;
import pe.rendarex.stats.util.Logger;

/**
 * From Android O: records an uninstall in a job, as services can no longer be started from
 * the background.
 */
public class UninstallJobService extends JobService {
    private static final String EXTRA_PACKAGE_NAME = "package_name";
    private static final String EXTRA_TIME = "time";

    /**
     * Schedules recording that packageName was removed at timeMillis (one job per package).
     *
     * @return the JobScheduler result.
     */
    public static int schedule(Context context, String packageName, long timeMillis) {
        final PersistableBundle extras = new PersistableBundle();
        extras.putString(EXTRA_PACKAGE_NAME, packageName);
        extras.putLong(EXTRA_TIME, timeMillis);

        // The id comes from the package name, so scheduling the same package again replaces a job
        // still pending for it. A zero override deadline lets the job run at once.
        final JobInfo job = new JobInfo.Builder(packageName.hashCode(),
                new ComponentName(context, UninstallJobService.class))
                .setExtras(extras)
                .setOverrideDeadline(0)
                .build();
        final JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return scheduler.schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.log("[UninstallJobService] onStartJob");
        final PersistableBundle extras = params.getExtras();
        final DatabaseHelper helper = DatabaseHelper.create(this);
        // onStartJob runs on the main thread, so the insert finishes there before returning.
        helper.record(AppApeStats.Type.UNINSTALL_APPLICATIONS,
                extras.getString(EXTRA_PACKAGE_NAME), extras.getLong(EXTRA_TIME));
        helper.close();
        // false tells the system the work is finished, so jobFinished is not needed.
        return false; // done
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false: a job stopped early is not rescheduled.
        return false;
    }
}
