/*
 * Shows a titled list of exam categories handed in through the fragment arguments, and opens the
 * item list for whichever category is tapped. newInstance packs the title and list into a Bundle,
 * and onCreateView reads them back before it builds the toolbar, recycler view and adapter, so
 * both values are in place when those need them. A tap pushes a MedicalExamListFragment for that
 * category onto the container and logs an analytics event with the category id and name.
 */
package cn.sylatec.medicinehelper.drug.biz.exam;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.model.MedicalExamCategoryItem;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

/**
 * 医学检验二级分类列表
 */
public class MedicalExamCategoryFragment2 extends BaseFragment {

  private RecyclerView recyclerView;
  private BaseQuickAdapter<MedicalExamCategoryItem, BaseViewHolder> adapter;
  private ArrayList<MedicalExamCategoryItem> categories;
  private String title;

  public static MedicalExamCategoryFragment2 newInstance(final String title, final ArrayList<MedicalExamCategoryItem> list) {
    Bundle args = new Bundle();
    args.putString("title", title);
    // The list is stored with putSerializable, so every MedicalExamCategoryItem in it must be
    // serializable for the arguments to be saved and restored.
    args.putSerializable("data", list);

    MedicalExamCategoryFragment2 categoryFragment = new MedicalExamCategoryFragment2();
    categoryFragment.setArguments(args);
    return categoryFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_medical_exam_second_level_list, container, false /* attachToRoot */);

    // Without arguments, categories and title stay null, and the adapter and toolbar receive those
    // nulls.
    if (getArguments() != null) {
      categories = (ArrayList<MedicalExamCategoryItem>) getArguments().getSerializable("data");
      title = getArguments().getString("title");
    }

    // Order matters: initRecyclerView must run before setupAdapter, because setupAdapter calls
    // recyclerView.setAdapter.
    initToolbar(view);
    initRecyclerView(view);
    setupAdapter();
    initSwipeContent(view.findViewById(R.id.homeSwipeContentLayout));
    return wrapRootView(view);
  }

  @Override
  protected void onViewCreatedDelayed() {
    // Adds nothing to the base behaviour, because the whole list is already built in onCreateView
    // and nothing is loaded later.
    super.onViewCreatedDelayed();
  }

  private void setupAdapter() {
    adapter = new BaseQuickAdapter<MedicalExamCategoryItem, BaseViewHolder>(R.layout.layout_one_line_text_with_icon,
        categories) {
      @Override protected void convert(BaseViewHolder helper, MedicalExamCategoryItem item) {
        helper.setText(R.id.tv_title, item.name);
      }
    };
    adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
      @Override public void onItemClick(BaseQuickAdapter quickAdapter, View view, int position) {
        // categories is the same list the adapter was built on, so the position maps to the tapped
        // row.
        MedicalExamCategoryItem item = categories.get(position);
        // The new fragment gets the category name as its title and the id as the key it fetches
        // items by.
        FragmentUtils.addFragmentWithAnimation(getFragmentManager(),
            R.id.fl_container, MedicalExamListFragment.newInstance(item.name, item.id),
            MedicalExamListFragment.class.getName(), true, true);

        AnalyticsUtils.trackEventWithIds(context, "medical_examination", "click_category",
            String.valueOf(item.id), item.name);
      }
    });
    recyclerView.setAdapter(adapter);
  }

  private void initToolbar(View view) {
    // Uses the title read from the arguments, so this must run after the arguments are read.
    drugsToolbarView = (DrugsToolbarView) view.findViewById(R.id.DrugsToolbarView);
    drugsToolbarView.setTitle(title);
    setDrugsToolbarView(drugsToolbarView);
  }

  private void initRecyclerView(final View view) {
    recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
  }
}
