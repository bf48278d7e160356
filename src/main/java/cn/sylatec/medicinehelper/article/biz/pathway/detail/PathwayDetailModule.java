/*
 * Holds the detail view given at construction; PathwayDetailViewFactory reads it through getView
 * to supply the presenter's view.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.detail;

/**
 * 路径详情
 */
public class PathwayDetailModule {

    private PathwayDetailContract.PathwayDetailView view;

    public PathwayDetailModule(PathwayDetailContract.PathwayDetailView view) {
        this.view = view;
    }

    public PathwayDetailContract.PathwayDetailView getView() {
        return view;
    }
}
