/*
 * Facade over the MedicineDao singleton for drug, disease, pathway, guide, search and calculator
 * data. Most methods that take a ResultCallback pass the DAO's Observable to
 * RxSchedulers.subscribeWithSchedulers and return the Disposable; disposing it cancels that
 * subscription. The methods that return an Observable either add RxSchedulers.applySchedulers or
 * return the DAO's stream unchanged, so callers must check which kind they have. A few methods
 * call the DAO directly and block the caller. getInstance goes through DataManagerHolder, which
 * keeps one cached repository.
 */
package cn.sylatec.medicinehelper.common.data;

import android.support.v4.util.SparseArrayCompat;
import cn.sylatec.medicinehelper.common.model.DBQueryResult;
import cn.sylatec.medicinehelper.common.model.DiseaseBean;
import cn.sylatec.medicinehelper.common.model.DiseaseCategory;
import cn.sylatec.medicinehelper.common.model.DiseaseMainData;
import cn.sylatec.medicinehelper.common.model.DrugBean;
import cn.sylatec.medicinehelper.common.model.DrugCategoryBean;
import cn.sylatec.medicinehelper.common.model.DrugDetailBean;
import cn.sylatec.medicinehelper.common.model.DrugDetailItem;
import cn.sylatec.medicinehelper.common.model.FavoriteBean;
import cn.sylatec.medicinehelper.common.model.MedicalCalculate;
import cn.sylatec.medicinehelper.common.model.PathwayCategoryBean;
import cn.sylatec.medicinehelper.common.model.PathwayDetailBean;
import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.rx.RxSchedulers;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import java.util.ArrayList;

import org.json.JSONObject;

public class DataRepository {

    /**
     * Static, so each constructor call overwrites it with MedicineDao.getInstance() and all
     * instances share one DAO.
     */
    private static MedicineDao dataService;

    public DataRepository() {
        dataService = MedicineDao.getInstance();
    }

    /**
     * Synchronized, so concurrent calls through this method do not run the holder's lazy null
     * check at the same time.
     */
    public static synchronized DataRepository getInstance() {
        return DataManagerHolder.create().getDataManager();
    }

    public void release() {
        // Releases the shared DAO, which affects every repository instance because the field is
        // static.
        dataService.release();
    }

    public JSONObject executeSqlBatch(int dbVersion, String allText) {
        // Returns the DAO's JSONObject directly with no Rx wrapping, so the caller's thread waits
        // for the whole batch.
        return dataService.executeSqlBatch(allText);
    }

    public Disposable loadWesternCategories(long parentId, ResultCallback<ArrayList<DrugCategoryBean>> callback) {
        // Callback style: the work is scheduled by subscribeWithSchedulers and results reach the
        // callback; keep the Disposable to cancel when the caller goes away.
        return RxSchedulers.subscribeWithSchedulers(dataService.getWesternCategories(parentId), callback);
    }

