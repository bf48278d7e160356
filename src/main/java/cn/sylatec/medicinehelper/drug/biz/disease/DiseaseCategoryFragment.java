/*
 * Shows the top-level list of disease categories and routes the user onward from it. onCreateView
 * inflates the layout and wires a read-only search box that opens SearchDiseaseActivity with a
 * shared-element transition. loadData, invoked through BaseFragment2, builds the list adapter and
 * asks DataRepository for categories with a null argument. Tapping a row pushes a
 * DiseaseListFragment for that category into the fl_container view. Each row's icon comes from
 * matching the category's Chinese name against fixed prefixes.
 */
package cn.sylatec.medicinehelper.drug.biz.disease;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.fragment.BaseFragment2;
import cn.sylatec.medicinehelper.common.model.DiseaseCategory;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.DensityUtil;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.drug.DrugResources;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

/**
 * 疾病分类页面
 */
public class DiseaseCategoryFragment extends BaseFragment2 {

  /**
   * Assigned in initViews; loadCategories dereferences it, so initViews must have run before
   * loadData reaches it.
   */
  private android.support.v7.widget.RecyclerView categoryRecyclerView;
  /**
   * Rebuilt on every loadCategories call; the repository callback writes into whichever adapter
   * this field holds when the result arrives.
   */
  private BaseQuickAdapter<DiseaseCategory, BaseViewHolder> categoryAdapter;

  /**
   * The bundle is empty; it only gives the fragment a non-null getArguments().
   */
  public static DiseaseCategoryFragment newInstance() {
    DiseaseCategoryFragment fragment = new DiseaseCategoryFragment();
    Bundle bundle = new Bundle();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(DrugResources.Layout.fragment_dis_category, container, false);
    // pageName is the inherited analytics label; openCategory reads it when logging category taps.
    pageName = "indication_category";
    initViews(v);
    return v;
  }

  @Override protected void loadData() {
    super.loadData();
    loadCategories();
  }

