/*
 * Holds the view passed in by the activity so the factory can supply it to the presenter.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.list;

public class PathwayListModule {

    private PathwayListContract.PathwayListView view;

    public PathwayListModule(PathwayListContract.PathwayListView view) {
        this.view = view;
    }

    PathwayListContract.PathwayListView getView(){
        return view;
    }
}
