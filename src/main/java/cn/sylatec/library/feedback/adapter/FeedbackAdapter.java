/*
 * Shows a feedback conversation in a RecyclerView, one row per DataBean. getItemViewType picks the
 * user or system layout from the item's getFrom value, inflateViewHolder inflates that layout, and
 * ViewHolder looks up its four child views. bindItem then fills those views according to the
 * item's content type, which is either text or an image URL loaded with Glide. The item list is
 * the shared state: setItems replaces it and redraws every row, while addItem appends one item and
 * notifies only that insertion.
 */
package cn.sylatec.library.feedback.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.library.feedback.R;
import cn.sylatec.library.feedback.model.FeedbackDetail.DataBean;
import cn.sylatec.library.feedback.params.FeedbackMessageFactory;
import cn.sylatec.sso.v2.util.DeviceInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.ViewHolder> {

    /**
     * View type codes. VIEW_TYPE_USER is also compared against DataBean.getFrom, so a from value
     * of 1 means a user row and any other value means a system row.
     */
    private static int VIEW_TYPE_UNKNOWN = 0;
    private static int VIEW_TYPE_USER    = 1;
    private static int VIEW_TYPE_SYS     = 2;

    /**
     * Compared against DataBean.getType. Any other type leaves both content views as the recycled
     * holder last had them.
     */
    private static int CONTENT_TYPE_TEXT  = 1;
    private static int CONTENT_TYPE_IMAGE = 2;

    private List<DataBean> items = new ArrayList<>();

    @Override
    @SuppressWarnings({"unchecked"})
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes the caller makes
     * to it appear only after another notify call. Passing null shows zero rows through
     * getItemCount, but addItem then needs a list again.
     */
    public void setItems(List<DataBean> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItem(DataBean item) {
        this.items.add(item);
        // The new item sits at the last index after the add. For example, a list of 3 grows to 4
        // and position 3 is reported as inserted.
        notifyItemInserted(items.size() - 1);
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // A plain View with no id is the fallback for VIEW_TYPE_UNKNOWN (a null item).
        // ViewHolder's findViewById lookups then find nothing and leave all four fields null.
        View itemView = new View(context);

        if (viewType == VIEW_TYPE_USER) {
            itemView = inflater.inflate(R.layout.feedback_item_user, parent, false);

        } else if (viewType == VIEW_TYPE_SYS) {
            itemView = inflater.inflate(R.layout.feedback_item_sys, parent, false);
        }

        return new ViewHolder(itemView);
    }

    public void bindItem(ViewHolder holder, int position) {
        final Context context = holder.itemView.getContext();

        final DataBean item = items.get(position);
        // A null item returns early, and its holder is the empty fallback from inflateViewHolder,
        // so nothing here touches the holder's null fields.
        if (item == null) {
            return;
        }
        int contentType = item.getType();

        int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_USER) {
            // Glide's RoundedCorners radius is given in pixels.
            RequestOptions options = new RequestOptions().transform(new RoundedCorners(10));
            // The avatar comes from the signed-in user's DeviceInfo, not from the item, so every
            // user row shows the same picture. An empty URL falls back to the bundled default
            // drawable.
            String avatarUrl = DeviceInfo.getAvatar(context);
            if (TextUtils.isEmpty(avatarUrl)) {
                Glide.with(context)
                        .load(R.drawable.fb_avatar_default)
                        .apply(options)
                        .into(holder.avatar);
            } else {
                Glide.with(context)
                        .load(avatarUrl)
                        .apply(options)
                        .into(holder.avatar);
            }

            // Both views have their visibility set in each branch because holders are recycled
            // between text and image rows. A long press copies the text through
            // FeedbackMessageFactory.copyText and returns true to consume the event.
            if (contentType == CONTENT_TYPE_TEXT) {
                holder.contentImage.setVisibility(View.GONE);
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setText(item.getContent());
                holder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        FeedbackMessageFactory.copyText(context, item.getContent());
                        return true;
                    }
                });
            } else if (contentType == CONTENT_TYPE_IMAGE) {
                holder.contentImage.setVisibility(View.VISIBLE);
                holder.contentText.setVisibility(View.GONE);
                // For image items the content field holds the image URL. It is loaded at high
                // priority so it is fetched ahead of other pending Glide requests.
                String imageUrl = item.getContent();
                Glide.with(context)
                        .load(imageUrl)
                        .apply(new RequestOptions().priority(Priority.HIGH))
                        .into(holder.contentImage);
            }

            String username = DeviceInfo.getUsername(context);
            String time = item.getTime();
            // With no stored username, the header shows only the time, using the shorter format
            // string.
            if (TextUtils.isEmpty(username)) {
                holder.username.setText(context.getString(R.string.fd_format_user_time, time));
            } else {
                holder.username.setText(context.getString(R.string.fd_format_user_name_time,
                        username, time));
            }
        } else if (viewType == VIEW_TYPE_SYS) {
            // System rows use the app's own launcher icon as the avatar.
            int icon = context.getApplicationInfo().icon;
            holder.avatar.setImageResource(icon);

            if (contentType == CONTENT_TYPE_TEXT) {
                holder.contentImage.setVisibility(View.GONE);
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setText(item.getContent());

                holder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        FeedbackMessageFactory.copyText(context, item.getContent());
                        return true;
                    }
                });
            } else if (contentType == CONTENT_TYPE_IMAGE) {
                holder.contentImage.setVisibility(View.VISIBLE);
                holder.contentText.setVisibility(View.GONE);

                String imageUrl = item.getContent();
                Glide.with(context)
                        .load(imageUrl)
                        .apply(new RequestOptions().priority(Priority.HIGH))
                        .into(holder.contentImage);
            }
            holder.username.setText(context.getString(R.string.fd_format_sys_time, item.getTime()));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 (user) when getFrom equals 1, 2 (system) for any other from value, and 0 for a
        // null item.
        DataBean item = items.get(position);
        if (item != null) {
            return items.get(position).getFrom() == VIEW_TYPE_USER ? VIEW_TYPE_USER : VIEW_TYPE_SYS;
        }
        return VIEW_TYPE_UNKNOWN;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Both row layouts must define all four ids, since bindItem uses every field without a null
     * check.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView avatar;
        TextView  username;
        ImageView contentImage;
        TextView  contentText;

        ViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.feedback_avatar);
            username = (TextView) itemView.findViewById(R.id.feedback_username);
            contentImage = (ImageView) itemView.findViewById(R.id.feedback_content_img);
            contentText = (TextView) itemView.findViewById(R.id.feedback_item_content);
        }
    }

}
