/*
 * Turns route paths into ARouter navigation calls, so callers pass plain values instead of
 * building intents. Each method names a path, attaches its arguments as extras under fixed keys
 * and calls navigation; the target page reads the same keys, so renaming a key here breaks the
 * link. These calls depend on ARouter.init having run in the application's onCreate. Methods that
 * take an Activity and a request code start the target for a result, which comes back to that
 * activity's onActivityResult.
 */
package cn.sylatec.medicinehelper.common;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import cn.sylatec.medicinehelper.common.service.ProPayService;
import cn.sylatec.medicinehelper.common.util.DialogUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;

import com.alibaba.android.arouter.launcher.ARouter;

public class Navigator {

    // **************
    // ** app begin
    // **************
    /**
     * 打开首页
     */
    public static void openMain(int flags, boolean isFirstLaunch){
        // flags are set on the launching intent, and isFirstLaunch travels as a boolean extra.
        ARouter.getInstance().build("/app/main")
                .withFlags(flags)
                .withBoolean("", isFirstLaunch)
                .navigation();
    }

    /**
     * 打开首页
     */
    public static void openMainWithNum(int flags, boolean isFirstLaunch,int tabIndex){
        // Same as openMain, plus the tab index under "num", the key that startMainActivity also
        // uses.
        ARouter.getInstance().build("/app/main")
                .withFlags(flags)
                .withBoolean("", isFirstLaunch)
                .withInt("num",tabIndex)
                .navigation();
    }

    /**
     * 打开设置
     */
    public static void openSetting() {
        ARouter.getInstance().build("/app/setting").navigation();
    }

    /**
     * 打开环境切换
     */
    public static void openEnvSwitch() {
        ARouter.getInstance().build("/app/envswitch").navigation();
    }

    /**
     * 打开用药数据更新
     */
    public static void openDataUpdate() {
        ARouter.getInstance().build("/app/dataUpdate").navigation();
    }

    /**
     * 打开额外数据库管理界面
     */
    public static void openExtraDbManager(){
        ARouter.getInstance().build("/app/extra_db_mng").navigation();
    }

    /**
     * 回到首页：backToHome 时当前 tab 先退回根页面
     */
    public static void startMainActivity(int flags, boolean backToHome) {
        // "clr_stk" carries backToHome to the main screen, and flags go onto the launching intent.
        ARouter.getInstance().build("/app/main")
                .withFlags(flags)
                .withBoolean("clr_stk", backToHome)
                .navigation();
    }

    /**
     * 回到首页并切到第 tabIndex 个 tab（0 到 4）
     */
    public static void startMainActivity(int flags, boolean backToHome, int tabIndex) {
        // The tab index is not range-checked here, so the main screen decides what happens with a
        // value outside its tabs.
        ARouter.getInstance().build("/app/main")
                .withFlags(flags)
                .withBoolean("clr_stk", backToHome)
                .withInt("num", tabIndex)
                .navigation();
    }

    // **************
    // ** app end
    // **************

    // **************
    // ** drug begin
    // **************
    /**
     * 打开数据错误提交页面
     *
     * @param itemType data关联类型
     * @param itemId   关联id
     */
    public static void openDrugCorrect(int itemType, long itemId,String itemTitle, String replacement, String extraTips) {
        // The five arguments map in order to type, id, title, content and fieldName, so
        // replacement arrives as content and extraTips as fieldName.
        ARouter.getInstance().build("/drug/drug/correct")
                .withInt("type", itemType)
                .withLong("id", itemId)
                .withString("title", itemTitle)
                .withString("content", replacement)
                .withString("fieldName", extraTips)
                .navigation();
    }

    /**
     * 打开药品概要
     */
    public static void openDrugSummary(long drugId,String drugName){
        // The summary route gets the drug id as a long and the name as its title.
        ARouter.getInstance().build("/drug/drug/summary")
                .withLong("id", drugId)
                .withString("title", drugName)
                .navigation();
    }
    /**
     * 药品详情
     */
    public static void openDrugDetail(long drugId,String drugName,String vs_name){
        // vs_name is sent under the camel-case key "vsName".
        ARouter.getInstance()
                .build("/drug/drug/detail")
                .withLong("id", drugId)
                .withString("title",drugName)
                .withString("vsName",vs_name)
                .navigation();
    }

