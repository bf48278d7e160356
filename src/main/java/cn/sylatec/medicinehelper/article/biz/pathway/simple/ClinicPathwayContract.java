/*
 * Declares the one view callback through which the presenter hands a loaded pathway detail to the
 * screen.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.simple;

import cn.sylatec.medicinehelper.common.base.mvp.MvpView;
import cn.sylatec.medicinehelper.common.model.PathwayDetailBean;

public interface ClinicPathwayContract {
    interface PathwayView extends MvpView {
        void showPathwayDetail(PathwayDetailBean data);
    }
}
