/*
 * Shows a disease treatment result list: an optional disease header, a section title, rows in a
 * MixedSearchAdapter, and paged loading. createWithResults stores the disease, the rows, a
 * load-more flag and a source type. onViewCreated reads them and calls showResults, which either
 * builds the adapter or appends to the existing one. Further pages are requested from the
 * SearchPresenter taken from the listener, and appendResults adds them. updateLoadMoreState then
 * ends or completes the load-more footer according to the batch size.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.model.DiseaseBean;
import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.common.util.DensityUtil;
import cn.sylatec.medicinehelper.drug.DrugResources;
import cn.sylatec.medicinehelper.drug.biz.disease.DiseaseDetailActivity;
import cn.sylatec.medicinehelper.drug.biz.drug.DrugDetailActivity;
import cn.sylatec.medicinehelper.drug.biz.searchv2.SearchPresenter;
import cn.sylatec.medicinehelper.drug.biz.searchv2.adapter.MixedSearchAdapter;

import java.util.ArrayList;

/**
 * 主页搜索 - 疾病诊疗视图
 */

public class DiseaseResultFragment extends BaseSearchFragment<SearchItemEntity> {

  /**
   * Page counter for category loads. Each load-more request asks for pageIndex + 1 and then
   * increments, so starting from 1 the requests go 2, 3, 4.
   */
  private int pageIndex = 1;
  /**
   * Source of the results, read from the arguments with a default of 1. A value of 1 loads more
   * drugs, 2 loads category pages, and any other value requests nothing.
   */
  private int fromType;
  private MixedSearchAdapter adapter;

  private SearchPresenter presenter;

  public static DiseaseResultFragment createWithResults(DiseaseBean disease,
      ArrayList<SearchItemEntity> data, int type, boolean canLoadMore) {
    Bundle bundle = new Bundle();
    bundle.putParcelable("dis_", disease);
    bundle.putParcelableArrayList("DATA_", data);
    bundle.putBoolean("more", canLoadMore);
    bundle.putInt("from", type);

    DiseaseResultFragment instance = new DiseaseResultFragment();
    instance.setArguments(bundle);

    return instance;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (getArguments() != null && data != null) {
      DiseaseBean bean = getArguments().getParcelable("dis_");
      boolean canLoadMore = getArguments().getBoolean("more", false);
      fromType = getArguments().getInt("from", 1);
      showResults(bean, data, canLoadMore);
    }
  }

