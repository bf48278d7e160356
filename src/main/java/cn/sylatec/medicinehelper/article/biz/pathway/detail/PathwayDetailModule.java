package cn.sylatec.medicinehelper.article.biz.pathway.detail;

/**
 * 路径详情
 */
public class PathwayDetailModule {

    private PathwayDetailContract.View2 view;

    /**
     * Holds the view that the factory supplies.
     */
    public PathwayDetailModule(PathwayDetailContract.View2 view) {
        this.view = view;
    }

    public PathwayDetailContract.View2 getView() {
        return view;
    }
}
