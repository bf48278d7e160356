/*
 * Provides the shared list screen for the home search result fragments. A factory packs a
 * parcelable list into the arguments under "DATA_", onCreate reads it back into data, and
 * onCreateView inflates a RecyclerView with a vertical LinearLayoutManager into list. Subclasses
 * render in onViewCreated, once both fields exist. Each of them needs listener set through
 * setListener before that point, because their render methods return early without it.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.drug.DrugResources;

import java.util.ArrayList;

/**
 * 主页搜索 fragment 基类
 */

public class BaseSearchFragment<DATA extends Parcelable> extends BaseFragment {

  protected ArrayList<DATA> data;
  protected RecyclerView list;
  protected SearchListView listener;

  /**
   * Builds the fragment through the class's no-argument constructor. If newInstance throws
   * InstantiationException or IllegalAccessException, the exception is caught and null is
   * returned, so callers get either a fragment with its arguments set or null.
   */
  public static <T extends Parcelable, F extends BaseSearchFragment> F createWithData(ArrayList<T> data, Class<F> clazz) {
    Bundle bundle = new Bundle();
    bundle.putParcelableArrayList("DATA_", data);
    F instance = null;
    try {
      instance = clazz.newInstance();
      instance.setArguments(bundle);
    } catch (java.lang.InstantiationException | IllegalAccessException e) {
    }
    return instance;
  }

  public void setListener(SearchListView listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      // Any factory that writes its rows under "DATA_" fills data here. With no arguments, data
      // stays null and the subclasses render nothing.
      data = getArguments().getParcelableArrayList("DATA_");
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View root = inflater.inflate(DrugResources.Layout.layout_recyclerview, container, false);
    list = (RecyclerView) root.findViewById(DrugResources.Id.recyclerView);
    list.setLayoutManager(new LinearLayoutManager(context));
    // Every scroll state change, including the return to idle, calls hideKeyboard on the listener if
    // one is set.
    list.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        if (listener != null) {
          listener.hideKeyboard();
        }
      }
    });
    return root;
  }
}
