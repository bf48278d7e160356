/*
 * Singleton front for the drug-side REST API: it builds an AppService proxy from Retrofit and
 * exposes one method per endpoint. Most methods hand the endpoint's Observable and a
 * ResultCallback to RxSchedulers.subscribeWithSchedulers and return the resulting Disposable.
 * fetchDrugList, fetchFavorites and fetchJsonByUrl instead pass the Observable through
 * RxSchedulers.applySchedulers and return it for the caller to subscribe. The proxy is built in
 * the private constructor from CommonApplication.appContext, so every method depends on that
 * context being set before the first getInstance call. The methods keep no state of their own
 * beyond the shared api field.
 */
package cn.sylatec.medicinehelper.common.network.api;

import android.content.Context;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.model.ActivePro;
import cn.sylatec.medicinehelper.common.model.ActivityAdverBean;
import cn.sylatec.medicinehelper.common.model.CommonRstItem;
import cn.sylatec.medicinehelper.common.model.DrugSimpleBeanNet;
import cn.sylatec.medicinehelper.common.model.FavoriteItem;
import cn.sylatec.medicinehelper.common.model.HttpStatus;
import cn.sylatec.medicinehelper.common.model.InfectionCompleted;
import cn.sylatec.medicinehelper.common.model.InfectionDetail;
import cn.sylatec.medicinehelper.common.model.InfectionGroupCompleted;
import cn.sylatec.medicinehelper.common.model.InfectionSelect;
import cn.sylatec.medicinehelper.common.model.Init;
import cn.sylatec.medicinehelper.common.model.MainSearchItem;
import cn.sylatec.medicinehelper.common.model.MessageBean;
import cn.sylatec.medicinehelper.common.model.PathogenDetail;
import cn.sylatec.medicinehelper.common.model.PathogenSelect;
import cn.sylatec.medicinehelper.common.model.PrepayOrder;
import cn.sylatec.medicinehelper.common.model.ProOrderType;
import cn.sylatec.medicinehelper.common.model.WarningNewsItem;
import cn.sylatec.medicinehelper.common.model.user.AuditStatus;
import cn.sylatec.medicinehelper.common.model.user.DrugTaskBean;
import cn.sylatec.medicinehelper.common.model.user.InviteUserInfo;
import cn.sylatec.medicinehelper.common.model.user.RewardInfo;
import cn.sylatec.medicinehelper.common.network.ApiUrls;
import cn.sylatec.medicinehelper.common.network.RetrofitProvider;
import cn.sylatec.medicinehelper.common.network.api2.AppService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.model.DataList;
import cn.sylatec.medicinehelper.common.network.model.sign.SignBean;
import cn.sylatec.medicinehelper.common.network.model.sign.TaskBean;
import cn.sylatec.medicinehelper.common.network.rx.RxSchedulers;

import com.google.gson.JsonObject;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import java.util.ArrayList;
import java.util.List;

public class DrugService extends BaseService {

    /**
     * Set by init and read by every request method, so a later init call redirects all requests
     * made after it.
     */
    private AppService api;

    /**
     * Runs on the first getInstance() call, so CommonApplication.appContext must already be set.
     */
    private DrugService() {
        init(CommonApplication.appContext);
    }

    /**
     * The JVM initializes this nested class, and so constructs the singleton, only on the first
     * getInstance call. Class initialization is thread-safe, so no locking is needed.
     */
    private static class Holder {
        private final static DrugService instance = new DrugService();
    }

    /**
     * Returns the one shared instance; the first call also triggers construction and the Retrofit
     * setup.
     */
    public static DrugService getInstance() {
        return Holder.instance;
    }

    /**
     * Public, so the proxy can be rebuilt with another context. It targets the TYPE_NEW_DRUGS
     * server through the three-argument createRetrofit overload with true, unlike NewsService's
     * two-argument call.
     */
    public void init(Context appContext) {
        api = RetrofitProvider
                .createRetrofit(appContext, ApiUrls.ServerType.TYPE_NEW_DRUGS, true)
                .create(AppService.class);
    }

    /**
     * Exposes the raw proxy for endpoints that have no wrapper here; callers get whatever init
     * last stored.
     */
    public AppService getApi() {
        return api;
    }

    public Disposable subscribeInitData(long drugId, long sort, String device,
            ResultCallback<Init> callback) {
        // The callback receives the Init for drugId, sort and device, and the returned Disposable
        // is what the caller disposes to cancel the request.
        return RxSchedulers.subscribeWithSchedulers(api.initUser(drugId, sort, device), callback);
    }

    public Disposable submitDrugFeedback(String url,
            ResultCallback<JsonObject> callback) {
        // The feedback request takes only a url argument, and the reply arrives as an untyped Gson
        // JsonObject.
        return RxSchedulers.subscribeWithSchedulers(api.submitDrugFeedback(url), callback);
    }