  private void showResults(final DiseaseBean bean, final ArrayList<SearchItemEntity> items,
      boolean canLoadMore) {
    if (listener == null) {
      return;
    }
    presenter = listener.getPresenter();

    // Appending takes this branch only when an adapter already exists. On a newly created fragment
    // adapter is null, so even with canLoadMore true the full list is built.
    if (canLoadMore && adapter != null) {
      adapter.getData().addAll(items);
      updateLoadMoreState(items);
      return;
    }

    int layoutId = DrugResources.Layout.item_main_search_2;
    // The first row's type picks the row layout for the whole list: type 1 uses item_main_search_2
    // and any other type uses item_main_search_1. An empty list keeps item_main_search_2.
    if (!items.isEmpty()) {
      layoutId = (items.get(0).type == 1) ? DrugResources.Layout.item_main_search_2
          : DrugResources.Layout.item_main_search_1;
    }

    listener.setPageName("home_search_disease_drug");
    adapter = new MixedSearchAdapter(layoutId, items, presenter);

    // 疾病相关信息
    if (bean != null && bean.id != 0 && !TextUtils.isEmpty(bean.disease_name_cn)) {
      View header = LayoutInflater.from(context)
          .inflate(DrugResources.Layout.item_main_search_disease_header, null, true);
      TextView infoLink = (TextView) header.findViewById(DrugResources.Id.tv_dis_info);
      TextView guideLink = (TextView) header.findViewById(DrugResources.Id.tv_dis_guide);

      infoLink.setText(String.format("%s疾病简介", bean.disease_name_cn));
      guideLink.setText(String.format("%s相关临床指南", bean.disease_name_cn));

      header.findViewById(DrugResources.Id.tv_dis_info).setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              if (listener == null) {
                return;
              }

              String id = String.valueOf(bean.id);
              String name = bean.disease_name_cn;
              Intent intent = DiseaseDetailActivity.buildIntent(context, id, name);
              listener.openIntent(intent);
            }
          });

      // 疾病相关指南
      header.findViewById(DrugResources.Id.tv_dis_guide).setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Navigator.openGuideList(301, bean.id);
            }
          });

      adapter.addHeaderView(header);
    }

    if (!items.isEmpty()) {
      TextView textView = new TextView(context);
      textView.setTextSize(14);
      textView.setTextColor(getResources().getColor(DrugResources.ResColor.color_999999));
      textView.setBackgroundResource(DrugResources.ResColor.white);
      textView.setPadding(DensityUtil.dip2px(context, 16), DensityUtil.dip2px(context, 7), 0,
          DensityUtil.dip2px(context, 7));
      // Headers stack in the order they are added: the disease header, then this title, then, for
      // type 1 only, a 1dp divider indented 16dp on the left.
      String title = (items.get(0).type == 1) ? "药品" : "治疗成分";
      textView.setText(title);
      adapter.addHeaderView(textView);

      if (items.get(0).type == 1) {
        View divider = LayoutInflater.from(context)
            .inflate(DrugResources.Layout.divider_ebebeb_0_5, null);

        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 1));
        params.setMargins(DensityUtil.dip2px(context, 16), 0, 0, 0);
        divider.setLayoutParams(params);
        adapter.addHeaderView(divider);
      }

      adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
          if (listener == null) {
            return;
          }

          // Type 0 rows ask the presenter for suggestions for the row's name and innId. Type 1
          // rows open drug detail only when the drug exists locally and otherwise show the
          // download dialog. Other types do nothing.
          SearchItemEntity item = items.get(position);
          if (item.type == 0) {
            listener.setSearchText(item.displayName.toString());
            presenter.searchSuggestions(item.displayName.toString(), item.innId);
          } else if (item.type == 1) {
            if (!item.localExist()) {
              listener.showDownloadDialog();
              return;
            }

            if (!TextUtils.isEmpty(item.drugId)) {
              listener.openIntent(
                  DrugDetailActivity.createIntent(context, Long.valueOf(item.drugId),
                      item.displayName.toString(), item.detailState));
            }
          }
        }
      });
    }

    // 分类是否需要加载更多
    if (items.size() >= 20) {
      // Load more is wired only when the first batch has at least 20 rows. With 19 or fewer, the
      // list never asks for another page.
      adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
          if (listener == null) {
            return;
          }

          if (fromType == 1) {
            presenter.loadMoreDrugs();
          } else if (fromType == 2) {
            presenter.loadCategoryPage("", 0L, pageIndex + 1);
          }

          // pageIndex rises on every request, including with fromType 1, where it is not sent.
          pageIndex++;
        }
      }, list);
      adapter.disableLoadMoreIfNotFullPage(list);
    }

    list.setAdapter(adapter);
    listener.showResults();
    updateLoadMoreState(items);
  }

  /**
   * Adds a later page fetched by the presenter. With no adapter yet, the rows are not added and
   * only the state update runs, which then returns at once.
   */
  public void appendResults(ArrayList<SearchItemEntity> items) {
    if (adapter != null) {
      adapter.addData(items);
    }
    updateLoadMoreState(items);
  }

  private void updateLoadMoreState(ArrayList<SearchItemEntity> items) {
    if (adapter == null) {
      return;
    }

    // A batch below 20 is taken as the last page: for example, 7 rows end load more after a 500 ms
    // delay posted on the list. A batch of 20 or more only marks the current load as finished, so
    // another page can be requested.
    if (items.size() < 20) {
      list.postDelayed(new Runnable() {
        @Override
        public void run() {
          adapter.loadMoreEnd();
        }
      }, 500);
    } else {
      adapter.loadMoreComplete();
    }
  }
}
