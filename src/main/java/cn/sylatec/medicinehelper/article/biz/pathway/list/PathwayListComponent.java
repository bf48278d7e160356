/*
 * Lists the two activities this component can inject a presenter into.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.list;

public interface PathwayListComponent {

    void inject(ClinicPathwayCategoryListActivity activity);

    void inject(ClinicPathwaySpecificListActivity activity);
}
