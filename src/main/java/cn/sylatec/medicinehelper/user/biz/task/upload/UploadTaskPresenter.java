/*
 * Loads drug tasks one page at a time for a keyword and gives the collected list to the upload
 * task view. loadTasks starts a DrugService request and registers it with addDisposable. Its
 * callback then replaces or extends the list and records the page total. loadNextPage moves
 * pageBean to the next page and reuses the stored keyword. The loading flag drops new calls while
 * a request is pending and is cleared on success or error.
 */
package cn.sylatec.medicinehelper.user.biz.task.upload;

import cn.sylatec.medicinehelper.common.base.mvp.BasePresenter;
import cn.sylatec.medicinehelper.common.model.CommonPageBean;
import cn.sylatec.medicinehelper.common.model.user.DrugTaskBean;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.model.DataList;

import java.util.ArrayList;

public class UploadTaskPresenter extends BasePresenter<TaskContract.UploadTaskView> {

    /**
     * Collects every page loaded since the last fresh search; showTasks receives this same list
     * object each time.
     */
    private ArrayList<DrugTaskBean> tasks= new ArrayList<>();
    private DrugService taskApi;
    private CommonPageBean pageBean = new CommonPageBean();
    private boolean loading;
    private String keyword;

    public UploadTaskPresenter(TaskContract.UploadTaskView view, DrugService taskApi) {
        this.view = view;
        this.taskApi = taskApi;
        // Paging starts at page 1 with 10 items per request.
        pageBean.setCurrent(1);
        pageBean.setSize(10);
    }
    public void loadTasks(String keyword,boolean isLoadMore) {
        // A call made while a request is pending is dropped, even a fresh search with a different
        // keyword.
        if(loading)return;
        loading =true;
        this.keyword =keyword;
        if(!isLoadMore){
            // A fresh search goes back to page 1; a load-more keeps the page that loadNextPage
            // already set.
            pageBean.setCurrent(1);
            view.showLoading();
        }
        addDisposable(taskApi.subscribeDrugTasks(keyword, pageBean.getCurrent(), pageBean.getSize(), new ResultCallback<DataList<DrugTaskBean>>() {
            @Override
            public void onSuccess(DataList<DrugTaskBean> result) {
                loading =false;
                if(result!=null&&result.resultsValid()){
                    pageBean.setTotal(result.total);
                    // A fresh search replaces the list and a load-more appends, so page 2's items
                    // follow page 1's.
                    if(!isLoadMore)tasks.clear();
                    tasks.addAll(result.result);
                    view.hideLoading();
                    view.showTasks(tasks);
                }else {
                    // An empty result during load-more leaves the list as it was; a search with no
                    // hit ends its loading state (the view shows no result, or no network).
                    if(!isLoadMore){
                        view.hideLoading();
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // A failed load-more moves the current page back by one, e.g. from 3 to 2; a
                // failed fresh search leaves it at 1.
                if(isLoadMore)pageBean.setCurrent(pageBean.getCurrent()-1);
                view.showError();
                loading =false;
            }
        }));
    }


    public void loadNextPage(){
        // On the last page no request is made, and the view's error state is shown instead.
        if(pageBean.isLastPage()){
            view.showError();
            return;
        }
        if(loading)return;
        // The page is advanced before the request, because loadTasks reads the page number from
        // pageBean.
        pageBean.getNextPage();
        loadTasks(keyword,true);
    }

    public String getKeyword() {
        return keyword;
    }
}