    public Disposable loadChineseMedicineCategories(long parentId, ResultCallback<ArrayList<DrugCategoryBean>> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getChineseMedicineCategories(parentId), callback);
    }

    public Disposable loadCategoriesByIds(String cateIds, ResultCallback<ArrayList<DrugCategoryBean>> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getCategoriesByIds(cateIds), callback);
    }

    /**
     * Returned as the DAO gives it, with no schedulers applied. The subscriber chooses the
     * threads. The same holds for observeDrugsByIds, observeDrugDetail, searchCategories,
     * searchDrugs and the last three observe methods.
     */
    public Observable<ArrayList<SearchItemEntity>> searchDiseasesPaged(String keyword, int pageSize, int page) {

        return dataService.searchDiseasesPaged(keyword, pageSize, page);
    }

    /**
     * Unlike searchDiseasesPaged, this result already has RxSchedulers.applySchedulers applied.
     */
    public Observable<ArrayList<SearchItemEntity>> searchItemsInCategory(String atc,
                                                                long cateId,
                                                                int pageSize,
                                                                int page) {
        return RxSchedulers.applySchedulers(
                dataService.getDrugsByAtcCategory(atc, cateId, pageSize, page));
    }

    public Observable<ArrayList<SearchItemEntity>> searchItemsInDisease(String atc,
                                                               long cateId,
                                                               int pageSize,
                                                               int page) {
        // Same paging and threading as searchItemsInCategory, but backed by the DAO's simpler
        // ATC-category query.
        return RxSchedulers.applySchedulers(
                dataService.getDrugsByAtcCategorySimple(atc, cateId, pageSize, page));
    }


    public Disposable queryDrugsByCategoryIds(String cateIds, int page, int pageSize, ResultCallback<DBQueryResult<DrugBean>> callback) {
        // Arguments go to the DAO as page and then pageSize, while the paged Observable searches
        // take pageSize and then page.
        return RxSchedulers.subscribeWithSchedulers(
                dataService.getDrugsByCategoryIdsResult(cateIds,
                        page,
                        pageSize),
                callback);
    }

    public Disposable loadInnComponentsByCategories(String cateIds, ResultCallback<ArrayList<DrugBean>> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getInnComponentsByCategories(cateIds), callback);
    }

    /**
     * cateIds and innId go to the DAO together, and paging uses the same page-then-pageSize order.
     */
    public Disposable queryDrugsByInn(String cateIds, String innId, int page, int pageSize, ResultCallback<DBQueryResult<DrugBean>> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getDrugsByInnResult(cateIds, innId, page, pageSize), callback);
    }

    public Disposable loadCategoryIdsByAtc(String atc, ResultCallback<String> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getCategoryIdsByAtc(atc), callback);
    }

    public Disposable queryDrugsByCategory(long cateId, int page, int pageSize, ResultCallback<DBQueryResult<DrugBean>> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getDrugsByCategory(cateId, page, pageSize), callback);
    }

    public Disposable loadDrugsByIngredient(String genericName, ResultCallback<ArrayList<DrugBean>> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getDrugsByInnComponent(genericName), callback);
    }

    public Disposable loadDrugsByRouteAndInn(String innId, String routeId, ResultCallback<ArrayList<DrugBean>> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getDrugsByRouteAndInn(innId, routeId), callback);
    }

    public Observable<ArrayList<DrugBean>> observeDrugsByIds(String drugIds) {
        return dataService.getDrugsByIds(drugIds);
    }

    public Observable<DrugDetailBean> observeDrugDetail(long id) {
        return dataService.getDrugDetail(id);
    }

    public Disposable loadCompanyName(long companyId, ResultCallback<String> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getCompanyName(companyId), callback);
    }

    public ArrayList<DrugDetailItem> getDrugFields(String fieldIds) {
        // Synchronous and unwrapped: the field list is built on the calling thread.
        return dataService.getDrugFields(fieldIds);
    }

    public Disposable loadDrugAction(String drugId, ResultCallback<String[]> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getDrugAction(drugId), callback);
    }

    public Disposable loadDiseaseCategories(String parentId, ResultCallback<ArrayList<DiseaseCategory>> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getDiseaseCategories(parentId), callback);
    }

    public Disposable loadDiseases(String name, ResultCallback<ArrayList<DiseaseBean>> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.searchDiseases(name), callback);
    }

    public Disposable loadPathwayCategories(ResultCallback<ArrayList<PathwayCategoryBean>> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getPathwayCategories(), callback);
    }

    public Disposable loadPathwaysByCategory(long cateId, ResultCallback<ArrayList<FavoriteBean>> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getPathwaysByCategory(cateId), callback);
    }

    public Disposable loadPathwayDetail(long id, ResultCallback<PathwayDetailBean> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getPathwayDetail(id), callback);
    }

    public Disposable searchPathways(String keyword, int page, int pageSize, ResultCallback<DBQueryResult<FavoriteBean>> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getPathwaySearchResult(keyword, page, pageSize), callback);
    }

    public Observable<DiseaseMainData> observeDiseaseMain(long diseaseId) {
        // Unlike the other observe methods, this one already has applySchedulers applied.
        return RxSchedulers.applySchedulers(dataService.getDiseaseMainData(diseaseId));
    }


    public void setPathwayDownloaded(long id, boolean downloaded) {
        // Writes straight through the DAO on the calling thread, with no Rx wrapping and no
        // result.
        dataService.setPathwayDownloaded(id, downloaded);
    }

    public Disposable loadLocalGuideFavorites(ResultCallback<ArrayList<FavoriteBean>> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getLocalGuideFavorites(), callback);
    }

    public void setGuideDownloaded(long id, boolean downloaded) {
        // Same direct, synchronous write style as setPathwayDownloaded, but for guides.
        dataService.setGuideDownloaded(id, downloaded);
    }

    public Disposable loadLocalPathwayFavorites(ResultCallback<ArrayList<FavoriteBean>> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getLocalPathwayFavorites(), callback);
    }

    public Disposable loadDbVersion(ResultCallback<String> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getDbVersion(), callback);
    }

    public Disposable searchInnComponents(String keyword, ResultCallback<ArrayList<DrugBean>> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.searchInnComponents(keyword), callback);
    }

    public Disposable searchCompatibleInnComponents(String keyword, ResultCallback<ArrayList<DrugBean>> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.searchCompatibleInnComponents(keyword), callback);
    }

    public Disposable loadDrugName(long drugId, ResultCallback<String> callback) {
        return RxSchedulers.subscribeWithSchedulers(dataService.getDrugName(drugId), callback);
    }

    public Observable<ArrayList<SearchItemEntity>> searchCategories(String keyword, int pageSize, int page) {
        return dataService.searchCategories(keyword, pageSize, page);
    }

    public Observable<ArrayList<SearchItemEntity>> searchDrugs(String keyword, int pageSize, int page) {
        return dataService.searchDrugs(keyword, pageSize, page);
    }


    public Observable<ArrayList<SearchItemEntity>> observeDrugsByInnIds(String innIds) {
        // Already scheduled through applySchedulers, unlike observeDrugsByIds.
        return RxSchedulers.applySchedulers(
                dataService.getDrugsByInnIds(innIds));
    }

    public Disposable loadCalculators(String name, int[] typeIds, ResultCallback<ArrayList<MedicalCalculate>> callback) {
        // The name and the typeIds array are both passed to the DAO's calculator search unchanged.
        return RxSchedulers.subscribeWithSchedulers(dataService.searchMedicalCalculators(name, typeIds), callback);
    }

    public Disposable isDrugFavorite(String drugId, ResultCallback<Boolean> callback) {
        // The Boolean comes from the DAO's isMedicalCalculatorFree query for the given id.
        return RxSchedulers.subscribeWithSchedulers(dataService.isMedicalCalculatorFree(drugId), callback);
    }

    public Observable<String> observeDrugFirstCategoryId(long drugId) {
        return dataService.getDrugFirstCategoryId(drugId);
    }

    public Observable<SparseArrayCompat<String>> observeDrugProps(long drugId) {
        return dataService.getDrugProps(drugId);
    }

    public Observable<Integer> observeDrugDetailState(long drugId) {
        return dataService.getDrugDetailState(drugId);
    }
}// End DataRepository
