/*
 * Fetches and shows the exam items of one category, grouped under letter headers with a side
 * letter index, and gates item details behind pro membership. newInstance stores the category id
 * and title, and onCreateView reads them, builds the toolbar and sortView and attaches the
 * adapter. onViewCreated wraps sortView in a StatusController whose retry shows loading and
 * reloads. The first load runs in onViewCreatedDelayed, and a successful result is sorted by first
 * letter, replaces the adapter data and supplies the index letters. A tap opens the detail page
 * for pro users and the pay page for others.
 */
package cn.sylatec.medicinehelper.drug.biz.exam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.MedicalExamListItem;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.service.ProPayService;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DUIPySortView;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 检验项目列表
 */
public class MedicalExamListFragment extends BaseFragment {

  private BaseQuickAdapter<MedicalExamListItem, BaseViewHolder> adapter;
  private long id;
  private String title;
  private ArrayList<MedicalExamListItem> items;
  private boolean isProUser;
  private DUIPySortView sortView;
  private StatusController loadingController;

  public static MedicalExamListFragment newInstance(final String title, final long id) {
    Bundle args = new Bundle();
    args.putLong("id", id);
    args.putString("title", title);

    MedicalExamListFragment listFragment = new MedicalExamListFragment();
    listFragment.setArguments(args);
    return listFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_medical_exam_specific_list, container, false /* attachToRoot */);

    if (getArguments() != null) {
      id = getArguments().getLong("id");
      title = getArguments().getString("title");
    }

