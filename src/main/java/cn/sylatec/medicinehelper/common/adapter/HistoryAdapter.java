/*
 * Lists history entries, each row a grey name with a close icon, plus a clear-all header shown
 * only while at least one entry exists. Row taps, close-icon taps and header taps are reported
 * through a HistoryItemListener. removeItem and clearHistory also change the data themselves, and
 * every path that changes the data re-runs addHeaderIfNeeded so the header follows whether the
 * list is empty.
 */
package cn.sylatec.medicinehelper.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.AppResources;
import cn.sylatec.medicinehelper.common.model.HistoryItem;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class HistoryAdapter extends BaseQuickAdapter<HistoryItem, BaseViewHolder> {

    private HistoryItemListener listener;

    public HistoryAdapter(Context context, List<HistoryItem> historyItems) {
        super(AppResources.LayoutRes.layout_one_line_text_with_icon, historyItems);
        this.addHeaderIfNeeded(context);
    }

    @Override
    protected void convert(final BaseViewHolder helper, final HistoryItem item) {
        helper.setImageResource(AppResources.IdRes.iv_icon, AppResources.DrawableRes.close);
        final TextView textView = (TextView) helper.getView(AppResources.IdRes.tv_title);
        textView.setTextColor(mContext.getResources().getColor(AppResources.ColorIds.color_999999));
        textView.setText(item.name);

        helper.getView(AppResources.IdRes.iv_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position in the data list, excluding header rows
                removeItem(helper.getLayoutPosition() - getHeaderLayoutCount());
            }
        });

        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });
    }

    /**
     * pos is a data index; with one header row, a tap at layout position 3 removes data index 2.
     * The listener sees the item before it is removed, and an out-of-range pos does nothing.
     */
    private void removeItem(int pos) {
        if (mData != null && mData.size() > pos) {
            if (listener != null) {
                listener.onItemDelete(mData.get(pos));
            }
            mData.remove(pos);
            notifyDataSetChanged();
            addHeaderIfNeeded(mContext);
        }
    }

    /**
     * The header tap only calls onClearAll; the rows disappear when this method runs, and the
     * header then goes too because the list is empty.
     */
    public void clearHistory() {
        mData.clear();
        notifyDataSetChanged();
        addHeaderIfNeeded(mContext);
    }

    public void updateHistory(Context context, List<HistoryItem> list) {
        setNewData(list);
        // Header is re-checked after setNewData(list) so it matches the new contents.
        this.addHeaderIfNeeded(context);
    }

    private void addHeaderIfNeeded(Context context) {
        // A null context also takes the else branch, so the header is removed even when entries
        // exist.
        if (mData != null && !mData.isEmpty() && context != null) {
            // A fresh header view is inflated on each call, with its tap wired to onClearAll.
            View historyHeader = LayoutInflater.from(context).inflate(AppResources.LayoutRes.layout_history_header, null, true);
            historyHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClearAll();
                    }
                }
            });
            setHeaderView(historyHeader);
        } else {
            // no history left: drop the header
            removeAllHeaderView();
        }
    }

    public void setListener(HistoryItemListener listener) {
        this.listener = listener;
    }

    public interface HistoryItemListener {
        void onClearAll();

        void onItemClick(HistoryItem item);

        void onItemDelete(HistoryItem item);

    }

}
