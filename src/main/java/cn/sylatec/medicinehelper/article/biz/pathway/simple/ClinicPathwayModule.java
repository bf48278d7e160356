/*
 * Holds the view passed in at construction so the component's view factory can supply it to the
 * presenter.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.simple;

public class ClinicPathwayModule {
    private ClinicPathwayContract.PathwayView view;

    public ClinicPathwayModule(ClinicPathwayContract.PathwayView view){
        this.view = view;
    }

    public ClinicPathwayContract.PathwayView getView() {
        return view;
    }
}
