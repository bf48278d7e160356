/*
 * Shows one group of drug-interaction results as a list sorted and grouped by the first pinyin
 * letter of each drug name, with a letter index supplied by DUIPySortView. newInstance packs the
 * list and the isSingle flag into the arguments; onCreateView reads them back, and onViewCreated
 * filters and sorts the list, gives the letters to the sort view and attaches the adapter.
 * isSingle decides throughout which name fields are shown and used for letters. The adapter shows
 * a letter header on the first row of each letter group, and a tap opens the detail screen for
 * that action.
 */
package cn.sylatec.medicinehelper.drug.biz.mutual.interaction;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.model.DrugAction;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DUIPySortView;
import cn.sylatec.medicinehelper.drug.DrugResources.id;
import cn.sylatec.medicinehelper.drug.DrugResources.layout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Use the {@link InteractionResultFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InteractionResultFragment extends BaseFragment {
    /**
     * Replaced first by the arguments' list and then by the filtered, sorted copy from
     * prepareActionList; the adapter and the click listener index this final list, so their
     * positions agree.
     */
    private ArrayList<DrugAction> drugActions = new ArrayList<>();
    private DUIPySortView sortView;

    private boolean isSingle;

    /**
     * Writes under the keys "list" and "isSingle", the same keys onCreateView reads back, so the
     * data is kept when the fragment is recreated.
     */
    public static InteractionResultFragment newInstance(ArrayList<DrugAction> arrayList, boolean isSingle) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("list", arrayList);
        bundle.putBoolean("isSingle", isSingle);
        InteractionResultFragment fragment = new InteractionResultFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(layout.fragment_interaction_list, container, false);

        // Looked up here because onViewCreated, which runs after this returns, gives sortView its
        // letters and adapter.
        sortView = (DUIPySortView) rootView.findViewById(id.pySortView);
        // With no arguments the list stays empty and isSingle stays false, so the fragment shows
        // an empty list in pair mode.
        if (getArguments() != null) {
            drugActions = getArguments().getParcelableArrayList("list");
            isSingle = getArguments().getBoolean("isSingle");
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before the adapter is built so the adapter gets the filtered, sorted list
        // rather than the raw one.
        prepareActionList();
        InteractionDrugAdapter adapter = new InteractionDrugAdapter(layout.list_interaction_drugs_item, drugActions);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                AnalyticsUtils.trackEventWithIds(context, pageName, "click_interaction_list", drugActions.get(position).drugActionId, "");
                startActivity(InteractionResultDetailActivity.createIntent(context, drugActions.get(position)));
            }
        });
        sortView.setAdapter(adapter);
        sortView.setDUIPySortViewListener(new DUIPySortView.SortListener() {
            @Override
            public boolean matches(String str, Object data) {
                // Uses the same uppercase first character that the sorting uses, so a letter
                // picked in the index matches exactly the rows grouped under it.
                return getPinyinLetter((DrugAction) data).equals(str);
            }
        });

    }

    /**
     * In pair mode the display name always contains " & " and is never empty, so this filter only
     * drops single-mode entries whose innName2 is empty.
     */
    private void prepareActionList() {
        ArrayList<DrugAction> namedActions = new ArrayList<>();
        for (DrugAction action : drugActions) {
            if (!TextUtils.isEmpty(getDisplayName(action))) {
                namedActions.add(action);
            }
        }
        drugActions = namedActions;
        sortByPinyin(drugActions);

        Set<String> pinyinLetter = new HashSet<>();
        for (DrugAction action : drugActions) {
            pinyinLetter.add(getPinyinLetter(action));
        }
        List<String> pinyinLetterList = new ArrayList<>(pinyinLetter);
        // The HashSet removes repeated letters, and sorting with the same String order as the list
        // makes the index bar follow the row order.
        Collections.sort(pinyinLetterList);
        String[] pinyinLetterArray = new String[pinyinLetterList.size()];
        pinyinLetterList.toArray(pinyinLetterArray);
        sortView.setLetters(pinyinLetterArray);
    }

    private void sortByPinyin(ArrayList<DrugAction> drugActions) {
        Collections.sort(drugActions, new Comparator<DrugAction>() {
            @Override
            public int compare(DrugAction lhs, DrugAction rhs) {
                String lhsPinyinLetter = getPinyinLetter(lhs);
                String rhsPinyinLetter = getPinyinLetter(rhs);
                return lhsPinyinLetter.compareTo(rhsPinyinLetter);
            }
        });
    }

    private char getFirstChar(String text) {
        // Null or empty text gives '#', which sorts before 'A' under compareTo, so actions with no
        // pinyin come first.
        return TextUtils.isEmpty(text) ? '#' : text.charAt(0);
    }

    private String getPinyinLetter(DrugAction action) {
        String name = isSingle ? action.innName2Pinyin : action.innName1Pinyin;
        char firstChar = getFirstChar(name);
        // For example, a pinyin of "abc" gives "A", and a null pinyin gives "#".
        return String.valueOf(firstChar).toUpperCase();
    }

    private String getDisplayName(DrugAction action) {
        return isSingle ? action.innName2 : action.innName1 + " & " + action.innName2;
    }

    class InteractionDrugAdapter extends BaseQuickAdapter<DrugAction, BaseViewHolder> {

        private InteractionDrugAdapter(int layoutResId, List<DrugAction> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, DrugAction item) {
            final int pos = helper.getLayoutPosition();
            helper.setText(id.tv_drugs, getDisplayName(item));

            // A header shows only when this row's letter differs from the previous row's letter,
            // or when this is the first row.
            if (pos != 0 && getPinyinLetter(mData.get(pos))
                    .equals(getPinyinLetter(mData.get(pos - 1)))) {
                helper.setGone(id.tv_letter, false);
            } else {
                helper.setGone(id.tv_letter, true);
                helper.setText(id.tv_letter, getPinyinLetter(mData.get(pos)));
            }
            // Hides the divider on the last row of a letter group unless that row is the last in
            // the list. For letters A, A, B: row 0 shows the divider, row 1 hides it, and row 2
            // shows it.
            if (pos != mData.size() - 1 && !getPinyinLetter(mData.get(pos))
                    .equals(getPinyinLetter(mData.get(pos + 1)))) {
                helper.setGone(id.dividing, false);
            } else {
                helper.setGone(id.dividing, true);
            }
        }
    }

}
