/*
 * Lazily builds one GuideService on the TYPE_DRUGS server and wraps its calls for subjects, guides
 * and messages. Every method except queryGuideItems subscribes through
 * RxSchedulers.subscribeWithSchedulers, hands the reply to a ResultCallback and returns the
 * Disposable. queryGuideItems returns the service's Observable with no scheduling applied. Replies
 * come in several shapes, from CommonRspItem and CommonRspGuide wrappers to bare GuideItem and
 * JsonObject.
 */
package cn.sylatec.medicinehelper.common.network.api;

import android.content.Context;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.model.CommonRspGuide;
import cn.sylatec.medicinehelper.common.model.CommonRspItem;
import cn.sylatec.medicinehelper.common.model.GuideCategoryBean;
import cn.sylatec.medicinehelper.common.model.GuideExpandRsp;
import cn.sylatec.medicinehelper.common.model.GuideItem;
import cn.sylatec.medicinehelper.common.model.MsgResults;
import cn.sylatec.medicinehelper.common.model.SubjectResponse;
import cn.sylatec.medicinehelper.common.model.SubjectSyncRsp;
import cn.sylatec.medicinehelper.common.network.ApiUrls.ServerType;
import cn.sylatec.medicinehelper.common.network.RetrofitProvider;
import cn.sylatec.medicinehelper.common.network.api2.GuideService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.rx.RxSchedulers;

import com.google.gson.JsonObject;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import java.util.ArrayList;

public class SubjectGuideApi extends BaseService {
    private GuideService subjectGuideService;

    /**
     * Calls init with CommonApplication.appContext during holder class loading, so that context
     * has to exist before getInstance is called.
     */
    private SubjectGuideApi() {
        init(CommonApplication.appContext);
    }

    public static SubjectGuideApi getInstance() {
        return SubjectGuideApi.SubjectGuideApiHolder.instance;
    }

    public void init(Context context1) {
        this.subjectGuideService = RetrofitProvider.createRetrofit(context1, ServerType.TYPE_DRUGS).create(GuideService.class);
    }

    public Disposable fetchSubject(ResultCallback<SubjectResponse> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.subjectGuideService.getSectionList(), callback);
    }

    /**
     * Both id lists go to syncSubscription by position, syncIds then syncNewIds, so swapping them
     * at a call site swaps their roles in the request.
     */
    public Disposable syncSubjects(ArrayList<Integer>
                                  syncIds, ArrayList<Integer> syncNewIds, ResultCallback<SubjectSyncRsp> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.subjectGuideService.syncSubscription(syncIds, syncNewIds), callback);
    }

    public Disposable fetchGuideItem(String ruidId, ResultCallback<CommonRspItem<GuideItem>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.subjectGuideService.getRecommendedGuides
                (ruidId), callback);
    }

    /**
     * Delivers getInfo's reply as a bare JsonObject, while fetchGuide delivers getGuideSimple's
     * reply as a bare GuideItem.
     */
    public Disposable fetchGuideRaw(String id, ResultCallback<JsonObject> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.subjectGuideService.getInfo(id), callback);
    }

    /**
     * fetchGuideCategories and fetchGuideItems take the same id and subId but call getGuideList
     * and getGuideListByCategory, and parse the CommonRspGuide payload as GuideCategoryBean or as
     * GuideItem.
     */
    public Disposable fetchGuideCategories(String id, String subId, ResultCallback<CommonRspGuide<GuideCategoryBean>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.subjectGuideService.getGuideList(id, subId), callback);
    }

    public Disposable fetchGuideItems(String id, String subId, ResultCallback<CommonRspGuide<GuideItem>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.subjectGuideService.getGuideListByCategory(id, subId), callback);
    }

    /**
     * Returned unsubscribed and without schedulers, so no request runs until the caller subscribes
     * and chooses the threads.
     */
    public Observable<CommonRspGuide<GuideItem>> queryGuideItems(String kw, String subId) {
        return this.subjectGuideService.searchGuides(kw, subId);
    }

    public Disposable fetchGuide(String guideId, ResultCallback<GuideItem> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.subjectGuideService.getGuideSimple
                (guideId), callback);
    }

    /**
     * The three strings go to getGuideDetail in the order ruidId, companyValue, subId, and the
     * reply is a GuideExpandRsp rather than a CommonRsp wrapper.
     */
    public Disposable fetchGuideExpand(String ruidId, String companyValue, String subId, ResultCallback<GuideExpandRsp> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.subjectGuideService.getGuideDetail
                (ruidId, companyValue, subId), callback);
    }

    public Disposable fetchMessages(ResultCallback<MsgResults> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.subjectGuideService.getNewMessages(), callback);
    }

    /**
     * Takes the message id as an int, and the reply is read as a plain JsonObject.
     */
    public Disposable markMessageRead(int msgId, ResultCallback<JsonObject> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.subjectGuideService.markMessageRead(msgId), callback);
    }

    private static class SubjectGuideApiHolder {
        private static final SubjectGuideApi instance = new SubjectGuideApi();
    }
}