    /**
     * 获取药物列表
     */
    public Observable<DrugSimpleBeanNet> fetchDrugList(long index, int limit, int sort, String searchType) {
        // Unlike the subscribe methods, nothing runs until the caller subscribes to the returned
        // Observable, so the caller also owns disposal.
        return RxSchedulers.applySchedulers(api.getDrugDetails(index, limit, sort, searchType));
    }


    public Disposable subscribeWarningNews(String tagCode,
            ResultCallback<ArrayList<WarningNewsItem>> callback) {
        // Requests the warning-news batch for tagCode through getBatchInfo; the callback gets an
        // ArrayList of WarningNewsItem.
        return RxSchedulers.subscribeWithSchedulers(api.getBatchInfo(tagCode), callback);
    }

    public Disposable subscribeHttpStatus(String tagCode, String errorType,
            String errorMsg, String obVersionId, ResultCallback<HttpStatus> callback) {
        // Submits an error correction for tagCode with its type, message and obVersionId; the
        // reply is parsed as HttpStatus.
        return RxSchedulers.subscribeWithSchedulers(
                api.submitDrugErrorCorrection(tagCode, errorType, errorMsg, obVersionId),
                callback);
    }

    public Disposable trackShare(int drugId, int articleCode,
            int groupId, ResultCallback<JsonObject> callback) {
        // Reports a share of articleCode in groupId for drugId; the JsonObject reply is passed on
        // unparsed.
        return RxSchedulers
                .subscribeWithSchedulers(api.trackShare(drugId, articleCode, groupId), callback);
    }

    public Disposable markMessagesRead(ResultCallback<JsonObject> callback) {
        // Takes no arguments; success arrives as a raw JsonObject.
        return RxSchedulers.subscribeWithSchedulers(api.markMessagesRead(), callback);
    }

    public Disposable subscribeActivePro(ResultCallback<ActivePro> callback) {
        // Fetches the product status through getProStat into an ActivePro.
        return RxSchedulers.subscribeWithSchedulers(api.getProStat(), callback);
    }

    public Disposable subscribePrepayOrder(String phone, String productId,
            String typeId, ResultCallback<PrepayOrder> callback) {
        // Creates a prepay order from phone, productId and typeId; the callback receives the
        // PrepayOrder.
        return RxSchedulers
                .subscribeWithSchedulers(api.createPrepayOrder(phone, productId, typeId), callback);
    }

    public Disposable downloadClinicalPathway(String drugId, String uid,
            ResultCallback<ArrayList<CommonRstItem>> callback) {
        // Fetches the clinical pathway for drugId and uid as a list of CommonRstItem.
        return RxSchedulers.subscribeWithSchedulers(api.downloadClinicalPathway(drugId, uid),
                callback);
    }

    public Disposable updateIntegratedCollector(String uid, String drugName, String classify,
            ResultCallback<JsonObject> callback) {
        // Sends drugName and classify for uid through updateIntegratedCollector.
        return RxSchedulers
                .subscribeWithSchedulers(api.updateIntegratedCollector(uid, drugName, classify),
                        callback);
    }

    public Disposable subscribeFavorites(String uid, ResultCallback<List<FavoriteItem>> callback) {
        // Issues the same getFavorites request as fetchFavorites, but subscribes to it here and
        // delivers the result to the callback.
        return RxSchedulers.subscribeWithSchedulers(api.getFavorites(uid), callback);
    }

    public Observable<List<FavoriteItem>> fetchFavorites(String uid) {
        // Returns the favorites Observable for the caller to subscribe to and dispose.
        return RxSchedulers.applySchedulers(api.getFavorites(uid));
    }

    public Disposable subscribeMainSearch(String inn_cn, String channel, String index,
            String limit, ResultCallback<DataList<MainSearchItem>> callback) {
        // Searches by inn_cn and channel through getDrugsByInnDosage; index and limit are strings
        // here, and the page comes back as a DataList.
        return RxSchedulers
                .subscribeWithSchedulers(api.getDrugsByInnDosage(inn_cn, channel, index, limit),
                        callback);
    }

    public Disposable subscribeProOrderTypes(ResultCallback<List<ProOrderType>> callback) {
        // Fetches the list of ProOrderType.
        return RxSchedulers.subscribeWithSchedulers(api.getProOrderTypes(), callback);
    }

    public Disposable subscribeInfectionGroup(String drugId,
            ResultCallback<InfectionGroupCompleted> callback) {
        // Fetches the completed infection group for drugId.
        return RxSchedulers.subscribeWithSchedulers(api.getCompletedInfectionGroup(drugId),
                callback);
    }

    public Disposable subscribeInfectionList(String inn_cn,
            String index, String limit, ResultCallback<DataList<InfectionCompleted>> callback) {
        // Pages infections for inn_cn; index and limit are forwarded unchanged as strings.
        return RxSchedulers
                .subscribeWithSchedulers(api.getInfectionsByInn(inn_cn, index, limit), callback);
    }

