/*
 * Declares the single injection entry point, for the pathway detail activity.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.detail;

/**
 * 临床路径详情inject
 */
public interface PathwayDetailComponent {
    void inject(ClinicPathwayDetailActivity activity);
}
