/*
 * Provides the side menu: each menu row passes a fixed integer id to the hosting activity through
 * NavigationCallback, and the user's avatar is reloaded each time the fragment resumes. The host
 * activity, cast in onCreate, decides what each id opens.
 */
package cn.sylatec.medicinehelper.biz.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.fragment.BaseFragment;
import cn.sylatec.medicinehelper.util.ImageTransforms;

import com.bumptech.glide.Glide;

//侧面菜单栏
public class NavigationDrawerFragment extends BaseFragment {
    /**
     * Holds the host activity, set in onCreate, which runs before onCreateView attaches the click
     * listeners that use it.
     */
    private NavigationCallback listener;
    private ImageView avatarView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "nav_menu";
        // The host must implement NavigationCallback, otherwise this cast throws a
        // ClassCastException when the fragment is created.
        listener = (NavigationCallback) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nav_menu, container, false);
        view.setFitsSystemWindows(true);
        // The ids passed here form the contract with the host's onMenuItemSelected, so changing
        // one here needs the matching change there.
        view.findViewById(R.id.my_left_menu_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuItemSelected(6);
            }
        });

        view.findViewById(R.id.my_left_menu_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuItemSelected(2);
            }
        });

        view.findViewById(R.id.my_left_menu_appShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuItemSelected(10);
            }
        });

        view.findViewById(R.id.my_left_menu_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuItemSelected(1);
            }
        });

        view.findViewById(R.id.my_left_menu_appScore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuItemSelected(5);
            }
        });

        view.findViewById(R.id.my_left_menu_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuItemSelected(3);
            }
        });
        view.findViewById(R.id.my_left_menu_userInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuItemSelected(12);
            }
        });

        // Kept so that refreshAvatar can load into it; onResume follows onCreateView, so the view
        // is set by then.
        avatarView = (ImageView) view.findViewById(R.id.my_left_menu_userAvatar);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up any new value of MyApplication.avatarUrl that was set
        // while the fragment was not visible.
        refreshAvatar();
    }

    private void refreshAvatar() {
        // An empty or null URL leaves the current image in place, and a detached fragment, which
        // has no activity, skips the load; otherwise Glide loads the URL through
        // AvatarTransformation into avatarView.
        if (!TextUtils.isEmpty(MyApplication.avatarUrl) && getActivity() != null) {
            Glide.with(getActivity()).load(MyApplication.avatarUrl).transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]
                    {new ImageTransforms.AvatarTransformation(getActivity(), NavigationDrawerFragment.class.getSimpleName())}).into(avatarView);
        }
    }

    /**
     * Implemented by the host activity to receive the id of the selected menu row.
     */
    public static interface NavigationCallback {
        public void onMenuItemSelected(int itemId);
    }
}
