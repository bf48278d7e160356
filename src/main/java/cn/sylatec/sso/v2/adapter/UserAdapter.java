/*
 * Lists candidate accounts in a RecyclerView and lets the user pick one. Each row shows a circular
 * avatar loaded by Glide, a name string chosen by the user's mostActive flag, and the formatted
 * registration time. A check mark appears when the bean's selected field is true. Selection state
 * lives in the beans themselves: a click clears it on all of them, marks the clicked one and
 * redraws the list, and getSelectedUser reads it back.
 */
package cn.sylatec.sso.v2.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.model.SSODXYUserBean;
import cn.sylatec.sso.v2.util.DateFormatter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class UserAdapter extends RecyclerView.Adapter {

    private List<SSODXYUserBean> users;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        return createHolder(parent, position);
    }

    public UserAdapter(List<SSODXYUserBean> users) {
        this.users = users;
    }

    public UserViewHolder createHolder(ViewGroup parent, int position) {
        return new UserViewHolder(
                LayoutInflater
                        .from(parent.getContext())
                        .inflate(Res.LayoutIds.sso_adapter_dxy_users, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only holder factory and always builds a
        // UserViewHolder.
        bindItem((UserViewHolder) holder, position);
    }

    public void bindItem(UserViewHolder holder, int position) {
        final SSODXYUserBean user = users.get(position);
        Context context = holder.itemView.getContext();

        Glide.with(holder.itemView.getContext())
                .load(user.ucAvatar)
                .apply(new RequestOptions().centerCrop().transform(new CircleCrop()))
                .into(holder.avatarView);
        // mostActive picks between two name formats, each taking the nickname as its only
        // argument.
        holder.nameView.setText(user.mostActive ?
                context.getString(Res.StringIds.sso_wechat_mul_user_name_1, user.nickname) :
                context.getString(Res.StringIds.sso_wechat_mul_user_name_2, user.nickname));
        // 用户注册时间
        holder.dateView.setText(
                context.getString(Res.StringIds.sso_wechat_mul_user_date,
                        DateFormatter.formatDate(user.regTime)));
        holder.selectedView.setVisibility(user.selected ? View.VISIBLE : View.GONE);
        // The listener is set again on each bind, so a recycled row always acts for its current
        // user.
        holder.itemView.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                for (SSODXYUserBean userBean : users) {
                    userBean.selected = false;
                }
                user.selected = true;
                // A full refresh is needed because the previously selected row, which may be
                // anywhere in the list, must hide its check mark.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return users != null ? users.size() : 0;
    }

    /**
     * Returns the first bean with selected set. Returns null when the list is null, or when
     * nothing has been clicked and no bean came in preselected.
     */
    public SSODXYUserBean getSelectedUser() {
        if (users == null) {
            return null;
        }
        for (SSODXYUserBean user : users) {
            if (user.selected) {
                return user;
            }
        }
        return null;
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {

        android.widget.ImageView avatarView;
        android.widget.TextView nameView;
        android.widget.TextView dateView;
        android.widget.ImageView selectedView;

        UserViewHolder(View itemView) {
            super(itemView);

            avatarView = (android.widget.ImageView) itemView.findViewById(Res.IdRes.dxy_avatar);
            nameView = (android.widget.TextView) itemView.findViewById(Res.IdRes.dxy_name);
            dateView = (android.widget.TextView) itemView.findViewById(Res.IdRes.dxy_date);
            selectedView = (android.widget.ImageView) itemView.findViewById(Res.IdRes.dxy_selected);
        }
    }
}
