/*
 * Wraps one list row's view. Each child is found by id on first use and kept, so rebinding a
 * recycled row does not search the view tree again. The setters share that lookup and return the
 * holder so calls can be chained.
 */
package cn.sylatec.medicinehelper.common.holder;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * RecyclerView holder that finds its child views by id once and keeps them.
 */
public class ItemHolder extends RecyclerView.ViewHolder {

    public interface ClickListener {
        void onClick(View v);
    }

    /**
     * Child views keyed by view id. A SparseArray is used because the keys are ints, which avoids
     * boxing them.
     */
    private final SparseArray<View> views = new SparseArray<>();

    public ItemHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        // A missing child is stored as null. SparseArray.get then returns null again, so every
        // later call repeats findViewById for that id.
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        // T is inferred from the caller's target type, so asking for the wrong view type throws
        // ClassCastException at the assignment.
        return (T) view;
    }

    public ItemHolder setText(int id, CharSequence text) {
        TextView view = getView(id);
        view.setText(text);
        return this;
    }

    public ItemHolder setTextColor(int id, int color) {
        TextView view = getView(id);
        view.setTextColor(color);
        return this;
    }

    public ItemHolder setImageResource(int id, int resId) {
        ImageView view = getView(id);
        view.setImageResource(resId);
        return this;
    }

    public ItemHolder setVisibility(int id, int visibility) {
        getView(id).setVisibility(visibility);
        return this;
    }

    public ItemHolder setOnClickListener(int id, final ClickListener listener) {
        // Each call replaces the view's previous listener. A null listener still installs a
        // wrapper that does nothing, and View.setOnClickListener leaves the view clickable.
        getView(id).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }
}
