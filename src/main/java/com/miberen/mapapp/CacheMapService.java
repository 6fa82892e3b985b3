/*
 * Job service that runs each started job on a background AsyncTask, which waits five seconds and
 * then reports the job finished without asking for a reschedule.
 */
package com.miberen.mapapp;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.SystemClock;

public final class CacheMapService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        new DownloadTask(CacheMapService.this).execute(new JobParameters[]{params});
        // Returning true tells the system the job keeps running after this method returns, until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not rescheduled.
        return false;
    }

    private static final class DownloadTask extends AsyncTask<JobParameters, Void, JobParameters> {
        private final JobService jobService;

        protected JobParameters runJob(final JobParameters... params) {
            SystemClock.sleep(5000L);
            return params[0];
        }

        protected void finishJob(JobParameters jobParameters) {
            // False here tells the system the finished job needs no retry.
            this.jobService.jobFinished(jobParameters, false);
        }


        public DownloadTask(JobService jobService) {
            this.jobService = jobService;
        }

        @Override
        public JobParameters doInBackground(JobParameters... params) {
            return runJob(params);
        }

        @Override
        public void onPostExecute(JobParameters jobParameters) {
            finishJob(jobParameters);
        }

    }
}
