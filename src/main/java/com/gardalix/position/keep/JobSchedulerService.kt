/*
 * Schedules a one-off job that, when the system runs it, asks the location service to start, with
 * extras marking the request as coming from the job. startJobScheduler builds and submits the job
 * from the shared application context. onStartJob does its work at once and returns false, so the
 * system treats the job as finished without a jobFinished call.
 */
package com.gardalix.position.keep

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import com.gardalix.position.service.LocationUpdateService
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.LifecycleCallbacks
import com.renlalio.baselibrary.utils.iLog

/**
 * android 5.0之后JobService代替AlarmManager的作用
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class JobSchedulerService : JobService() {
    companion object {
        fun startJobScheduler() {
            //发出JobScheduler
            val jobScheduler =
                BaseConstant.context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // The fixed job ID 12 means each new schedule call replaces any pending job with that
            // ID instead of adding another.
            val builder = JobInfo.Builder(
                12,
                ComponentName(BaseConstant.context.packageName, JobSchedulerService::class.java.name)
            )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)//NETWORK_TYPE_ANY:任何网络，NETWORK_TYPE_UNMETERED:不计费网络，如WIFI
            try {
                jobScheduler.schedule(builder.build())
                iLog(message = "已发出JobService")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        iLog(message = "启动JobService")
        // Skips starting the service only when the channel equals the literal compared here and
        // the app is not in the foreground.
        if (BaseConstant.channel != "_huawei" || LifecycleCallbacks.instance.isFront()) {
            val i = Intent(this, LocationUpdateService::class.java)
            i.putExtra("alarm_man", true)
            i.putExtra("msg", "job")
            startService(i)
        }
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }
}
