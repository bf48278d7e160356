/*
 * Static dialog helpers for the claim and audit flow, each built through DialogUtils. Every button
 * callback is empty except the exit-edit dialog's negative button, which finishes the activity.
 * The upload reminder shows at most once, tracked by a flag in CommonApplication.CacheUtil.
 */
package cn.sylatec.medicinehelper.user.biz.task.upload;

import android.app.Activity;
import android.content.Context;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.util.DialogUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Locale;

public class TaskDialogs {
    // 确认退出编辑
    static void showExitEditDialog(final Activity activity) {
        // The positive button, 继续填写, keeps the user editing. The negative button, 放弃编辑, discards
        // the form by finishing the activity.
        DialogUtils.showConfirmDialog(activity, "退出后，已填写内容将丢失\n确认要放弃编辑吗", "继续填写",
                "放弃编辑", new DialogUtils.DialogCallback() {
                    @Override
                    public void onPositive() {
                        // 继续编辑
                    }

                    @Override
                    public void onNegative() {
                        activity.finish();
                    }
                });
    }

    // 第一次认领需要提示
    public static void showUploadReminderDialog(Context context, int validDays, int dingDang) {
        // The flag is set right after the dialog is requested, not when it is dismissed, so it
        // won't appear a second time.
        if (CommonApplication.CacheUtil.isClaimTipShown()) {
            return;
        }
        // For example, validDays 7 and dingDang 20 give 认领 7 天内完成说明书上传，审核通过后即可获得 20 个丁当.
        DialogUtils.showDialogWithButton(context, "提示",
                String.format(Locale.CHINA, "认领 %d 天内完成说明书上传，审核通过后即可获得 %d 个丁当", validDays, dingDang), "我知道了",
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                    }
                });
        CommonApplication.CacheUtil.setClaimTipShown();
    }

    // 已经被认领
    public static void showAlreadyClaimedDialog(Context context) {
        DialogUtils.showDialogWithButton(context, "提示", "此药品已经被其他人抢先认领", "我知道了",
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                    }
                });
    }

    // 认领到上限
    public static void showOverLimitDialog(Context context) {
        DialogUtils.showDialogWithButton(context, "提示", "当前已认领的说明书已经超出限额，审核通过后才能认领说明书", "我知道了",
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                    }
                });
    }

    // 审核中
    static void showAuditingDialog(Context context) {
        // Static text with no arguments; the same message appears for every task under audit.
        DialogUtils.showDialogWithButton(context, "审核中", "上传后将在 2 个工作日内完成审核，审核通过即可发放丁当奖励", "我知道了",
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                    }
                });
    }

    // 审核通过后丁当到账提示
    static void showDingDangCreditedDialog(Context context, int dingDang) {
        // Uses buildDialog with centered text instead of showDialogWithButton. For example,
        // dingDang 50 gives 50 丁当已到账， followed by the fixed remainder.
        DialogUtils.buildDialog(context, "审核通过",
                String.format(Locale.CHINA, "%d 丁当已到账， 审核通过 7 个工作日后，即可被所有用户搜索查询", dingDang),
                "我知道了", GravityEnum.CENTER, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                    }
                });
    }
}
