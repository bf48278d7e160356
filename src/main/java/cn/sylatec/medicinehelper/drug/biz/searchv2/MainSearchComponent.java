/*
 * Declares the single injection point that sets up the search activity.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2;

public interface MainSearchComponent {
    void inject(MainSearchActivity mainSearchActivity);
}