    public Disposable subscribeInfectionSelect(String infection_name,
            String disease_1, String disease_2, String index, String limit,
            ResultCallback<DataList<InfectionSelect>> callback) {
        // Filters infections by infection_name and the two disease fields, paged by index and
        // limit.
        return RxSchedulers.subscribeWithSchedulers(
                api.selectInfections(infection_name, disease_1, disease_2, index, limit),
                callback);
    }

    public Disposable subscribeInfectionDetail(String infection_code,
            ResultCallback<InfectionDetail> callback) {
        // Fetches one InfectionDetail by infection_code.
        return RxSchedulers
                .subscribeWithSchedulers(api.getInfectionDetail(infection_code), callback);
    }

    public Disposable subscribePathogenSelect(String infection_code,
            String index, String limit, ResultCallback<DataList<PathogenSelect>> callback) {
        // Pages the pathogens for infection_code.
        return RxSchedulers
                .subscribeWithSchedulers(api.selectPathogens(infection_code, index, limit),
                        callback);
    }

    public Disposable subscribePathogenDetail(String pathogen_code,
            ResultCallback<PathogenDetail> callback) {
        // Fetches one PathogenDetail by pathogen_code.
        return RxSchedulers
                .subscribeWithSchedulers(api.getPathogenDetail(pathogen_code), callback);
    }

    public Observable<JsonObject> fetchJsonByUrl(String user) {
        // Issues the withholdPro request with user as its only argument and returns the scheduled
        // Observable.
        return RxSchedulers.applySchedulers(api.withholdPro(user));
    }

    public Disposable subscribeMessages(int page, int per, ResultCallback<DataList<MessageBean>> callback) {
        // Pages message history by page and per; the callback gets a DataList of MessageBean.
        return RxSchedulers.subscribeWithSchedulers(api.getMessageHistory(page, per), callback);
    }

    public Disposable getSiDetail(String inn_cn,
            ResultCallback<JsonObject> callback) {
        // Despite the get prefix, this subscribes immediately; the callback receives the raw
        // JsonObject for inn_cn.
        return RxSchedulers.subscribeWithSchedulers(api.getSiDetail(inn_cn), callback);
    }

    public Disposable subscribeDrugTasks(String uid, int index, int per,
            ResultCallback<DataList<DrugTaskBean>> callback) {
        // Pages the drug claim list for uid; here index and per are ints, not the strings used by
        // the infection paging.
        return RxSchedulers
                .subscribeWithSchedulers(api.getDrugClaimList(uid, index, per), callback);
    }

    public Disposable subscribeRewardInfo(ResultCallback<RewardInfo> callback) {
        // Fetches the claim resource into a RewardInfo.
        return RxSchedulers.subscribeWithSchedulers(api.getClaimResource(), callback);
    }

    public Disposable claimInstruction(int typeId, String src,
            ResultCallback<JsonObject> callback) {
        // Sends typeId and src through claimInstruction.
        return RxSchedulers
                .subscribeWithSchedulers(api.claimInstruction(typeId, src), callback);
    }

    public Disposable subscribeAuditStatus(ResultCallback<AuditStatus> callback) {
        // Reads the claim audit flag as an AuditStatus.
        return RxSchedulers.subscribeWithSchedulers(api.getClaimAuditFlag(), callback);
    }

    public Disposable subscribeDrugTasksByPage(int typeId, int index, int per,
            ResultCallback<DataList<DrugTaskBean>> callback) {
        // Pages claims of typeId; unlike subscribeDrugTasks, it passes no uid.
        return RxSchedulers
                .subscribeWithSchedulers(api.getMyClaimList(typeId, index, per), callback);
    }

    public Disposable markClaimRead(int typeId, ResultCallback<JsonObject> callback) {
        // Marks claims of typeId as read.
        return RxSchedulers.subscribeWithSchedulers(api.markClaimRead(typeId), callback);
    }

    public Disposable subscribeAdverts(ResultCallback<ActivityAdverBean> callback) {
        // Fetches the ad positions into an ActivityAdverBean.
        return RxSchedulers.subscribeWithSchedulers(api.getAdPosition(), callback);
    }

    public Disposable subscribeInviteUser(String appVersion,
            ResultCallback<InviteUserInfo> callback) {
        // Loads the invitee data for appVersion.
        return RxSchedulers.subscribeWithSchedulers(api.getInviteeInit(appVersion), callback);
    }

    public Disposable subscribeSign(ResultCallback<SignBean> callback) {
        // Calls signIn and delivers the SignBean.
        return RxSchedulers.subscribeWithSchedulers(api.signIn(), callback);
    }

    public Disposable subscribeTasks(ResultCallback<List<TaskBean>> callback) {
        // Fetches the task list through getNewTasks.
        return RxSchedulers.subscribeWithSchedulers(api.getNewTasks(), callback);
    }

    public Disposable getDrugTagInfo(long drugId, ResultCallback<int[]> callback) {
        // Subscribes immediately despite the get prefix; the callback receives the tag values for
        // drugId as an int array.
        return RxSchedulers.subscribeWithSchedulers(api.getDrugTagInfo(drugId), callback);
    }

}
