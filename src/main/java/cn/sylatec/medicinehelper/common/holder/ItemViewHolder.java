/*
 * Caches the child views of one RecyclerView row by id and provides setters for text, color,
 * typeface, image, visibility and clicks. Every setter looks its view up through findView, so only
 * the first lookup of an id searches the item view hierarchy.
 */
package cn.sylatec.medicinehelper.common.holder;

import android.graphics.Typeface;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.util.SystemUtils;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    // 按 id 缓存已查找过的子 View
    private SparseArrayCompat<View> viewCache;

    public ItemViewHolder(View itemView) {
        super(itemView);
        viewCache = new SparseArrayCompat<>();
    }

    /**
     * Returns the cached view for the id, or calls findViewById and stores the result. A miss is
     * stored as null, so the next call searches again. The cast is unchecked, so asking for the
     * wrong view type fails with ClassCastException where the caller assigns the result.
     */
    public <T extends View> T findView(int id) {
        View view = viewCache.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            viewCache.put(id, view);
        }
        return (T) view;
    }

    public void setText(int viewId, String content) {
        TextView textView = findView(viewId);
        textView.setText(content);
    }

    /**
     * Passes the content through SystemUtils.toSpanned first, so the TextView gets a Spanned
     * rather than the raw string.
     */
    public void setTextFormatted(int viewId, String content) {
        TextView textView = findView(viewId);
        textView.setText(SystemUtils.toSpanned(content));
    }

    public void setTextColor(int viewId, int color) {
        TextView textView = findView(viewId);
        textView.setTextColor(color);
    }

    public void setTypeface(int viewId, Typeface tf) {
        TextView textView = findView(viewId);
        textView.setTypeface(tf);
    }

    public void setImageRes(int viewId, int imageRes) {
        ImageView iv = findView(viewId);
        iv.setImageResource(imageRes);
    }

    public void setVisibility(int viewId, int visibility) {
        View view = findView(viewId);
        view.setVisibility(visibility);
    }

    /**
     * Replaces any click listener already set on the view. With a null listener a handler is still
     * installed, and clicking then does nothing.
     */
    public void setOnItemClickListener(int viewId, final OnViewClickListener listener) {
        View view = findView(viewId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onViewClick(v);
                }
            }
        });
    }

    public interface OnViewClickListener {
        void onViewClick(View v);
    }
}
