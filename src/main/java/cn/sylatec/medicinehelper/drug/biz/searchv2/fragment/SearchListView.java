/*
 * Declares the host callbacks that the search fragments call through their listener for tracking,
 * presenter access, navigation, dialogs and switching the results view.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2.fragment;

import android.content.Intent;
import android.view.View;

import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.drug.biz.searchv2.SearchPresenter;

import java.util.ArrayList;
import java.util.HashMap;

public interface SearchListView {
    HashMap<String, Object> getTrackParams();
    void setPageName(String page);
    void trackPage(String pageName);
    SearchPresenter getPresenter();
    void searchInnDosageDrugs(String keyword, String innId, String dosage);
    void openIntent(Intent intent);
    void loadSearchPage(String keyword, int type, long id, boolean isLoadMore);
    void setSearchText(String text);
    void cancelPendingSearch();
    void showDownloadDialog();
    void showItem(SearchItemEntity item);
    void hideKeyboard();
    String getKeyword();
    void showResults();
    View createSearchAllFooter();
    /**
     * SearchMixedFragment passes one group list and null for the other two, to show a single group
     * on its own.
     */
    void showSearchResults(ArrayList<SearchItemEntity> drugs,
                           ArrayList<SearchItemEntity> cates, ArrayList<SearchItemEntity> dis);
}
