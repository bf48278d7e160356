package cn.sylatec.medicinehelper.common.adapter;

import com.a.a.a.a.b_2;
import com.a.a.a.a.c_2;

import java.util.List;

/**
 * Both constructors pass a new LoadMoreFooterView to a(), so every subclass gets this footer.
 */
public abstract class BaseLoadMoreAdapter<T, V extends c_2> extends b_2<T, V> {

    private LoadMoreFooterView loadMoreView = new LoadMoreFooterView();

    public BaseLoadMoreAdapter(int layoutResId) {
        super(layoutResId);
        a(loadMoreView);
    }

    public BaseLoadMoreAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
        a(loadMoreView);
    }
}