  private void initViews(View v) {
    categoryRecyclerView =
        (android.support.v7.widget.RecyclerView) v.findViewById(DrugResources.Id.rv_drug_category);
    final DrugsSearchView searchView = (DrugsSearchView) v.findViewById(DrugResources.Id.search);
    searchView.setHint("搜疾病");
    // The box is not typed into here; a tap logs the event and passes the box to
    // SearchDiseaseActivity.start as the shared element named "search".
    searchView.setEditTextEnable(false);
    searchView.setOnClickSearchListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        AnalyticsUtils.trackEvent(mContext, "indication_category", "click_adaption_search");
        SearchDiseaseActivity.start(getActivity(), searchView);
      }
    });
  }

  private void loadCategories() {
    categoryAdapter =
        new BaseQuickAdapter<DiseaseCategory, BaseViewHolder>(DrugResources.Layout.layout_one_line_text_with_icon) {

          @Override protected void convert(BaseViewHolder helper, DiseaseCategory item) {
            TextView tv = (TextView) helper.getView(DrugResources.Id.tv_title);
            // Sets only a left drawable; when getCategoryIcon returns 0 no icon is drawn, so
            // unmatched names still show as plain text.
            tv.setCompoundDrawablesWithIntrinsicBounds(getCategoryIcon(item.disease_name_cn), 0, 0,
                0);
            tv.setText(item.disease_name_cn);
            // A 12dp gap between icon and text, converted to pixels for the current screen
            // density.
            tv.setCompoundDrawablePadding(DensityUtil.dp2px(mContext, 12.0F));
            helper.setTextColor(DrugResources.Id.tv_title,
                getResources().getColor(DrugResources.ResColor.color_333333));
          }
        };
    categoryAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
      @Override public void onItemClick(BaseQuickAdapter ad, View view, int position) {
        DiseaseCategory category = (DiseaseCategory) ad.getItem(position);
        // A null item is ignored rather than opened.
        if (category == null) return;
        openCategory(category);
      }
    });
    categoryRecyclerView.setLayoutManager(
        new android.support.v7.widget.LinearLayoutManager(mContext));
    categoryRecyclerView.setAdapter(categoryAdapter);

    // Passes null, where DiseaseListFragment passes its category id as a string to the same
    // repository method.
    addDisposable(DataRepository.getInstance()
        .loadDiseaseCategories(null, new ResultCallback<ArrayList<DiseaseCategory>>() {

          @Override public void onSuccess(ArrayList<DiseaseCategory> diseaseCategories) {
            // A null or empty result leaves the adapter's current rows untouched rather than
            // blanking the list.
            if (diseaseCategories != null && !diseaseCategories.isEmpty()) {
              categoryAdapter.setNewData(diseaseCategories);
            }
          }

          @Override public void onError(Throwable e) {
            ToastUtil.showToast(mContext, "数据库异常, 请稍后重试！");
          }
        }));
  }

  private void openCategory(DiseaseCategory category) {
    AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_disease_category",
        String.valueOf(category.id),category.disease_name_cn);
    // getFragmentManager() is null once the fragment is detached, so a late tap does nothing
    // instead of crashing.
    if (getFragmentManager() != null) {
      // The new DiseaseListFragment is tagged with its class name and receives the category id and
      // name, from which it loads its rows and sets its title.
      FragmentUtils.addFragmentWithAnimation(getFragmentManager(),
          DrugResources.Id.fl_container,
          DiseaseListFragment.newInstance(category.id, category.disease_name_cn),
          DiseaseListFragment.class.getName(), true, true);
    }
  }

  @Override public void onResume() {
    super.onResume();
    // A page view is logged each time this fragment resumes.
    AnalyticsUtils.trackPageView(mContext, "list_category-indication", "", "", "");
  }

  /**
   * Picks an icon by the first matching name prefix, checked top to bottom; for example a name
   * starting with "心血管" gets disease_heart, and a name matching none of the prefixes returns 0.
   */
  private int getCategoryIcon(String text) {
    int iconId = 0;
    if (text.startsWith("心血管")) {
      iconId = DrugResources.Drawable2.disease_heart;
    } else if (text.startsWith("消化系统")) {
      iconId = DrugResources.Drawable2.disease_stomach;
    } else if (text.startsWith("妇产科")) {
      iconId = DrugResources.Drawable2.disease_pregnant;
    } else if (text.startsWith("呼吸系统")) {
      iconId = DrugResources.Drawable2.disease_breath;
    } else if (text.startsWith("内分泌")) {
      iconId = DrugResources.Drawable2.disease_incretion;
    } else if (text.startsWith("感染")) {
      iconId = DrugResources.Drawable2.disease_infection;
    } else if (text.startsWith("泌尿生殖")) {
      iconId = DrugResources.Drawable2.disease_urinary;
    } else if (text.startsWith("血液")) {
      iconId = DrugResources.Drawable2.disease_blood;
    } else if (text.startsWith("风湿免疫")) {
      iconId = DrugResources.Drawable2.disease_vertebration;
    } else if (text.startsWith("精神心理")) {
      iconId = DrugResources.Drawable2.disease_mental;
    } else if (text.startsWith("肿瘤")) {
      iconId = DrugResources.Drawable2.disease_tumour;
    } else if (text.startsWith("代谢")) {
      iconId = DrugResources.Drawable2.disease_metabolize;
    } else if (text.startsWith("口腔")) {
      iconId = DrugResources.Drawable2.disease_mouth;
    } else if (text.startsWith("眼")) {
      iconId = DrugResources.Drawable2.disease_eye;
    } else if (text.startsWith("骨科")) {
      iconId = DrugResources.Drawable2.disease_bone;
    } else if (text.startsWith("耳鼻咽喉")) {
      iconId = DrugResources.Drawable2.disease_nose;
    } else if (text.startsWith("皮肤")) {
      iconId = DrugResources.Drawable2.disease_skin;
    } else if (text.startsWith("性病")) {
      iconId = DrugResources.Drawable2.disease_sexy;
    } else if (text.startsWith("男科")) {
      iconId = DrugResources.Drawable2.disease_man;
    } else if (text.startsWith("儿科")) {
      iconId = DrugResources.Drawable2.disease_child;
    }
    return iconId;
  }
}
