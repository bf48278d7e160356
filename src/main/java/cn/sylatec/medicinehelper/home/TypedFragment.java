/*
 * A container fragment that inflates a plain frame and, according to the int stored under typeKey
 * by newInstance, puts one content fragment into R.id.fl_container: 17 for home, 18 for drug
 * categories, 19 for disease categories, 20 for the comprehensive guide. Any other value leaves
 * the frame empty. The content is added through the child fragment manager, so the HomeFragment
 * added here gets this manager from getFragmentManager and pushes its own screens into this same
 * container.
 */
package cn.sylatec.medicinehelper.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.article.biz.guide.ComprehensiveGuideFragment;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.drug.biz.disease.DiseaseCategoryFragment;
import cn.sylatec.medicinehelper.drug.biz.drug.category.DrugCategoryFragment;

public class TypedFragment extends BaseFragment {

    /**
     * Argument key read in onCreateView. It is a mutable static, so reassigning it would break
     * fragments created under the old key.
     */
    public static String typeKey = "TYPE_KEY";

    public static TypedFragment newInstance(int type) {
        Bundle arguments = new Bundle();
        arguments.putInt(typeKey, type);
        TypedFragment fragment = new TypedFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_framelayout, container, false);
        // getArguments is always set when the fragment is built through newInstance. Each new view
        // adds a fresh child fragment.
        switch (getArguments().getInt(typeKey)) {
            case 17:
                FragmentUtils.addFragmentWithAnimation(getChildFragmentManager(), R.id.fl_container, HomeFragment.newInstance(),
                        HomeFragment.class.getName(), true, false);
                break;
            case 18:
                FragmentUtils.addFragmentWithAnimation(getChildFragmentManager(), R.id.fl_container, DrugCategoryFragment.Companion.create(),
                        DrugCategoryFragment.class.getName(), true, false);
                break;
            case 19:
                FragmentUtils.addFragmentWithAnimation(getChildFragmentManager(), R.id.fl_container, DiseaseCategoryFragment.newInstance(),
                        DiseaseCategoryFragment.class.getName(), true, false);
                break;
            case 20:
                FragmentUtils.addFragmentWithAnimation(getChildFragmentManager(), R.id.fl_container, ComprehensiveGuideFragment.newInstance(),
                        ComprehensiveGuideFragment.class.getName(), true, false);
                break;
        }
        return view;
    }
}
