/*
 * Declares what the drug search presenter can ask of its screen: a loading view and numbered
 * statuses, history rows, dosage choices, keyword suggestions, the three-part list from the local
 * search, and paged result lists that either replace or append to what is already shown.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2;

import cn.sylatec.medicinehelper.common.base.mvp.MvpView;
import cn.sylatec.medicinehelper.common.model.DiseaseBean;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.model.SearchItemEntity;

import java.util.ArrayList;

public interface SearchContract {

    interface SearchView extends MvpView {

        void showStatus(int status);

        /**
         * SearchPresenter passes pageType 1 for drug search responses and 2 for category or
         * disease item pages, and sets append when a later page is being added.
         */
        void showDiseaseResult(DiseaseBean diseaseBean, ArrayList<SearchItemEntity> drugItems, int pageType, boolean append);

        void showDrugList(ArrayList<SearchItemEntity> data);

        void showDiseaseList(ArrayList<SearchItemEntity> data);

        void showCategoryItems(ArrayList<SearchItemEntity> data);

        void showHistory(ArrayList<HistoryItem> items);

        void showDosageChoices(ArrayList<SearchItemEntity> items);

        void showSearchAll(ArrayList<SearchItemEntity> drugs, ArrayList<SearchItemEntity> categories, ArrayList<SearchItemEntity> diseases);

        void showSearchResult(ArrayList<SearchItemEntity> items, boolean drugValid);

        void showSearchResultPage(ArrayList<SearchItemEntity> data, boolean showAll, boolean append);

        void cancelSearch();

        void showInitialLoading();
    }
}
