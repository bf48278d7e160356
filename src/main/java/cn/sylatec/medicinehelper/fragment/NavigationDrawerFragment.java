/*
 * Builds the navigation drawer menu: each row tap goes to the host activity as a fixed integer id,
 * and the user's avatar is shown. The host activity must implement MenuListener, because onCreate
 * casts it directly. The fragment registers with EventBus in onCreate and unregisters in
 * onDestroy. It reloads the avatar when the activity is created and on a type 0 UserEvent.
 */
package cn.sylatec.medicinehelper.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.event.UserEvent;
import cn.sylatec.medicinehelper.util.glide.AvatarTransformation;

import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NavigationDrawerFragment extends Fragment {
    private MenuListener listener;
    private ImageView avatarView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Held for the fragment's lifetime and called from every click handler in onCreateView.
        listener = (MenuListener) getActivity();
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_nav_menu, container, false);
        root.setFitsSystemWindows(true);
        // The ids are not contiguous (6, 2, 10, 1, 5, 3, 12). What each one means is decided by
        // the MenuListener implementation, so changing one here needs a matching change there.
        root.findViewById(R.id.my_left_menu_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuSelected(6);
            }
        });
        root.findViewById(R.id.my_left_menu_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuSelected(2);
            }
        });
        root.findViewById(R.id.my_left_menu_appShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuSelected(10);
            }
        });
        root.findViewById(R.id.my_left_menu_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuSelected(1);
            }
        });
        root.findViewById(R.id.my_left_menu_appScore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuSelected(5);
            }
        });
        root.findViewById(R.id.my_left_menu_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuSelected(3);
            }
        });
        root.findViewById(R.id.my_left_menu_userInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuSelected(12);
            }
        });
        // Kept so loadAvatar can fill it later; it is set only once the view has been inflated.
        avatarView = (ImageView) root.findViewById(R.id.my_left_menu_userAvatar);
        return root;
    }

    @Subscribe
    public void onEvent(UserEvent e) {
        // Only type 0x00 triggers a reload; null events and other types are ignored.
        if (e != null) {
            switch (e.type) {
                case 0x00:
                    loadAvatar();
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads here because onActivityCreated runs after onCreateView, so avatarView already
        // exists and getActivity is non-null.
        loadAvatar();
    }

    private void loadAvatar() {
        // Does nothing when no avatar URL is stored or the fragment is detached, so the view keeps
        // whatever it already shows.
        if (!TextUtils.isEmpty(MyApplication.getInstance().getAvatarUrl()) && getActivity() != null) {
            Glide.with(getActivity())
                    .load(MyApplication.getInstance().getAvatarUrl())
                    .transform(new AvatarTransformation(getActivity(), NavigationDrawerFragment.class.getSimpleName())).into(avatarView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public interface MenuListener {
        void onMenuSelected(int id);
    }
}
