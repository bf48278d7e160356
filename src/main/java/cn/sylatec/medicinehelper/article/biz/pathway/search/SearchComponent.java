/*
 * Declares the single injection entry point for the pathway search activity.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.search;

public interface SearchComponent {
  void inject(ClinicPathwaySearchActivity activity);
}
