package cn.sylatec.medicinehelper.user.biz.task.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.network.model.sign.TaskBean;
import cn.sylatec.medicinehelper.user.R;

/**
 * One task row of the task center: name, detail, the DingDang reward and the state of the task.
 */
public class TaskItemView extends FrameLayout {

    public TaskItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_task_item, this, true);
    }

    /**
     * Daily rows may carry the resume tasks, whose label names the action (create or update)
     * instead of the finished state.
     */
    public void bindTask(TaskBean task, boolean isDaily) {
        ((TextView) findViewById(R.id.tv_task_name)).setText(task.name);
        TextView detail = findViewById(R.id.tv_task_detail);
        detail.setText(task.detail);
        detail.setVisibility(TextUtils.isEmpty(task.detail) ? View.GONE : View.VISIBLE);
        TextView reward = findViewById(R.id.tv_task_reward);
        if (task.dingDangValue > 0) {
            reward.setText(getContext().getString(R.string.add_dd, task.dingDangValue));
            reward.setVisibility(View.VISIBLE);
        } else {
            reward.setVisibility(View.GONE);
        }
        TextView state = findViewById(R.id.tv_task_state);
        boolean finished = task.status == TaskBean.STATUS_FINISH;
        if (isDaily && task.type == TaskBean.CREATE_RESUME) {
            state.setText("去创建");
            finished = false;
        } else if (isDaily && task.type == TaskBean.UPDATE_RESUME) {
            state.setText("去更新");
            finished = false;
        } else {
            state.setText(finished ? "已完成" : "去完成");
        }
        state.setTextColor(ContextCompat.getColor(getContext(), finished ? R.color.color_999999 : R.color.colorAccent));
    }
}