    /**
     * 打开疾病详情
     *
     * @param diseaseId 疾病id
     */
    public static void openDiseaseDetail(String diseaseId, String title) {
        // Disease ids travel as strings here, while drug ids are longs.
        ARouter.getInstance()
                .build("/drug/disease/detail")
                .withString("id", diseaseId)
                .withString("title", title)
                .navigation();
    }

    /**
     * 打开感染性疾病详情
     *
     * @param lId    病原id
     * @param name 病原名称
     */
    public static void openInfectionDetail(String lId, String name) {
        // Same id and title keys as the disease route, but on the infection path.
        ARouter.getInstance()
                .build("/drug/infection/detail")
                .withString("id", lId)
                .withString("title", name)
                .navigation();
    }

    /**
     * 打开详情
     * @param id 病原id
     * @param title 病原名称
     */
    public static void openPathogenDetail(String id,String title){
        // Pathogen details use the same string id and title layout.
        ARouter.getInstance()
                .build("/drug/pathogen/detail")
                .withString("id",id)
                .withString("title",title)
                .navigation();
    }
    /**
     * 打开资讯页
     */
    public static void openArticleDetailQa(int id,boolean qaTag,boolean isFromWarning,String pageFrom){
        // Only this variant sets qa_tag and from_warning; the other article routes send just id
        // and from, so the page uses its own defaults for the rest.
        ARouter.getInstance()
                .build("/article/news/articledetail")
                .withInt("id",id)
                .withBoolean("qa_tag",qaTag)
                .withBoolean("from_warning",isFromWarning)
                .withString("from",pageFrom)
                .navigation();
    }

    public static void openArticleDetail(int id, String pageFrom)
    {
        ARouter.getInstance()
                .build("/article/news/articledetail")
                .withInt("id",id)
                .withString("from",pageFrom)
                .navigation();
    }

    public static void openArticleDetailForResult(Activity activity, int requestCode, int id, String pageFrom)
    {
        // Same extras as openArticleDetail, but the article page's result returns to activity with
        // requestCode.
        ARouter.getInstance()
                .build("/article/news/articledetail")
                .withInt("id",id)
                .withString("from",pageFrom)
                .navigation(activity, requestCode);
    }

    public static void openSpecialList(String tagId,String title, String description, String picUrl, String fromPage)
    {
        // All five values are strings under topic_ keys plus from_page, not the from key the
        // article routes use.
        ARouter.getInstance()
                .build("/article/news/speciallist")
                .withString("topic_tag_id",tagId)
                .withString("topic_tag_name",title)
                .withString("topic_tag_desc",description)
                .withString("topic_pic_url",picUrl)
                .withString("from_page",fromPage)
                .navigation();
    }
    public static void openSimpleList(String tagId,String title)
    {
        // Plain list route keyed by tag_id and title.
        ARouter.getInstance()
                .build("/article/news/simplelist")
                .withString("tag_id",tagId)
                .withString("title",title)
                .navigation();
    }

    /**
     * 打开指南库
     *
     * @param itemType data类型
     * @param itemCode data Code
     */
    public static void openGuideList(int itemType, long itemCode) {
        // The long code is sent as a string, e.g. 123L becomes "123", while openGuideSimpleList
        // sends its id as a long; TYPE is the only upper-case key here.
        ARouter.getInstance().build("/article/guide/list")
                .withInt("TYPE", itemType)
                .withString("id", String.valueOf(itemCode))
                .navigation();
    }

    /**
     * 打开指南库二级页面
     *
     * @param itemCode data Code
     * @param actionbarTitle title Code
     */
    public static void openGuideSimpleList(long itemCode, String actionbarTitle) {
        // Secondary guide list: the id stays a long and the title fills the action bar.
        ARouter.getInstance().build("/article/guide/simplelist")
                .withLong("id", itemCode)
                .withString("title", actionbarTitle)
                .navigation();
    }

