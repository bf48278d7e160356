/*
 * Lets the pathway summary activity receive its presenter through injection.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.simple;

public interface ClinicPathwaySimpleComponent {
    void inject(ClinicPathwaySimpleActivity activity);
}
