/*
 * Lists the INN components under one ATC-coded drug category and lets the user favourite that
 * category. Loading is a two-step chain started from onViewCreatedDelayed. First the ATC code is
 * turned into a category-id string, and only a non-empty string triggers the second query for
 * components, whose rows are appended to the drugs list the adapter shares. Tapping a row opens
 * DrugListFragment filtered by that component. The toolbar's first right text toggles the
 * favourite, and the label is also refreshed by FavoriteChangeEvent between onStart and onStop.
 */
package cn.sylatec.medicinehelper.drug.biz.drug.category;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.event.FavoriteChangeEvent;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.model.DrugBean;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.util.ListJoiner;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.DrugResources;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

/**
 * 通用名列表
 */

public class DrugComponentListFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private String title;
    private String atcCode;
    /**
     * Category id from the arguments, -1 when absent; its string form is the key used with
     * FavoriteManager under type 6, and it is forwarded to DrugListFragment as the parent id.
     */
    private long drugId;

    /**
     * Created in setupList and given to the adapter; appendDrugs only adds to it, so a repeated
     * load adds rows instead of replacing them.
     */
    private ArrayList<DrugBean> drugs;
    private BaseRecyclerAdapter<DrugBean> adapter;

    /**
     * Stores id, title and ATC under the keys that readArguments reads back.
     */
    public static DrugComponentListFragment newInstance(long id, String title, String ATC) {
        Bundle bundle = new Bundle();
        bundle.putLong("id", id);
        bundle.putString("title", title);
        bundle.putString("ATC", ATC);
        DrugComponentListFragment fragment = new DrugComponentListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        pageName = "drug_category_component_list";
        View view = inflater.inflate(DrugResources.Layout.fragment_drug_component_list, container, false);
        // Arguments must be read before initViews, because the toolbar title and favourite label
        // use title and drugId.
        readArguments();
        initViews(view);
        return wrapRootView(view);
    }

    @Override
    protected void onViewCreatedDelayed() {
        super.onViewCreatedDelayed();
        loadComponents();
    }

    private void readArguments() {
        // getArguments is used without a null check, so the fragment relies on being created
        // through newInstance.
        drugId = getArguments().getLong("id", -1);
        title = getArguments().getString("title");
        atcCode = getArguments().getString("ATC");
        // An empty or missing title falls back to a fixed label.
        if (TextUtils.isEmpty(title)) {
            title = "药品分类成分";
        }
    }

    private void initViews(View view) {
        initToolbar(view);
        recyclerView = (RecyclerView) view.findViewById(DrugResources.Id.rv_drug);
        setupList();
    }

    private void setupList() {
        drugs = new ArrayList<>();
        adapter = new ComponentAdapter(context, drugs);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    private class ComponentAdapter extends BaseRecyclerAdapter<DrugBean> {

        ComponentAdapter(Context context, ArrayList<DrugBean> datas) {
            super(context, datas, DrugResources.Layout.layout_one_line_text_with_icon);
        }

        @Override
        public void bindItem(ItemViewHolder holder, int position) {
            // Binding is skipped once the fragment is detached or not added, since the click
            // handler uses its fragment manager and pageName.
            if (!isAdded() || isDetached()) return;
            final DrugBean comp = getItem(position);

            // The fallback name is written into the bean itself, so the row label, the analytics
            // name and the title passed to DrugListFragment all use the same text.
            if (TextUtils.isEmpty(comp.innComponentName)) {
                comp.innComponentName = "其他";
            }
            holder
                    .setText(DrugResources.Id.tv_title, comp.innComponentName);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtils.trackEventWithIds(ComponentAdapter.this.context, pageName,
                            "click_drug_component_list", String.valueOf(comp.innComponentId), comp.innComponentName);
                    // The last two arguments of newComponentInstance set
                    // traditionalChineseMedicine to false and isDrugComponent to true, so
                    // DrugListFragment looks up this ATC code and then queries drugs by this INN
                    // component with queryDrugsByInn.
                    FragmentUtils.addFragmentWithAnimation(getFragmentManager(), DrugResources.Id.fl_container,
                            DrugListFragment.newComponentInstance(drugId, atcCode, comp.innComponentId,
                                    comp.innComponentName, false, true),
                            DrugListFragment.class.getName(), true, true);
                }
            });
        }
    }

    /**
     * The title and favourite label are set on a local view that is then given to
     * setDrugsToolbarView; onToolbarClick and onEvent use the inherited drugsToolbarView field.
     */
    private void initToolbar(View rootView) {
        DrugsToolbarView drugsToolbarView = (DrugsToolbarView) rootView.findViewById(DrugResources.Id.DrugsToolbarView);
        drugsToolbarView.setTitle(title);

        updateFavoriteText(drugsToolbarView);
        setDrugsToolbarView(drugsToolbarView);
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget action) {
        super.onToolbarClick(action);
        // Only RIGHT_TEXT_1, the text that updateFavoriteText fills, toggles the favourite; all
        // targets first reach the base class.
        if (action == DrugsToolbarView.ToolbarTarget.RIGHT_TEXT_1) {
            //收藏
            toggleFavorite(drugsToolbarView);
        }
    }

    private void toggleFavorite(DrugsToolbarView drugsToolbarView) {
        // The analytics event is chosen from the state before the toggle: a category that is not
        // yet a favourite logs add, one that already is logs cancel.
        if (!FavoriteManager.isFavorite(context, 6, String.valueOf(drugId))) {
            AnalyticsUtils.trackEventWithIds(context, pageName, "add_drug_cate_favorite", String.valueOf(drugId), title);
        } else {
            AnalyticsUtils.trackEventWithIds(context, pageName, "cancel_drug_cate_favorite", String.valueOf(drugId), title);
        }
        FavoriteManager.toggleFavorite(context, 6, String.valueOf(drugId));
        // The state is read again after toggling, so the label matches what FavoriteManager now
        // holds.
        updateFavoriteText(drugsToolbarView);
    }

    private void updateFavoriteText(DrugsToolbarView toolbarView) {
        // Shows the unsubscribe text when this category is already a type-6 favourite, and the
        // subscribe text otherwise.
        if (FavoriteManager.isFavorite(context, 6, String.valueOf(drugId))) {
            toolbarView.setToolbarText(getString(DrugResources.string.str_unsubscribe));
        } else {
            toolbarView.setToolbarText(getString(DrugResources.string.str_subscribe));
        }
    }

    private void loadComponents() {
        addDisposable(DataRepository.getInstance()
                .loadCategoryIdsByAtc(atcCode,
                        new ResultCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                // An empty id string ends the chain quietly, with no second query
                                // and no error toast.
                                if (TextUtils.isEmpty(result)) return;
                                // The nested component query is registered with addDisposable
                                // separately from the outer request.
                                addDisposable(DataRepository.getInstance()
                                        .loadInnComponentsByCategories(result,
                                                new ResultCallback<ArrayList<DrugBean>>() {
                                                    @Override public void onSuccess(ArrayList<DrugBean> drugs) {
                                                        if (drugs != null && !drugs.isEmpty()) {
                                                            appendDrugs(drugs);
                                                        }
                                                    }

                                                    @Override public void onError(Throwable throwable) {
                                                        // A failure at either step shows the same toast.
                                                        showLoadError();
                                                    }
                                                }));
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                showLoadError();
                            }
                        }));
    }

    private void showLoadError() {
        // No toast once the fragment is no longer added, since a callback can arrive after the
        // fragment has left.
        if (!isAdded()) return;
        Toast.makeText(context, "加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
    }

    private void appendDrugs(ArrayList<DrugBean> result) {
        // Adds to the shared list and passes that same list back to the adapter, so rows
        // accumulate.
        drugs.addAll(result);
        adapter.replaceData(drugs);
        // The caller only passes non-empty batches, so every successful batch logs a page view
        // with its items joined by commas.
        if (!result.isEmpty()) {
            AnalyticsUtils.trackPageView(context, "list_drug", "", ListJoiner.join(",", result), "");
        }
    }

    @Subscribe
    public void onEvent(FavoriteChangeEvent event) {
        // Only type-6 events, the type this screen stores its favourite under, refresh the label.
        if (event.type == 6) {
            updateFavoriteText(drugsToolbarView);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment is registered only from onStart to onStop, so favourite events posted while
        // it is stopped are not received.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // On each stop, type-6 favourites are synced before unregistering; the false flag is
        // passed through as given.
        FavoriteManager.syncFavorites(context, 6, false);
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }
}
