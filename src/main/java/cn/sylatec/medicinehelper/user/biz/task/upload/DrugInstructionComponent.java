/*
 * Injection entry points that DaggerDrugInstructionComponent fills with a new UploadTaskPresenter
 * per activity.
 */
package cn.sylatec.medicinehelper.user.biz.task.upload;

public interface DrugInstructionComponent {
  void injectSearch(DrugInstructionSearchActivity instructionSearchActivity);

  void injectHome(DrugInstructionHomeActivity activity);
}
