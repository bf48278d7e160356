/*
 * Generic RecyclerView adapter that inflates one layout for every row, wraps it in an
 * ItemViewHolder and leaves binding to subclasses through bindItem. The data list is kept by
 * reference, so replaceData and clearData also change the list the caller passed in; a null list
 * becomes a new empty one.
 */
package cn.sylatec.medicinehelper.common.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter {
    protected Context context;
    private LayoutInflater inflater;
    private int layoutId;
    protected List<T> data;

    public BaseRecyclerAdapter(Context context, List<T> data, int layoutId) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.layoutId = layoutId;
        if (data != null) {
            this.data = data;
        } else {
            this.data = new ArrayList<>();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(layoutId, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns an ItemViewHolder.
        bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public abstract void bindItem(ItemViewHolder holder, int position);

    public T getItem(int position) {
        return data.get(position);
    }

    /**
     * replace data
     *
     * @param list 本组件负责清空原数据
     */
    public void replaceData(ArrayList<T> list) {
        // Copying first matters when list is the adapter's own data object: clearing data would
        // otherwise empty the source before addAll runs.
        ArrayList<T> list1 = new ArrayList<>();
        list1.addAll(list);
        data.clear();
        data.addAll(list1);
        notifyDataSetChanged();
    }

    /**
     * clear data
     */
    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

}
