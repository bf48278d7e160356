package cn.sylatec.medicinehelper.common.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * Both constructors pass a new LoadMoreFooterView to setLoadMoreView(), so every subclass gets this footer.
 */
public abstract class BaseLoadMoreAdapter<T, V extends BaseViewHolder> extends BaseQuickAdapter<T, V> {

    private LoadMoreFooterView loadMoreView = new LoadMoreFooterView();

    public BaseLoadMoreAdapter(int layoutResId) {
        super(layoutResId);
        setLoadMoreView(loadMoreView);
    }

    public BaseLoadMoreAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
        setLoadMoreView(loadMoreView);
    }
}
