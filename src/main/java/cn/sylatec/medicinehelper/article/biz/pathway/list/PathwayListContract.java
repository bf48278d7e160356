/*
 * Defines the callbacks the presenter uses to report to a pathway list page: an error text, a
 * category list, or a list of pathways. Each activity acts only on the callbacks it needs.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.list;

import cn.sylatec.medicinehelper.common.base.mvp.MvpView;
import cn.sylatec.medicinehelper.common.model.FavoriteBean;
import cn.sylatec.medicinehelper.common.model.PathwayCategoryBean;

import java.util.ArrayList;

public interface PathwayListContract {

    interface PathwayListView extends MvpView{

        void showError(String error);

        void showCategories(ArrayList<PathwayCategoryBean> categories);

        void showFavorites(ArrayList<FavoriteBean> favorites);
    }
}
