/*
 * Keeps one ResumeService for the TYPE_JOB server, built from CommonApplication.appContext on the
 * first getInstance call, and hands it out as is.
 */
package cn.sylatec.medicinehelper.common.network.api;

import android.content.Context;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.network.ApiUrls.ServerType;
import cn.sylatec.medicinehelper.common.network.RetrofitProvider;
import cn.sylatec.medicinehelper.common.network.api2.ResumeService;

public class JobApi extends BaseService {
    private ResumeService resumeService;

    private JobApi() {
        this.init(CommonApplication.appContext);
    }

    public static JobApi getInstance() {
        return JobApi.JobApiHolder.instance;
    }

    public void init(Context context) {
        this.resumeService = RetrofitProvider.createRetrofit(context, ServerType.TYPE_JOB).create
                (ResumeService.class);
    }

    /**
     * Callers get the service itself, so scheduling and subscribing to its calls are left entirely
     * to them.
     */
    public ResumeService getJobService() {
        return this.resumeService;
    }

    private static class JobApiHolder {
        private static final JobApi instance = new JobApi();
    }
}
