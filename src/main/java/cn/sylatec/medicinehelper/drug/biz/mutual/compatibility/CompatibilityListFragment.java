/*
 * Shows drug compatibility entries from the fragment arguments as a list grouped under pinyin
 * initials, with a side letter bar for jumping to a group. onCreate keeps a filtered copy of the
 * entries. onViewCreated sorts that same list by initial, builds the bar's letters from it and
 * hands it to the adapter, so list positions, letter lookups and click handling all index one
 * shared list. The isSingle flag decides which pinyin and name fields every helper reads. A letter
 * touch finds the group's first position and scrolls it to the top; when the target starts below
 * the screen, the scroll listener finishes the job.
 */
package cn.sylatec.medicinehelper.drug.biz.mutual.compatibility;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.model.DrugCompatibilityBean;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.CustomLinearLayoutManager;
import cn.sylatec.medicinehelper.common.widgets.PySlideBar;
import cn.sylatec.medicinehelper.drug.DrugResources;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class CompatibilityListFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private PySlideBar slideBar;
    private TextView selectedPyView;
    private CustomLinearLayoutManager layoutManager;

    /**
     * Owned by this fragment and passed by reference to the adapter, so sorting it in place also
     * reorders what the adapter shows.
     */
    private ArrayList<DrugCompatibilityBean> compatibilityList = new ArrayList<>();
    private boolean isSingle;
    /**
     * Written by the letter-bar listener and read later by the scroll listener when a two-step
     * scroll is in progress.
     */
    private int targetPosition;
    /**
     * Set only when the target lay below the visible range; the next onScrolled call clears it and
     * does the final alignment.
     */
    private boolean scrollPending;
    private int                 type;
    private String              srcDrug;


    /**
     * The four argument keys written here must match the ones read back in onCreate.
     */
    public static CompatibilityListFragment newInstance(ArrayList<DrugCompatibilityBean> list, boolean isSingle, int type, String srcDrug) {

        Bundle args = new Bundle();
        args.putParcelableArrayList("key_compatibility_data", list);
        args.putBoolean("key_is_single", isSingle);
        args.putInt("intent_key_type",type);
        args.putString("intent_key_src_drug",srcDrug);

        CompatibilityListFragment fragment = new CompatibilityListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the list stays empty and the flags keep their defaults (false, 0,
        // null).
        if (getArguments() != null) {
            isSingle = getArguments().getBoolean("key_is_single");
            ArrayList<DrugCompatibilityBean> list = getArguments().getParcelableArrayList("key_compatibility_data");
            type = getArguments().getInt("intent_key_type");
            srcDrug = getArguments().getString("intent_key_src_drug");
            //等级为 5 的条目不显示
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).s != 5) {
                    compatibilityList.add(list.get(i));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(DrugResources.Layout.fragment_drug_compatibility_list, container, false);
        recyclerView = (RecyclerView) (view.findViewById(DrugResources.Id.rv_result));
        slideBar = (PySlideBar) (view.findViewById(DrugResources.Id.py_slide_bar));
        selectedPyView = (TextView) (view.findViewById(DrugResources.Id.tv_selected_py));
        return view;
    }

    /**
     * Orders entries by the single initial letter only, so entries that share an initial keep no
     * particular order among themselves. Any exception from the sort is caught and ignored, and
     * setup goes on.
     */
    private void sortByPinyin() {
        try {
            Collections.sort(compatibilityList, new Comparator<DrugCompatibilityBean>() {
                @Override
                public int compare(DrugCompatibilityBean o1, DrugCompatibilityBean o2) {

                    return getPinyinInitial(o1).compareTo(getPinyinInitial(o2));
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Must run before the adapter is built, because the sort reorders the list the adapter shares.
     * The HashSet removes repeated initials, and the string sort then puts "#" ahead of A–Z, since
     * '#' has a lower character code. For example, initials A, Q, A and # give the bar #, A, Q.
     */
    private void setupLetterIndex() {
        sortByPinyin();
        //获取字母表
        HashSet<String> list = new HashSet<>();
        for (DrugCompatibilityBean orb : compatibilityList) {
            list.add(getPinyinInitial(orb));
        }
        ArrayList<String> letter = new ArrayList<>(list);
        Collections.sort(letter);
        String[] letterList = new String[letter.size()];
        letter.toArray(letterList);
        // Assumes onCreateView has already assigned slideBar, which holds when this is called from
        // onViewCreated.
        slideBar.setLetters(letterList);
        slideBar.setVisibility(View.VISIBLE);


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupLetterIndex();
        layoutManager = new CustomLinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        CompatibilityAdapter adapter = new CompatibilityAdapter(DrugResources.Layout.item_drug_compatibility, compatibilityList);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                // The same position indexes compatibilityList and the adapter's data, because both
                // refer to the one sorted list.
                AnalyticsUtils.trackEventWithIds(context,pageName,"click_compatibility_detail","",""+
                        compatibilityList.get(position).id);
                startActivity(CompatibilityDetailActivity.createIntent(context, type, compatibilityList.get(position), srcDrug));
            }
        });
        recyclerView.setAdapter(adapter);

        slideBar.setOnTouchingLetterChangedListener(new PySlideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onLetterChanged(String next) {
                // Returns -1 when no entry has that initial, and the check below then ignores the
                // touch.
                targetPosition = getLetterPosition(next);
                if (targetPosition >= 0 && targetPosition <= compatibilityList.size())
                {

                    selectedPyView.setText(next);
                    selectedPyView.setVisibility(View.VISIBLE);
                    scrollToLetterPosition(targetPosition);
                }

            }

            @Override
            public void onTouchEnd() {
                selectedPyView.setVisibility(View.GONE);
            }
        });
        // Second step of a jump to an item that started below the screen: once scrollToPosition
        // has brought it into view, its child index is its adapter position minus the first
        // visible position. Scrolling by that child's top moves it to the top edge. For example,
        // first visible 20 and target 23 give child 3.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (scrollPending) {
                    scrollPending = false;
                    int n = targetPosition - layoutManager.findFirstVisibleItemPosition();
                    if (n >= 0 && n < CompatibilityListFragment.this.recyclerView.getChildCount()) {
                        int top = CompatibilityListFragment.this.recyclerView.getChildAt(n).getTop();
                        CompatibilityListFragment.this.recyclerView.scrollBy(0, top);
                    }
                }
            }
        });
    }

    /**
     * 获取指定字母在列表中的索引值
     */
    public int getLetterPosition(String alpha) {
        // Linear scan of the sorted list, so the first match is the first entry of that letter's
        // group.
        if (compatibilityList != null && !compatibilityList.isEmpty()) {
            for (int i = 0; i < compatibilityList.size(); i++) {
                String sortStr = getPinyinInitial(compatibilityList.get(i));
                if (sortStr.equals(alpha)) {
                    return i;
                }
            }
        }

        return -1;//未找到对应字母
    }

    /**
     * Handles three cases. A target at or above the first visible row: scrollToPosition already
     * leaves it at the top. A visible target: scroll by its child's top offset. A target below the
     * screen: scrollToPosition alone would stop with it at the bottom edge, so scrollPending asks
     * onScrolled to align it afterwards.
     */
    private void scrollToLetterPosition(int n) {
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int lastPosition = layoutManager.findLastVisibleItemPosition();
        if (n <= firstPosition) {
            recyclerView.scrollToPosition(n);
        } else if (n <= lastPosition) {
            // Child views are indexed from the first visible item. With first visible 10 and
            // target 14, the child at index 4 is the target.
            int top = recyclerView.getChildAt(n - firstPosition).getTop();
            recyclerView.scrollBy(0, top);
        } else {
            recyclerView.scrollToPosition(n);
            scrollPending = true;
        }
    }

    /**
     * Reads mData, the list passed in, so the neighbour comparisons below see the same sorted
     * order as the fragment.
     */
    class CompatibilityAdapter extends BaseQuickAdapter<DrugCompatibilityBean, BaseViewHolder> {

        private CompatibilityAdapter(int layoutResId, List<DrugCompatibilityBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, DrugCompatibilityBean item) {
            int position = helper.getLayoutPosition();

            helper.setText(DrugResources.Id.tv_title, getDisplayName(item));

            // The letter header is shown only on the first item of each initial group: position 0,
            // or an item whose initial differs from the previous one.
            if (position != 0 && getPinyinInitial(mData.get(position)).equals(getPinyinInitial(mData.get(position - 1)))) {
                helper.setGone(DrugResources.Id.tv_letter, false);
            } else  {
                helper.setGone(DrugResources.Id.tv_letter, true);
                String letter = getPinyinInitial(mData.get(position));
                helper.setText(DrugResources.Id.tv_letter, letter);
            }
            //相容性等级设置
            helper.setImageResource(DrugResources.Id.iv_level,getLevelIcon(mData.get(position).s));
            // The divider is hidden only on the last item of a group that has another group after
            // it. It stays visible inside a group and on the very last item.
            if (position != mData.size() - 1 && getPinyinInitial(mData.get(position)).equals(getPinyinInitial(mData.get(position + 1)))) {
                helper.setGone(DrugResources.Id.dividing, true);
            } else if (position == mData.size() - 1) {
                helper.setGone(DrugResources.Id.dividing, true);
            } else {
                helper.setGone(DrugResources.Id.dividing, false);
            }

        }
    }
    /**
     * Maps compatibility levels 1–4 to icons. Any other value gets the same icon as level 4.
     */
    private int getLevelIcon(int level) {
        switch (level) {
            case 1:
                return DrugResources.Drawable2.compatible;
            case 2:
                return DrugResources.Drawable2.incompatible;
            case 3:
                return DrugResources.Drawable2.caution;
            case 4:
                return DrugResources.Drawable2.uncertain;
            default:
                return DrugResources.Drawable2.uncertain;
        }
    }

    /**
     * 获取条目拼音首字母（大写），无拼音时返回 #
     */
    private String getPinyinInitial(DrugCompatibilityBean cb) {
        // isSingle picks pinyin over pinyin1. For example, a pinyin of "qingmeisu" gives "Q", and
        // an empty or null one gives "#".
        if (isSingle) {
            if (!TextUtils.isEmpty(cb.pinyin)) {
                return String.valueOf(cb.pinyin.charAt(0)).toUpperCase();
            } else {
                return "#";
            }
        } else {
            if (!TextUtils.isEmpty(cb.pinyin1)) {
                return String.valueOf(cb.pinyin1.charAt(0)).toUpperCase();
            } else {
                return "#";
            }
        }
    }

    /**
     * Single mode shows n when type is 17 and innName otherwise. Pair mode joins both names as
     * "innName1&innName2".
     */
    private String getDisplayName(DrugCompatibilityBean cb) {
        if (isSingle) {
            return (type == 17)?cb.n : cb.innName;
        } else {
            return cb.innName1 + "&" + cb.innName2;
        }
    }
}
