/*
 * Declares one Retrofit GET that fetches the drugs task resume state, wrapped in CommonResult, as
 * an RxJava Observable.
 */
package cn.sylatec.medicinehelper.common.network.api2;

import cn.sylatec.medicinehelper.common.model.CommonResult;
import cn.sylatec.medicinehelper.common.model.ResumeState;

import io.reactivex.Observable;
import retrofit2.http.GET;

public interface ResumeService {
    @GET("ajax/resume/drugsTaskState")
    Observable<CommonResult<ResumeState>> getResumeDrugsTaskState();
}
