package cn.sylatec.medicinehelper.common.page;

import cn.sylatec.medicinehelper.common.back.BackListener;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;

/**
 * A top-level page of the main screen. It tells the hosting screen, when that is a BackListener,
 * that a child screen is entered or left, so the host can restyle its status bar.
 */
public class BasePageFragment extends BaseFragment {

    protected void onBack(BackListener.BackType type) {
        if (getActivity() instanceof BackListener) {
            ((BackListener) getActivity()).onBack(type);
        }
    }
}
