/*
 * Binds the drug-task rows of one list state and turns taps into claim requests, listener calls or
 * dialogs. The state is fixed in the constructor and drives the button label, the unread highlight
 * and what a tap does. A claim goes through DrugService, and the response updates the bound item
 * in place before the row is redrawn. Marking an audit result as read also goes through
 * DrugService, then reports back through TaskActionListener, which the owning fragment sets with
 * setActionListener. ClaimListener is optional; without it, tapping the upload button on an
 * already claimed row does nothing.
 */
package cn.sylatec.medicinehelper.user.biz.task.upload;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import cn.sylatec.medicinehelper.common.adapter.BaseLoadMoreAdapter;
import cn.sylatec.medicinehelper.common.model.user.DrugTaskBean;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.model.ModelUtil;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.user.R2;

import com.google.gson.JsonObject;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * 执行任务列表适配器
 */
public class ClaimTaskAdapter
        extends BaseLoadMoreAdapter<DrugTaskBean, BaseViewHolder> {
    /**
     * Set once per adapter. bindButton, bindItemBackground and both click handlers read it, so
     * every row in one list behaves the same way.
     */
    private TaskState taskState;
    private TaskActionListener actionListener;
    private ClaimListener claimListener;

    /**
     * ClaimTaskFragment sends ordinal() to the server as the list type. ordinal() equals code for
     * each constant here (0 to 4), so the two stay interchangeable only while the declaration
     * order matches the codes.
     */
    enum TaskState {
        ORIGINAL(0), // 初始状态，可进行认领操作
        CLAIMING(1), // 进行中
        AUDITING(2), // 审核中
        AUDIT_FAIL(3), // 审核失败
        AUDIT_OK(4); // 审核成功

        TaskState(int code) {
            this.code = code;
        }

        int code;
    }

    public ClaimTaskAdapter(TaskState taskState) {
        super(R2.Layout.layout_drug_task_item);
        this.taskState = taskState;
    }

    @Override
    protected void convert(final BaseViewHolder helper,
                     final DrugTaskBean item) {
        helper.setText(R2.Id.textTitle, item.commonName);
        // Text slots: with an approval code, it fills textApproveCode and the company goes in
        // textCompany. Without one, the company moves up into the textApproveCode slot and
        // textCompany is hidden. With neither, both are hidden. In BaseViewHolder.setGone, true
        // means visible and false means GONE.
        if (!TextUtils.isEmpty(item.approveCode)) {
            helper.setText(R2.Id.textApproveCode,
                    String.format("批准文号：%s", item.approveCode));
            helper.setGone(R2.Id.textApproveCode, true);
            if (!TextUtils.isEmpty(item.companyName)) {
                helper.setText(R2.Id.textCompany,
                        String.format("生产企业：%s", item.companyName));
                helper.setGone(R2.Id.textCompany, true);
            } else {
                helper.setGone(R2.Id.textCompany, false);
            }
        } else if (!TextUtils.isEmpty(item.companyName)) {
            helper.setText(R2.Id.textApproveCode,
                    String.format("生产企业：%s", item.companyName));
            helper.setGone(R2.Id.textApproveCode, true);
            helper.setGone(R2.Id.textCompany, false);
        } else {
            helper.setGone(R2.Id.textApproveCode, false);
            helper.setGone(R2.Id.textCompany, false);
        }
        bindButton(helper, item);
        bindItemBackground(helper, item);

        // The button only gets its own click handler in ORIGINAL. In the other states, the row
        // click below handles taps, and the button is just a label.
        if (taskState == TaskState.ORIGINAL) {
            helper.getView(R2.Id.textButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClick(helper, item);
                }
            });
        }
        // ORIGINAL rows ignore taps on the row itself; only the button acts there.
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (taskState != TaskState.ORIGINAL) {
                    handleItemClick(helper, item);
                }
            }
        });
    }

    /**
     * ORIGINAL shows 认领 (claim) until the item is claimed and 上传 (upload) after. CLAIMING shows 上传
     * and AUDIT_FAIL shows 重新上传 (re-upload). AUDITING and AUDIT_OK hide the button.
     */
    private void bindButton(BaseViewHolder helper, DrugTaskBean item) {
        if (taskState == TaskState.ORIGINAL) {
            if (!item.claimed) {
                helper.setText(R2.Id.textButton, "认领");
                helper.setGone(R2.Id.textButton, true);
            } else {
                helper.setText(R2.Id.textButton, "上传");
                helper.setGone(R2.Id.textButton, true);
            }
        } else if (taskState == TaskState.CLAIMING) {
            helper.setText(R2.Id.textButton, "上传");
            helper.setGone(R2.Id.textButton, true);
        } else if (taskState == TaskState.AUDIT_FAIL) {
            helper.setText(R2.Id.textButton, "重新上传");
            helper.setGone(R2.Id.textButton, true);
        } else {
            helper.setGone(R2.Id.textButton, false);
        }
    }

    /**
     * Only the two audit-result lists highlight unread rows, and color 0 clears the highlight once
     * read. In the other states, the background is left as it is.
     */
    private void bindItemBackground(BaseViewHolder helper, DrugTaskBean item) {
        if (taskState == TaskState.AUDIT_FAIL ||
                taskState == TaskState.AUDIT_OK) {
            if (!item.readFlag) {
                helper.setBackgroundColor(R2.Id.itemLayout, ContextCompat.getColor(mContext,
                        R2.Color2.color_fffaf5));
            } else {
                helper.setBackgroundColor(R2.Id.itemLayout, 0);
            }
        }
    }

    // 根据认领状态做不同处理
    private void onButtonClick(BaseViewHolder helper, DrugTaskBean item) {
        if (!item.claimed) {
            claimTask(helper, item);
        } else if (claimListener != null) {
            claimListener.onClaimed(item.claimedId);
        }
    }

    // 认领此药品
    private void claimTask(final BaseViewHolder helper, final DrugTaskBean item) {
        // The position is looked up from the item when the response arrives, not at tap time, so
        // the row is found even if the list shifted or the holder was recycled meanwhile.
        DrugService.getInstance().claimInstruction(item.id, "true",
                new ResultCallback<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject data) {
                        // getData() holds only data items, so adding getHeaderLayoutCount() turns
                        // the data index into an adapter position. For example, index 2 with one
                        // header gives position 3. An index of -1 means the item left the list,
                        // and the redraw is skipped.
                        int index = getData().indexOf(item);
                        onClaimResponse(data, item,
                                index < 0 ? -1 : index + getHeaderLayoutCount());
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (NetworkUtils.isNetworkAvailable(mContext)) {
                            ToastUtil.showToast(mContext, "认领失败，请稍后重试");
                        } else {
                            ToastUtil.showNetworkError(mContext);
                        }
                    }
                });
    }

    // 认领接口网络数据回调
    private void onClaimResponse(JsonObject data, DrugTaskBean item,
                                 int position) {
        // A non-null parsed body counts as a successful claim.
        JsonObject curObj = ModelUtil.parseData(data);
        if (curObj != null) {
            // 认领成功，刷新按钮状态
            item.claimed = true;
            // The item is changed in place, so even when position is -1, the next bind of this
            // object shows the 上传 label and passes this claimedId to ClaimListener.
            item.claimedId = curObj.get("id")
                    .getAsInt();
            if (position >= 0) {
                notifyItemChanged(position);
            }
        } else {
            // Two server result codes get their own dialogs, and any other failed response falls
            // back to the generic toast.
            if (ModelUtil.parseCode(data, "TD0102020004")) {
                // 已经被认领
                TaskDialogs.showAlreadyClaimedDialog(mContext);
            } else if (ModelUtil.parseCode(data, "TD0102020005")) {
                // 已认领的超出限额
                TaskDialogs.showOverLimitDialog(mContext);
            } else {
                ToastUtil.showToast(mContext, "认领失败，请稍后重试");
            }
        }
    }

    // 点击 item
    private void handleItemClick(final BaseViewHolder helper, final DrugTaskBean item) {
        switch (taskState) {
            // Unreachable in practice, because the row click handler already filters out ORIGINAL.
            case ORIGINAL:
                break;
            case CLAIMING:
                // 进入编辑页面，记录行为
                selectTask(item.id);
                AnalyticsUtils.trackEvent(mContext, "mission_claim",
                        "click_edit_claim");
                break;
            case AUDITING:
                TaskDialogs.showAuditingDialog(mContext);
                break;
            case AUDIT_FAIL:
                handleAuditFailed(helper, item);
                break;
            case AUDIT_OK:
                handleAuditPassed(helper, item);
                break;
        }
    }

    // 审核通过处理
    private void handleAuditPassed(final BaseViewHolder helper,
                                   final DrugTaskBean item) {
        // 调用接口告知服务器
        if (!item.readFlag) {
            // The read request runs in the background, and the dialog below opens at once without
            // waiting for it.
            markAsRead(helper, item);
        }
        TaskDialogs.showDingDangCreditedDialog(mContext, item.dingDang);
    }

    // 审核未通过处理
    private void handleAuditFailed(final BaseViewHolder helper,
                                   final DrugTaskBean item) {
        if (!item.readFlag) {
            markAsRead(helper, item);
        }
        // A failed task opens its detail page whether or not the read request succeeds.
        selectTask(item.id);
    }

    // 将审核通知标记为已读
    private void markAsRead(final BaseViewHolder helper, final DrugTaskBean item) {
        // Only a body that ModelUtil.success accepts sets readFlag, redraws the highlight and
        // notifies the listener. Errors are dropped and readFlag stays false, so the next tap
        // sends the request again.
        DrugService.getInstance().markClaimRead(item.id,
                new ResultCallback<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject data) {
                        if (ModelUtil.success(data)) {
                            item.readFlag = true;
                            bindItemBackground(helper, item);
                            if (actionListener != null) {
                                actionListener.onTaskRead();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    // 选择药品
    private void selectTask(int taskId) {
        if (actionListener != null) {
            actionListener.onTaskSelected(taskId);
        }
    }

    void setActionListener(TaskActionListener actionListener) {
        this.actionListener = actionListener;
    }

    void setClaimListener(ClaimListener claimListener) {
        this.claimListener = claimListener;
    }

    /**
     * Implemented by ClaimTaskFragment. onTaskSelected opens the task detail, and onTaskRead lets
     * the host activity refresh the tab marks.
     */
    public interface TaskActionListener {
        void onTaskSelected(int itemId);

        void onTaskRead();
    }

    public interface ClaimListener {
        void onClaimed(int claimedId);
    }
}