    /**
     * 打开指南概要
     *
     * @param itemCode guideId
     */
    public static void openGuideSummary(long itemCode) {
        // Sends only the guide id; the summary page gets no title or file index.
        ARouter.getInstance().build("/article/guide/summary")
                .withLong("id", itemCode)
                .navigation();
    }

    /**
     * 打开指南概要
     */
    public static void openGuideSummaryWithIndex(long id, String title, int pdfIndex) {
        // Same route as openGuideSummary, plus the pdf index under "ft" and a title.
        ARouter.getInstance().build("/article/guide/summary")
                .withLong("id", id)
                .withInt("ft", pdfIndex)
                .withString("title", title)
                .navigation();
    }

    /**
     * 打开 pdf文件
     */
    public static void openPdfReader(Activity activity, int pdfType, long guideId, String title, boolean isFreeg, boolean isLocalReaderEnabled){
        // The activity is passed without a request code, so nothing returns to it; free_g and
        // pro_u carry the free-guide and local-reader flags.
        ARouter.getInstance().build("/article/guide/pdfdownload")
                .withInt("pdf_type", pdfType)
                .withLong("id", guideId)
                .withString("title", title)
                .withBoolean("free_g", isFreeg)
                .withBoolean("pro_u",isLocalReaderEnabled)
                .navigation(activity);
    }

    /**
     * 打开指南详情
     *
     * @param indexId  index Id
     */
    public static void openGuideDetail(long indexId, String actionbarTitle) {
        // Guide detail by index id, with the title for the action bar.
        ARouter.getInstance().build("/article/guide/detail")
                .withLong("id", indexId)
                .withString("title",actionbarTitle)
                .navigation();
    }
    /**
     * pdf 专用打开
     */
    public static void openPdfDocument(long indexId,int dataType,String title,boolean isFreeg,boolean localEnabled){
        // Shares the pdf_type, id, title and free_g keys with openPdfReader but opens the reader
        // module's route and starts from no particular activity.
        ARouter.getInstance()
                .build("/reader/reader/pdfdocument")
                .withInt("pdf_type",dataType)
                .withLong("id",indexId)
                .withString("title",title)
                .withBoolean("free_g",isFreeg)
                .withBoolean("",localEnabled)
                .navigation();
    }
    /**
     * 打开路径详情
     */
    public static void openPathwaySummary(String itemCode,String title) {
        // Pathway ids are strings, unlike guide ids.
        ARouter.getInstance().build("/article/pathway/summary")
                .withString("id", itemCode)
                .withString("title",title)
                .navigation();
    }
    // **************
    // ** drug end
    // **************

    // **************
    // ** user begin
    // **************
    /**
     * 打开推荐
     */
    public static void openInvite() {
        ARouter.getInstance().build("/user/invite").navigation();
    }

    /**
     * 打开意见反馈
     */
    public static void openFeedback(){
        ARouter.getInstance().build("/user/feedback").navigation();
    }

    /**
     * 打开药典Pro版介绍
     */
    public static void openProEdition(){
        ARouter.getInstance().build("/user/proEdition").navigation();
    }

    /**
     * 打开微信绑定
     */
    public static void openWechatBind(){
        ARouter.getInstance().build("/user/wechatbind").navigation();
    }

    /**
     * 打开微信绑定,有请求码
     * @param requestCode 请求码
     */
    public static void openWechatBindForResult(Activity activity, int requestCode){
        // Same route as openWechatBind; the binding result returns to activity with requestCode.
        ARouter.getInstance().build("/user/wechatbind").navigation(activity, requestCode);
    }

    /**
     * 打开科室订阅
     */
    public static void openDepartmentSubscribe(){
        ARouter.getInstance().build("/user/departmentsubscribe").navigation();
    }

    /**
     * 打开医师资格认证
     */
    public static void openPhysicianAuth(String url){
        // The url is passed through unchanged for the auth page to load.
        ARouter.getInstance().build("/user/physicianAuth")
                .withString("url", url)
                .navigation();
    }

