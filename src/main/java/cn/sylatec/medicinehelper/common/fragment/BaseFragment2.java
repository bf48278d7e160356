package cn.sylatec.medicinehelper.common.fragment;

import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;

/**
 * A page that loads its data once its view has settled: loadData runs from onViewCreatedDelayed.
 */
public class BaseFragment2 extends BaseFragment {

    @Override protected void onViewCreatedDelayed() {
        super.onViewCreatedDelayed();
        loadData();
    }

    protected void loadData() {
    }
}