    initToolbar(view);
    initViews(view);
    // Read once here, before the adapter binds any row, because each row uses it to show or hide
    // its lock icon.
    isProUser = CommonApplication.MemberUtil.isProMember();
    setupAdapter();
    initSwipeContent(view.findViewById(R.id.homeSwipeContentLayout), false);
    return wrapRootView(view);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    loadingController = StatusController.wrap(sortView, true, new StatusProvider() {
      @Override public void onNetworkRefresh(View refreshTriggerView) {
        super.onNetworkRefresh(refreshTriggerView);

        loadingController.showLoading();

        loadData();
      }

      @Override public boolean isRefreshable() {
        return true;
      }
    });
  }

  @Override
  protected void onViewCreatedDelayed() {
    super.onViewCreatedDelayed();
    loadData();
  }

  private void setupAdapter() {
    // items is still null at this point, so rows appear only once loadData passes fetched data to
    // setNewData.
    adapter = new BaseQuickAdapter<MedicalExamListItem, BaseViewHolder>(R.layout.item_medical_exam, items) {
      @Override protected void convert(BaseViewHolder helper, MedicalExamListItem item) {
        if (getActivity() == null) {
          return;
        }

        final int position = helper.getLayoutPosition();
        helper.setText(R.id.tv_title, item.title);
        helper.setVisible(R.id.iv_lock, !isProUser);

        // The letter header shows only on the first row of each letter group, which holds only if
        // mData is sorted. For tags A, A, B, row 0 shows "A", row 1 hides its header and row 2
        // shows "B".
        if (position != 0 && (getSortChar(mData.get(position)) == getSortChar(mData.get(position - 1)))) {//这种判断仅适用于已有序列表
          helper.setGone(R.id.tv_letter, false);
        } else {
          helper.setGone(R.id.tv_letter, true);
          helper.setText(R.id.tv_letter, String.valueOf(getSortChar(mData.get(position))));
        }

        // With setGone(id, true) meaning visible, the divider shows on the last row and inside a
        // group, and is hidden on the row just before a letter change. For A, A, B: row 0 shows
        // it, row 1 hides it, row 2 shows it.
        if (position == mData.size() - 1 || getSortChar(mData.get(position)) == getSortChar(mData.get(position + 1))) {
          helper.setGone(R.id.dividing, true);
        } else {
          helper.setGone(R.id.dividing, false);
        }
      }
    };
    adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
      @Override public void onItemClick(BaseQuickAdapter quickAdapter, View view, int position) {
        // items is the list last given to setNewData, so it matches the adapter positions.
        MedicalExamListItem item = items.get(position);
        AnalyticsUtils.trackEventWithIds(context, "medical_examination", "click_category",
            String.valueOf(item.itemId), item.title);

        // Non-pro taps log a "click_goto_pro" event with entrance "5" and open the pay page with
        // that same entrance.
        if (isProUser) {
          MedicalExamDetailActivity.start(getActivity(), item.itemId, item.title);
        } else {
          HashMap<String, Object> extras = new HashMap<>();
          extras.put("entrance", "5");
          AnalyticsUtils.trackEventWithIdsAndExtra(context, pageName, "click_goto_pro", "", "", extras);
          Navigator.openProPay(getActivity(), "5", new ProPayService.ProPayCallback() {
            @Override public void onResult(boolean isPro) {
              // The result is stored even when false. Only a pro result rebinds every row, which
              // hides the lock icons.
              isProUser = isPro;
              if (isProUser) {
                MedicalExamListFragment.this.adapter.notifyDataSetChanged();
              }
            }
          });
        }
      }
    });
    sortView.setAdapter(adapter);
    sortView.setDUIPySortViewListener(new DUIPySortView.SortListener() {
      @Override public boolean matches(String letters, Object object) {
        // The index letter matches an item when the uppercased first character of its charTag
        // equals the letter's first character.
        return ((MedicalExamListItem) object).charTag.toUpperCase().charAt(0) == letters.charAt(0);
      }
    });
  }

  private char getSortChar(final MedicalExamListItem item) {
    // Needs a non-empty charTag, otherwise charAt(0) throws.
    return item.charTag.toUpperCase().charAt(0);
  }

  private void loadData() {
    ProDrugApi proDrugApi = ProDrugApi.getInstance();
    disposable(proDrugApi.fetchExamList(String.valueOf(id), new ResultCallback<CommonResults<MedicalExamListItem>>() {
      @Override public void onError(Throwable e) {
        // Failures are passed to the status controller. A result that fails resultsValid is
        // ignored, and the view is left as it was.
        StatusController.handleError(loadingController, e);
      }

      @Override public void onSuccess(CommonResults<MedicalExamListItem> results) {
        if (results.resultsValid()) {
          // Sorts in place before the list is stored, so the adapter and items share the same
          // sorted order.
          sortItems(results.results.items);
          items = results.results.items;
          adapter.setNewData(items);

          // The set collapses repeated letters. For tags "Abc", "Axy" and "Bq" it holds {A, B},
          // which is then sorted into ["A", "B"] for the side index.
          HashSet<String> lettersSet = new HashSet<>();
          for (MedicalExamListItem item : items) {
            lettersSet.add(String.valueOf(item.charTag.charAt(0)));
          }
          ArrayList<String> sortLetters = new ArrayList<>();
          sortLetters.addAll(lettersSet);
          Collections.sort(sortLetters);
          String[] array = new String[sortLetters.size()];
          sortLetters.toArray(array);
          sortView.setLetters(array);
          loadingController.showContent();
        }
      }
    }));
  }

  /**
   * Compares only the first character of charTag. Collections.sort is stable, so items with the
   * same letter keep the order the server sent.
   */
  private void sortItems(ArrayList<MedicalExamListItem> items) {
    Collections.sort(items, new Comparator<MedicalExamListItem>() {
      @Override public int compare(final MedicalExamListItem lhs, final MedicalExamListItem rhs) {
        //按照A,B,C,D排序
        return String.valueOf(lhs.charTag.charAt(0)).compareTo(String.valueOf(rhs.charTag.charAt(0)));
      }
    });
  }

  private void initToolbar(View view) {
    DrugsToolbarView toolbarView = (DrugsToolbarView) view.findViewById(R.id.DrugsToolbarView);
    toolbarView.setTitle(title);
    setDrugsToolbarView(toolbarView);
  }

  private void initViews(View view) {
    // sortView must be assigned before setupAdapter and onViewCreated use it.
    sortView = (DUIPySortView) view.findViewById(R.id.pySortView);
  }
}
