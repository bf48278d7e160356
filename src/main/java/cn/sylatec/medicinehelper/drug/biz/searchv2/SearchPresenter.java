/*
 * Runs the drug search screen by sending keyword, drug, category and dosage queries to
 * DrugSearchApi, DrugService and DataRepository, turning the replies into SearchItemEntity rows
 * with the keyword highlighted, and handing them to the SearchView. If the network is unavailable
 * or a remote keyword or drug search fails, control falls back to searchAllCategories, which
 * queries diseases, categories and drugs from DataRepository in parallel. The loading flag stops
 * the guarded searches from overlapping. keyword and searchType remember the last query for
 * load-more calls. pageInfo tracks remote paging shared by loadSearchPage and loadDrugPage. Every
 * subscription is handed to addDisposable.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.base.mvp.BasePresenter;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.model.CommonPageBean;
import cn.sylatec.medicinehelper.common.model.DiseaseBean;
import cn.sylatec.medicinehelper.common.model.DrugBeanSch;
import cn.sylatec.medicinehelper.common.model.DrugSchRsp;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.model.MainSearchItem;
import cn.sylatec.medicinehelper.common.model.QueryCompleteItem;
import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.common.network.api.DrugSearchApi;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.callback.ErrorConsumer;
import cn.sylatec.medicinehelper.common.network.callback.NextConsumer;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.model.DataList;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.TextHelper;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.drug.DrugResources;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchPresenter extends BasePresenter<SearchContract.SearchView> {

    /**
     * Starts at 999 and becomes 998 in loadHistory; 998 is also the row type selectDrugEntity
     * gives to a history entry.
     */
    private int resultType = 999;
    private Context context;
    /**
     * Highlight colour passed to TextHelper.hightLightText for every keyword match in the rows
     * built here.
     */
    private String colorHex = "#999999";

    private DrugSearchApi drugSearchApi;
    private DrugService drugService;
    private DataRepository dataRepository;

    /**
     * Last query text: startLoading, loadSearchPage, loadDrugPage, searchInnDosageDrugs and
     * selectDrugEntity overwrite it, and loadMore, loadMoreDrugs and loadMoreByType reuse it, as
     * does highlighting.
     */
    private String keyword;

    /**
     * Search type of the last loadSearchPage call, so loadMore repeats the same kind of query.
     */
    private int searchType;

    /**
     * Checked first by searchKeyword, loadSearchPage, loadDrugPage, searchAllCategories and
     * searchSuggestions, which return at once while it is true; any path that falls back to
     * searchAllCategories must clear it first, or the fallback is skipped.
     */
    private boolean loading;

    private SparseArray<String> dosageNames;

    /**
     * Written by the zip combiner in searchKeyword: true when that first-page drug search reported
     * a positive total; the stream's completion resets it to false.
     */
    private boolean drugResultValid;

    /**
     * Replaced only when drugResultValid is true, so after a search with no drug hits it may still
     * hold an earlier response; the subscriber reads it only together with that flag.
     */
    private DrugSchRsp drugSchRsp;

    /**
     * Holds only the searchKeyword stream, which is the one cancelSearch can stop.
     */
    private Disposable disposable;

    /**
     * Shared by loadSearchPage and loadDrugPage. A fresh request (not load-more) resets it to no page
     * loaded yet (current 0), size 20, total 0, so getNextPage asks for page 1.
     */
    private CommonPageBean pageInfo = new CommonPageBean();

    /**
     * Id and cursor captured when loadCategoryPage or loadCategoryItems is called with page 1;
     * later pages of either method reuse them, so the two methods share this state.
     */
    private String categoryId;

    private long categoryCursor;

    /**
     * Only stores the view and the three data sources; no request starts until a public method is
     * called.
     */
    public SearchPresenter(SearchContract.SearchView searchView,
                           CommonApplication context,
                           DrugSearchApi drugSearchApi,
                           DrugService drugService,
                           DataRepository dataRepository) {
        this.view = searchView;
        this.context = context;
        this.drugSearchApi = drugSearchApi;
        this.dataRepository = dataRepository;
        this.drugService = drugService;
    }

    /**
     * Reads drug-type history entries through HistoryItem and shows them; no request is made and
     * the loading flag is untouched.
     */
    public void loadHistory() {
        ArrayList<HistoryItem> historyItems = HistoryItem.getHistoryMap(context, HistoryItem.TYPE_DRUG, 10);
        resultType = 998;
        if (view != null) view.showHistory(historyItems);
    }

    /**
     * Remote keyword search that asks for suggestions and the first drug page at once. Suggestions
     * are shown when any exist; otherwise the stored drug response is shown; if neither has data,
     * status 1 is shown.
     */
    public void searchKeyword(final String keyword) {
        if (loading) return;
        startLoading(keyword);
        if (!NetworkUtils.isNetworkAvailable(context)) {
            // offline: fall back to the local search
            loading = false;
            searchAllCategories(keyword);
        } else {
            // zip emits once both replies are in; the drug request asks for page 1 of the stored
            // keyword, and its errors become an empty DrugSchRsp, so only a suggestion failure
            // reaches the error handler.
            disposable = Observable.zip(drugSearchApi.searchSuggestions(keyword),
                    drugSearchApi.searchDrugs("1", "1", "", "", "", this.keyword, "1")
                            .onErrorReturn(new Function<Throwable, DrugSchRsp>() {
                                @Override
                                public DrugSchRsp apply(Throwable throwable) throws Exception {
                                    return new DrugSchRsp();
                                }
                            }), new BiFunction<List<QueryCompleteItem>, DrugSchRsp, ArrayList<SearchItemEntity>>() {
                        @Override
                        public ArrayList<SearchItemEntity> apply(List<QueryCompleteItem> items, DrugSchRsp rsp) {
                            // For example, a response with total 12 marks the drug result valid
                            // and keeps it for the subscriber; a null response or total 0 leaves
                            // the earlier drugSchRsp in place.
                            drugResultValid = rsp != null && rsp.total > 0;
                            if (drugResultValid) drugSchRsp = rsp;
                            return buildCompleteItems(items);
                        }
                    }).subscribe(new Consumer<ArrayList<SearchItemEntity>>() {
                @Override
                public void accept(ArrayList<SearchItemEntity> searchItems) {

                    // With no suggestions the drug response is shown as a fresh result if this
                    // search found drugs, else status 1; with suggestions the view also learns
                    // whether drug results exist.
                    if (searchItems == null || searchItems.isEmpty()) {
                        if (drugResultValid && drugSchRsp != null) {
                            showDrugSchResult(drugSchRsp, false);
                        } else {
                            view.showStatus(1);
                        }
                    } else {
                        view.showSearchResult(searchItems, drugResultValid);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable t) {
                    // Clears the flag for the same reason as the offline path, then runs the local
                    // search with this call's keyword.
                    loading = false;
                    searchAllCategories(keyword);
                }
            }, new Action() {
                @Override
                public void run() {
                    // Completion resets both flags, so drugResultValid only describes the search
                    // in progress.
                    drugResultValid = false;
                    loading = false;
                }
            });
            addDisposable(disposable);
        }
    }

    /**
     * Clears the flag and stops only the searchKeyword stream; requests started by the other
     * methods keep running and can still update the view.
     */
    public void cancelSearch() {
        loading = false;
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Sorts the list in place by ascending sourceId, e.g. sourceIds 3, 0, 1 become 0, 1, 3, so
     * rows from one source sit together; each entity's type is its sourceId, which getTypeName and
     * getTypeResId use for label and icon.
     */
    private ArrayList<SearchItemEntity> buildCompleteItems(List<QueryCompleteItem> completeItems) {
        Collections.sort(completeItems, new Comparator<QueryCompleteItem>() {
            @Override
            public int compare(QueryCompleteItem o1, QueryCompleteItem o2) {
                return o1.sourceId - o2.sourceId;
            }
        });

        ArrayList<SearchItemEntity> data = new ArrayList<>(completeItems.size());

        for (QueryCompleteItem it : completeItems) {
            SearchItemEntity entity = new SearchItemEntity();
            entity.displayName = TextHelper.hightLightText(it.name, keyword, colorHex);
            entity.type = it.sourceId;
            entity.dosages = it.dosage;
            entity.innId = it.innId;
            entity.origid = it.origid;
            data.add(entity);
        }
        return data;
    }

    /**
     * Repeats the last loadSearchPage query for the next page; value 0 means a type-2 search sends
     * an empty id this time.
     */
    public void loadMore() {
        loadSearchPage(keyword, searchType, 0, true);
    }

    /**
     * Paged remote search by type: sType decides how results are shown through resolveResultType,
     * value is an extra id used only for type 2, and isLoadMore appends the next page instead of
     * starting again from page 1.
     */
    public void loadSearchPage(String keyword, int sType, long value, final boolean isLoadMore) {
        if (loading) return;
        loading = true;
        this.keyword = keyword;
        this.searchType = sType;
        if (isLoadMore) {
            // isLastPage depends on the total saved by an earlier successful page; past the last
            // page only a toast appears and the flag is cleared.
            if (pageInfo.isLastPage()) {
                ToastUtil.showToast(context, "没有更多数据了");
                loading = false;
                return;
            }
        } else {
            view.showInitialLoading();
            // Reset so getNextPage asks for page 1 and the old total cannot end paging of the new
            // query early.
            pageInfo.setSize(20);
            pageInfo.setCurrent(0);
            pageInfo.setTotal(0);
        }

        // e.g. sType 2 with value 57 sends "57"; any other type, or value 0, sends an empty id.
        final String id = sType == 2 && value != 0L ? String.valueOf(value) : "";
        addDisposable(drugSearchApi.searchMain(sType, keyword, pageInfo.getNextPage(), 20, id,
                new ResultCallback<DataList<MainSearchItem>>() {
                    @Override
                    public void onStart() {
                        // The flag is cleared when the request starts, not when it ends, so
                        // another guarded call can begin while this one is in flight.
                        loading = false;
                    }

                    @Override
                    public void onSuccess(DataList<MainSearchItem> items) {
                        // A valid page updates the total used by isLastPage and goes to
                        // dispatchResults; an invalid first page shows status 2, and an invalid
                        // later page changes nothing.
                        if (items.resultsValid()) {
                            pageInfo.setTotal(items.total);
                            List<MainSearchItem> mainSearchItems = items.result;
                            dispatchResults(sType, mainSearchItems, isLoadMore);
                        } else {
                            if (!isLoadMore) view.showStatus(2);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Falls back to the local search with the stored keyword, after clearing
                        // the flag that would otherwise block it.
                        loading = false;
                        searchAllCategories(SearchPresenter.this.keyword);
                    }
                }));
    }

    /**
     * The view's cancelSearch runs before the loading check; MainSearchActivity passes it on to
     * this presenter's cancelSearch, which clears the loading flag.
     */
    public void loadDrugPage(String keyword, final boolean isLoadMore) {
        view.cancelSearch();
        if (loading) return;
        this.keyword = keyword;
        loading = true;
        if (isLoadMore) {
            if (pageInfo.isLastPage()) {
                ToastUtil.showToast(context, "没有更多数据了");
                loading = false;
                return;
            }
        } else {
            view.showInitialLoading();
            pageInfo.setSize(20);
            pageInfo.setCurrent(0);
            pageInfo.setTotal(0);
        }
        // Same drug search searchKeyword uses for page 1, here asking for the next page, whose
        // number is sent as a string.
        addDisposable(drugSearchApi.searchDrugs("1", "1", "", "", "", this.keyword,
                String.valueOf(pageInfo.getNextPage()))
                .subscribe(new Consumer<DrugSchRsp>() {
                    @Override
                    public void accept(DrugSchRsp result) {
                        // A positive total goes to showDrugSchResult with the append flag; total 0
                        // shows status 3 even if the response names a disease.
                        if (result.total > 0) {
                            showDrugSchResult(result, isLoadMore);
                        } else {
                            view.showStatus(3);
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        loading = false;
                        searchAllCategories(SearchPresenter.this.keyword);
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        // The flag is cleared on completion and on error, not when the result
                        // arrives.
                        loading = false;
                    }
                }));
    }

    /**
     * Turns a drug search response into an optional disease header plus drug rows. It records the
     * total so isLastPage can stop paging. The header is built only when the disease has a
     * non-empty cnName. A null data list becomes an empty list, so the view always receives a
     * list.
     */
    private void showDrugSchResult(DrugSchRsp result, boolean isLoadMore) {
        if (result.total == 0 && result.disease == null) {
            view.showStatus(3);
            return;
        }

        pageInfo.setTotal(result.total);

        DiseaseBean diseaseBean = null;
        ArrayList<SearchItemEntity> searchItems = null;
        if (result.disease != null && !TextUtils.isEmpty(result.disease.cnName)) {
            diseaseBean = new DiseaseBean();
            diseaseBean.disease_name_cn = result.disease.cnName;
            diseaseBean.id = result.disease.diseaseID;
        }

        if (result.data != null) {
            searchItems = new ArrayList<>(result.data.size());
            for (DrugBeanSch it : result.data) {
                SearchItemEntity searchItem = new SearchItemEntity();
                searchItem.displayName = TextHelper.hightLightText(it.showName, keyword, colorHex);
                searchItem.drugId = String.valueOf(it.id);
                searchItem.companyName = it.company;
                // Every row is type 1 with detailState 0; pageType 1 in the view call tells these
                // apart from the category and disease pages, which pass 2.
                searchItem.type = 1;
                searchItem.detailState = 0;
                searchItems.add(searchItem);
            }
        }
        if (searchItems == null) searchItems = new ArrayList<>();
        view.showDiseaseResult(diseaseBean, searchItems, 1, isLoadMore);
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * Expands a suggestion into dosage rows. entity.dosages must be a comma-separated list of
     * integer ids, e.g. "7,18" gives two rows, and a non-numeric token makes Integer.valueOf
     * throw. The keyword becomes the entity's plain display text.
     */
    public void selectDrugEntity(SearchItemEntity entity) {
        if (TextUtils.isEmpty(entity.dosages)) {
            ToastUtil.showToast(context, "剂型为空");
            return;
        }
        String dosageStrs[] = entity.dosages.split(",");
        keyword = entity.displayName.toString();
        ArrayList<SearchItemEntity> items = new ArrayList<>();
        // A history entry with exactly this name is put first as a type 998 row carrying the
        // history id and the entity's innId.
        HistoryItem historyItem = HistoryItem.searchHistoryByName(context, keyword, HistoryItem.TYPE_DRUG);
        if (historyItem != null) {
            SearchItemEntity item = new SearchItemEntity();
            item.drugId = String.valueOf(historyItem.id);
            item.type = 998;
            item.displayName = new SpannableString(historyItem.name);
            item.innId = entity.innId;
            items.add(item);
        }

        for (String str : dosageStrs) {
            SearchItemEntity searchItem = new SearchItemEntity();
            // Each row reads "<name> <dosage name>" with the name part highlighted, has type 4,
            // and keeps the raw dosage id and the innId.
            String dosage = getDosageNames().get(Integer.valueOf(str));
            searchItem.displayName =
                    TextHelper.hightLightText(entity.displayName.toString() + " " + dosage,
                            entity.displayName.toString(), colorHex);

            searchItem.type = 4;
            searchItem.dosage = str;
            searchItem.innId = entity.innId;
            items.add(searchItem);
        }

        view.showDosageChoices(items);
    }

    /**
     * The innId and dosage arguments are passed through unchanged. A single request fetches page 1
     * with up to 100 items, and no further paging is done here.
     */
    public void searchInnDosageDrugs(String keyword, String innId, String dosage) {
        this.view.showInitialLoading();
        this.keyword = keyword;
        addDisposable(drugService.subscribeMainSearch(innId, dosage, "1", "100", new ResultCallback<DataList<MainSearchItem>>() {
            @Override
            public void onSuccess(DataList<MainSearchItem> results) {
                final List<MainSearchItem> items = results.result;
                showInnDosageDrugs(items);
            }

            @Override
            public void onError(Throwable e) {
                // Errors show status -1; this method neither checks nor sets the loading flag, so
                // it can run alongside the guarded searches.
                if (view != null) {
                    view.showStatus(-1);
                }
            }
        }));
    }

    /**
     * Names rows as showName plus the standard form after a space when present. The type comes
     * from parsing sourceId, which throws if sourceId is not numeric. The list replaces, rather
     * than appends to, the view's content.
     */
    private void showInnDosageDrugs(List<MainSearchItem> items) {
        ArrayList<SearchItemEntity> data = new ArrayList<>(items.size());
        for (MainSearchItem it : items) {
            SearchItemEntity entity = new SearchItemEntity();
            entity.type = Integer.valueOf(it.sourceId);
            entity.drugId = it.drugId;
            String standardName = it.showName;
            if (!TextUtils.isEmpty(it.standardForm)) {
                standardName += " " + it.standardForm;
            }
            entity.displayName = TextHelper.hightLightText(standardName, keyword, colorHex);
            entity.companyName = it.companyName;
            data.add(entity);
        }

        view.showSearchResultPage(data, false, false);
    }

    /**
     * Expects at least one item, since result.get(0) fails on an empty list. Show type 0 goes to
     * the disease list for sType 3 and to the drug list otherwise, both without the append flag;
     * show type 1 goes to the paged view with it.
     */
    private void dispatchResults(int sType, List<MainSearchItem> result, boolean isLoadMore) {
        MainSearchItem firstItem = result.get(0);

        int showType = resolveResultType(sType, firstItem);
        ArrayList<SearchItemEntity> items = toSearchEntities(result, showType);

        switch (showType) {
            case 0:
                if (sType == 3) {
                    view.showDiseaseList(items);
                } else {
                    view.showDrugList(items);
                }
                break;
            case 1:
                view.showSearchResultPage(items, false, isLoadMore);
                break;
            default:
                break;
        }
    }

    /**
     * Types 0 and 2 look only at the first item: an empty innId gives 1, otherwise 0. Type 3 gives
     * 0; type 1 and unknown types give 1. For example, sType 2 whose first item has innId ""
     * yields 1.
     */
    private int resolveResultType(int searchType, MainSearchItem firstItem) {
        switch (searchType) {
            case 0:
                return TextUtils.isEmpty(firstItem.innId) ? 1 : 0;
            case 1:
                return 1;
            case 2:
                return TextUtils.isEmpty(firstItem.innId) ? 1 : 0;
            case 3:
                return 0;
            default:
                return 1;
        }
    }

    /**
     * Show type 0 uses componentName, then cnName, then an empty string; other show types use
     * showName with standardForm after a space when present, e.g. showName A and standardForm B
     * give "A B".
     */
    private String formatItemName(MainSearchItem item, int showType) {
        String standardName;
        if (showType == 0) {
            if (!TextUtils.isEmpty(item.componentName)) {
                standardName = item.componentName;
            } else if (!TextUtils.isEmpty(item.cnName)) {
                standardName = item.cnName;
            } else {
                standardName = "";
            }
        } else {
            standardName = item.showName;
            if (!TextUtils.isEmpty(item.standardForm)) {
                standardName += " " + item.standardForm;
            }
        }
        return standardName;
    }

    /**
     * The searchType parameter receives the show type from resolveResultType, so each entity's
     * type is 0 or 1, and that picks its label and icon.
     */
    private ArrayList<SearchItemEntity> toSearchEntities(List<MainSearchItem> items, int searchType) {
        ArrayList<SearchItemEntity> data = new ArrayList<>(items.size());
        for (MainSearchItem it : items) {
            SearchItemEntity entity = new SearchItemEntity();
            entity.type = searchType;
            entity.displayName = TextHelper.hightLightText(formatItemName(it, searchType), keyword, colorHex);
            entity.drugId = it.drugId;
            entity.companyName = it.companyName;
            entity.dosages = it.dosages;
            entity.innId = it.innId;
            entity.diseaseId = it.diseaseId;
            entity.standardForm = it.standardForm;
            data.add(entity);
        }
        return data;
    }

    /**
     * Shows the loading view, sets the flag and stores the keyword; callers check the flag before
     * calling it.
     */
    private void startLoading(String text) {
        if (view != null) view.showInitialLoading();
        loading = true;
        keyword = text;
    }

    /**
     * Queries three sources (page 1, size 20) in parallel: diseases, categories and drugs. They are
     * stored in reverse order, so drugs come first, then categories, then diseases. The
     * empty status appears only when all three are empty. The flag is cleared on success and on
     * error.
     */
    public void searchAllCategories(String keyword) {
        if (loading) return;
        startLoading(keyword);
        // Filled by the zip combiner and read by the subscriber; zip runs the combiner on a set of
        // three results before the subscriber gets the emitted value.
        final ArrayList[] results = new ArrayList[3];
        addDisposable(Observable.zip(dataRepository.searchDiseasesPaged(keyword, 20, 1),
                dataRepository.searchCategories(keyword, 20, 1),
                dataRepository.searchDrugs(keyword, 20, 1),
                new Function3<ArrayList<SearchItemEntity>, ArrayList<SearchItemEntity>, ArrayList<SearchItemEntity>, Boolean>() {
                    @Override
                    public Boolean apply(ArrayList<SearchItemEntity> items1, ArrayList<SearchItemEntity> items2, ArrayList<SearchItemEntity> items3) throws Exception {
                        results[0] = items3;
                        results[1] = items2;
                        results[2] = items1;
                        // e.g. only categories found gives false, so showSearchAll receives an
                        // empty drug list, the categories and an empty disease list.
                        return items1.isEmpty() && items2.isEmpty() && items3.isEmpty();
                    }
                }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isEmpty) throws Exception {
                        if (view == null) return;
                        if (isEmpty) {
                            view.showStatus(-1);
                        } else {
                            ArrayList<SearchItemEntity> drugs = results[0];
                            ArrayList<SearchItemEntity> categories = results[1];
                            ArrayList<SearchItemEntity> diseases = results[2];
                            view.showSearchAll(drugs, categories, diseases);
                        }
                        loading = false;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (view != null) view.showStatus(-1);
                        loading = false;
                    }
                }));
    }

    /**
     * Type numbers follow the positions used in searchAllCategories: 1 is the drug source, 2
     * the category source and 3 the disease source. Any other type does nothing. Empty pages and
     * errors are ignored.
     */
    public void loadMoreByType(int type, int page) {
        // Uses the keyword of the last search, page size 20 and the caller's page; pages of every
        // type go to showCategoryItems.
        Observable<ArrayList<SearchItemEntity>> observable = null;
        switch (type) {
            case 1:
                observable = dataRepository.searchDrugs(keyword, 20, page);
                break;
            case 2:
                observable = dataRepository.searchCategories(keyword, 20, page);
                break;
            case 3:
                observable = dataRepository.searchDiseasesPaged(keyword, 20, page);
                break;
        }
        if (observable != null) {
            addDisposable(observable.subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ArrayList<SearchItemEntity>>() {
                        @Override
                        public void accept(ArrayList<SearchItemEntity> items) throws Exception {
                            if (items == null || items.isEmpty()) return;
                            view.showCategoryItems(items);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {

                        }
                    }));
        }
    }

    public void loadCategoryPage(String categoryId, long cursor, final int page) {
        // Only page 1 records the id and cursor, so for later pages the arguments are ignored;
        // e.g. page 3 reuses whatever page 1 stored, even if loadCategoryItems stored it.
        if (page == 1) {
            this.categoryId = categoryId;
            this.categoryCursor = cursor;
        }

        addDisposable(dataRepository.searchItemsInCategory(this.categoryId, this.categoryCursor, 20, page)
                .subscribe(new Consumer<ArrayList<SearchItemEntity>>() {
                    @Override
                    public void accept(ArrayList<SearchItemEntity> result) throws Exception {
                        // An empty page only shows a toast and leaves the view as it was; a
                        // non-empty page uses pageType 2 and appends whenever page is above 1.
                        if (result == null || result.isEmpty()) {
                            ToastUtil.showMessage(context, "该分类无内容");
                            return;
                        }
                        if (view != null)
                            view.showDiseaseResult(null, result, 2, page > 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (view != null) view.showStatus(-1);
                    }
                }));
    }

    /**
     * Same paging rules as loadCategoryPage, but it fetches the items under a disease; both
     * methods share categoryId and categoryCursor.
     */
    public void loadCategoryItems(String categoryId, long cursor, final int page) {
        if (page == 1) {
            this.categoryId = categoryId;
            this.categoryCursor = cursor;
        }
        addDisposable(dataRepository.searchItemsInDisease(this.categoryId, this.categoryCursor, 20, page)
                .subscribe(new Consumer<ArrayList<SearchItemEntity>>() {
                    @Override
                    public void accept(ArrayList<SearchItemEntity> result) {
                        if (result == null || result.isEmpty()) {
                            ToastUtil.showMessage(context, "该分类无内容");
                            return;
                        }
                        if (view != null)
                            view.showDiseaseResult(null, result, 2, page > 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        if (view != null) view.showStatus(-1);
                    }
                }));
    }

    /**
     * Next page of loadDrugPage for the stored keyword.
     */
    public void loadMoreDrugs() {
        loadDrugPage(keyword, true);
    }

    /**
     * Loads drugs for the ids in nextKey from DataRepository; keyword is only stored, not sent
     * with the query. Results replace the list with showAll set; an empty or failed load shows
     * status -1; both outcomes clear the flag.
     */
    public void searchSuggestions(String keyword, String nextKey) {
        if (loading) return;
        startLoading(keyword);
        addDisposable(dataRepository.observeDrugsByInnIds(nextKey)
                .subscribe(new NextConsumer<ArrayList<SearchItemEntity>>() {
                    @Override
                    public void accept(ArrayList<SearchItemEntity> items) {
                        super.accept(items);
                        loading = false;
                        if (items == null || items.isEmpty()) {
                            view.showStatus(-1);
                        } else {
                            view.showSearchResultPage(items, true, false);
                        }
                    }
                }, new ErrorConsumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        loading = false;
                        view.showStatus(-1);
                    }
                }));
    }

    /**
     * Label for a row type; types 4 and 998 have their own labels, and unknown types share the
     * label of type 1.
     */
    public String getTypeName(int type) {
        switch (type) {
            case 1:
                return "药品";
            case 0:
                return "成分";
            case 2:
                return "分类";
            case 3:
                return "疾病";
            case 4:
                return "剂型";
            case 5:
                return "UpToDate";
            case 998:
                return "最近搜索";
            default:
                return "药品";
        }
    }

    /**
     * Icon for a row type; types 4 and 998 and any unlisted value fall through to the same icon as
     * type 1.
     */
    public int getTypeResId(int type) {
        switch (type) {
            case 1:
            default:
                return DrugResources.Drawable2.search_pills;
            case 0:
                return DrugResources.Drawable2.search_composition;
            case 2:
                return DrugResources.Drawable2.search_sort;
            case 3:
                return DrugResources.Drawable2.search_disease;
            case 5:
                return DrugResources.Drawable2.search_uptodate;
        }
    }

    // dosage form names keyed by dosage id
    private SparseArray<String> getDosageNames() {
        // Built once on the first call; keys are appended in ascending order, which suits
        // SparseArray.append, and an id missing from the table yields null.
        if (dosageNames == null) {
            dosageNames = new SparseArray<>();
            dosageNames.append(1, "口服液体制剂");
            dosageNames.append(2, "其他");
            dosageNames.append(3, "丸剂");
            dosageNames.append(4, "普通胶囊剂");
            dosageNames.append(5, "颗粒剂");
            dosageNames.append(6, "散剂");
            dosageNames.append(7, "普通片剂");
            dosageNames.append(8, "注射剂");
            dosageNames.append(9, "软膏剂/乳膏剂/硬膏剂");
            dosageNames.append(10, "原料药及制剂中间体");
            dosageNames.append(11, "软胶囊");
            dosageNames.append(12, "贴剂");
            dosageNames.append(13, "眼用制剂");
            dosageNames.append(14, "气雾剂/喷雾剂/粉雾剂");
            dosageNames.append(15, "阴道用制剂");
            dosageNames.append(16, "凝胶剂");
            dosageNames.append(17, "诊断和放射性试剂");
            dosageNames.append(18, "肠溶片");
            dosageNames.append(19, "外用液体制剂");
            dosageNames.append(20, "肠溶胶囊");
            dosageNames.append(21, "缓释/控释片");
            dosageNames.append(22, "口含片");
            dosageNames.append(23, "泡腾片");
            dosageNames.append(24, "咀嚼片");
            dosageNames.append(25, "分散片");
            dosageNames.append(26, "混悬剂");
            dosageNames.append(27, "耳用制剂");
            dosageNames.append(28, "鼻用制剂");
            dosageNames.append(29, "缓释/控释胶囊");
            dosageNames.append(30, "速释片");
            dosageNames.append(31, "医用气体");
            dosageNames.append(32, "植入剂");
            dosageNames.append(33, "吸入剂");
            dosageNames.append(34, "辅料");
            dosageNames.append(35, "口腔崩解片");
            dosageNames.append(36, "滴丸");
            dosageNames.append(37, "注射用微球");
            dosageNames.append(38, "滴剂");
            dosageNames.append(39, "注射用脂质体");
            dosageNames.append(40, "栓剂");
            dosageNames.append(41, "片剂");
        }
        return dosageNames;
    }
}