    /**
     * 打开下单页
     */
    public static void openProPay(FragmentActivity activity, String UUID, ProPayService.ProPayCallback proPayCallback){
        // With no network only an error dialog appears; with a network but a finishing activity
        // nothing happens, so payment never starts on a closing screen.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            if (!activity.isFinishing()){
                // This path resolves to a service object rather than a page, so navigation returns
                // the implementation to cast; startPay then reports back through proPayCallback.
                ProPayService proPayService = (ProPayService) ARouter.getInstance().build("/service/propay").navigation();

                proPayService.startPay(activity, UUID, proPayCallback);
            }
        } else {
            DialogUtils.showNetworkErrorDialog(activity);
        }
    }

    // **************
    // ** user end
    // **************

    // **************
    // ** ery begin
    // **************

    public static void openTaskCenter(){
        ARouter.getInstance().build("/user/taskCenter").navigation();
    }

    public static void openTaskSearch(int taskType, int taskRewardType){
        // The task type and reward type travel as num and cnt.
        ARouter.getInstance().build("/user/taskUploadIntro/search").withInt("num", taskType)
                .withInt("cnt", taskRewardType)
                .navigation();
    }

    public static void openTaskSearchForResult(Activity activity, int requestCode, int taskType, int taskRewardType){
        // Same extras as openTaskSearch, with the result returned to activity.
        ARouter.getInstance().build("/user/taskUploadIntro/search").withInt("num", taskType)
                .withInt("cnt", taskRewardType)
                .navigation(activity, requestCode);
    }

    public static void openTaskTab(int tabIndex){
        // Opens the task tab page on the given tab index.
        ARouter.getInstance().build("/user/taskUploadIntro/tab")
                .withInt("index", tabIndex)
                .navigation();
    }

    public static void openTaskDetail(int taskId, String pageFrom){
        // Plain and for-result detail starts share one path and the same extras; only the
        // navigation call differs.
        ARouter.getInstance().build("/user/taskUploadIntro/detail")
                .withInt("", taskId)
                .withString("from", pageFrom)
                .navigation();
    }

    public static void openTaskDetailForResult(Activity activity, int requestCode, int taskId, String pageFrom){
        ARouter.getInstance().build("/user/taskUploadIntro/detail")
                .withInt("", taskId)
                .withString("from", pageFrom)
                .navigation(activity, requestCode);
    }

    // **************
    // ** ery end
    // **************

    // **************
    // ** common
    // **************
    /**
     * 打开Web容器
     */
    public static void openWeb(Activity context, int requestCode, String title, String url, int pageType) {
        // Always started for a result; PAGE_TYPE is upper-case, unlike the keys around it.
        ARouter.getInstance().build("/common/web")
                .withString("url",url)
                .withString("title", title)
                .withInt("PAGE_TYPE", pageType)
                .navigation(context,requestCode);
    }
    // **************
    // ** common end
    // **************

    // **************
    // ** 问答与参考文献：目标页面所在的模块不在本工程中，路由找不到时由 DegradeService 提示
    // **************
    /**
     * 打开问题详情
     */
    public static void openQuestionDetail(int questionId, String pageFrom) {
        // The question id is an int under "id", with the page of origin under "from", as for
        // articles.
        ARouter.getInstance().build("/qa/question/detail")
                .withInt("id", questionId)
                .withString("from", pageFrom)
                .navigation();
    }

    /**
     * 打开我的回答
     */
    public static void openMyAnswers() {
        ARouter.getInstance().build("/qa/user/answers").navigation();
    }

    /**
     * 打开我的提问
     */
    public static void openMyQuestions(int type) {
        // type selects which set of the user's questions the page shows.
        ARouter.getInstance().build("/qa/user/questions")
                .withInt("type", type)
                .navigation();
    }

    /**
     * 打开参考文献详情
     */
    public static void openReferenceDetail(Activity activity, int requestCode, long referenceId, String title,
                                           boolean fromInstruction, boolean isPro) {
        // Reference ids are longs; from_instruction and is_pro travel as flags, and the result
        // returns to activity.
        ARouter.getInstance().build("/drug/reference/detail")
                .withLong("id", referenceId)
                .withString("title", title)
                .withBoolean("from_instruction", fromInstruction)
                .withBoolean("is_pro", isPro)
                .navigation(activity, requestCode);
    }
}
