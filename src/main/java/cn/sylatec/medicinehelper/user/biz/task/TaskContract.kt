package cn.sylatec.medicinehelper.user.biz.task

import cn.sylatec.medicinehelper.common.base.mvp.MvpView
import cn.sylatec.medicinehelper.common.network.model.sign.SignBean
import cn.sylatec.medicinehelper.common.network.model.sign.TaskBean

interface TaskContract {
    /**
     * showTaskPage receives one page with curPage and pageCount, while showTasks receives the
     * whole list unpaged.
     */
    interface TaskView : MvpView {

        fun getTaskCount(): Int

        /**
         * 加载主页的任务
         * @param tasks 任务列表
         */
        fun showTaskPage(tasks: List<TaskBean>, curPage: Int, pageCount: Int)

        /**
         * 显示任务列表，直接显示所有的任务，不分页。
         * @param tasks 任务列表
         */
        fun showTasks(tasks: List<TaskBean>)

        /**
         * 展示进度条进度
         * @param completeCoef 已完成进度
         * @param rewardPoint 连续签到领取的积分
         * @param canClaim 是否可以领取
         */
        fun showProgress(completeCoef: Double, rewardPoint: Int, canClaim: Boolean)


        /**
         * 签到成功，每日签到
         * @param signBean 签到信息
         */
        fun onSignSuccess(signBean: SignBean)

        /**
         * 签到失败，每日签到
         * @param signBean 签到信息
         */
        fun onSignFailed(signBean: SignBean)

        /**
         * 签到信息更新，每日签到
         * @param signBean 签到信息
         */
        fun onSignUpdated(signBean: SignBean)

        /**
         * 展示签到领取积分结果
         * @param signBean 签到信息
         */
        fun showSignResult(signBean: SignBean)
    }

    /**
     * Empty, but its presence lets companion extensions be declared and called as
     * TaskContract.name.
     */
    companion object
}
