/*
 * Loads the user's favorites of one type and shows them in a RecyclerView, either as one flat list
 * or grouped under category headers. onActivityCreated builds the adapter and calls loadFavorites,
 * which fetches through FavoriteManager. On success, loadDetails runs on an io thread: it keeps
 * the fetched items in loadingFavorites, joins their ids into favoriteIds and fills in titles or
 * cache flags through loadTitles. It then swaps the items into allFavorites on the main thread,
 * where buildCategoryList builds cateFavorites. The mode field (17 for the flat list) chooses
 * which list is currentFavorites. Deletions from the long-press dialog or from a
 * FavoriteChangeEvent go through removeById, which prunes both lists.
 */
package cn.sylatec.medicinehelper.user.biz;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.event.FavoriteChangeEvent;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.DrugBean;
import cn.sylatec.medicinehelper.common.model.FavoriteItem;
import cn.sylatec.medicinehelper.common.network.callback.ErrorConsumer;
import cn.sylatec.medicinehelper.common.network.callback.NextConsumer;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.GuideItemView;
import cn.sylatec.medicinehelper.user.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 收藏列表
 */
public class FavoriteListFragment extends BaseFragment implements MyFavoriteActivity.SortListener {


    private RecyclerView recyclerView;
    /**
     * Created in onActivityCreated; onStart calls replaceData on it, so it relies on
     * onActivityCreated having run first in the fragment lifecycle.
     */
    private FavoriteAdapter adapter;
    // 所有收藏
    private ArrayList<FavoriteItem> allFavorites;
    // 分类收藏
    private ArrayList<FavoriteItem> cateFavorites;
    // 后台组装中的收藏，完成后在主线程交给 allFavorites
    private ArrayList<FavoriteItem> loadingFavorites;
    // 当前展示的收藏
    private ArrayList<FavoriteItem> currentFavorites;

    // 排序模式，17 为全部列表，其余为按分类展示
    private int mode = 17;

    /**
     * Comma-joined body ids of the loading favorites, for example "12,34,56"; set on the io thread
     * in loadDetails and read by loadTitles for the drug lookup.
     */
    public String favoriteIds;

    /**
     * Built in onViewCreated by wrapping recyclerView; the fetch callbacks, buildCategoryList and
     * removeById switch it between content, empty, loading and no-network views.
     */
    private StatusController emptyView;


    // 收藏类型
    private int favType;

    private static final String EXTRA_FAV_TYPE = "fav_type";

    /**
     * The type stored here is read back in onCreateView; the switches in this class treat 1 as
     * drug, 2 as guide and 3 as pathway.
     */
    public static FavoriteListFragment newInstance(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_FAV_TYPE, type);
        FavoriteListFragment favoriteListFragment = new FavoriteListFragment();
        favoriteListFragment.setArguments(bundle);
        return favoriteListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_favorite_list, container, false);
        pageName = "my_favorite_drug";
        currentFavorites = new ArrayList<>();
        allFavorites = new ArrayList<>();
        cateFavorites = new ArrayList<>();
        // Without an arguments bundle the fragment falls back to type 1.
        favType = getArguments() != null ? getArguments().getInt(EXTRA_FAV_TYPE) : 1;
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_favor_stuff);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The no-network view is refreshable: a refresh shows the loading view and starts
        // loadFavorites again from scratch.
        emptyView = StatusController.wrap(recyclerView, true, new StatusProvider() {
            @Override
            public String getEmptyText() {
                return "空空如也，快去收藏吧";
            }

            @Override
            public void onNetworkRefresh(View v) {
                super.onNetworkRefresh(v);
                emptyView.showLoading();
                loadFavorites();
            }

            @Override
            public boolean isRefreshable() {
                return true;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts on the allFavorites instance that exists now; later list changes
        // reach it only through replaceData.
        adapter = new FavoriteAdapter(context, allFavorites);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        loadFavorites();
    }

    /**
     * Only a MyFavoriteActivity host supplies a sort type; under any other host, mode and
     * currentFavorites keep their previous values, with 17 as the initial mode.
     */
    private void readSortMode() {
        if (getActivity() != null && getActivity() instanceof MyFavoriteActivity) {
            mode = ((MyFavoriteActivity) getActivity()).getSortType();
            currentFavorites = (mode == 17) ? allFavorites : cateFavorites;
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so FavoriteChangeEvents are delivered only
        // while the fragment is started.
        EventBus.getDefault().register(this);
        readSortMode();
        adapter.replaceData(currentFavorites);

    }

    private void showEmptyState() {
        emptyView.showEmpty();
    }

    /**
     * load collect ids
     */
    private void loadFavorites() {
        // Cleared before the fetch, so a retry does not append to items from an earlier load.
        allFavorites.clear();
        FavoriteManager.fetchFavorites(favType, new ResultCallback<List<FavoriteItem>>() {
            @Override
            public void onError(Throwable throwable) {
                // Network failures show the refreshable no-network view; any other error shows the
                // empty view.
                if (NetworkUtils.isNetworkException(throwable)) {
                    emptyView.showNoNetwork();
                } else {
                    showEmptyState();
                }
            }

            @Override
            public void onSuccess(List<FavoriteItem> collectItems) {
                if (collectItems == null || collectItems.size() == 0) {
                    showEmptyState();
                } else {
                    // The cast requires the callback to deliver an ArrayList instance.
                    loadDetails((ArrayList<FavoriteItem>) collectItems);

                }
            }
        });
    }

    /**
     * 组装本地缓存数据
     *
     * @param favoriteItems 收藏数据,可能是 诊疗指南，药品，临床路径
     */
    private void loadDetails(ArrayList<FavoriteItem> favoriteItems) {
        // Both map steps run on the io thread because of subscribeOn. Only the final consumers run
        // on the main thread. The returned disposable is handed to addDisposable.
        addDisposable(Observable.just(favoriteItems)
                .map(new Function<ArrayList<FavoriteItem>, String>() {
                    @Override
                    public String apply(ArrayList<FavoriteItem> favoriteItems) {
                        // The fetched list is kept aside here and swapped into allFavorites on
                        // the main thread, so the list the adapter was built with is no longer
                        // that field.
                        loadingFavorites = favoriteItems;
                        StringBuilder sb = new StringBuilder();
                        // The first flag puts commas only between ids: bodies "12", "34" and "56"
                        // give "12,34,56", with no leading comma.
                        boolean first = true;
                        for (int i = 0; i < favoriteItems.size(); i++) {
                            if (first) {
                                first = false;
                            } else {
                                sb.append(",");
                            }
                            sb.append(favoriteItems.get(i).body);
                        }
                        return sb.toString();
                    }
                })
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String s) throws Exception {
                        // favoriteIds must be set before loadTitles, which reads it; loadTitles
                        // also changes the items in loadingFavorites on this io thread.
                        favoriteIds = s;
                        loadTitles();
                        // The subscriber ignores this value; it only marks that the assembly
                        // finished.
                        return "";
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        allFavorites = loadingFavorites;
                        // buildCategoryList reads allFavorites, so the swap on the previous line
                        // must come first.
                        buildCategoryList();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A throw in either map step ends here, including a NumberFormatException
                        // from parsing a body in the cache-marking helpers.
                        showEmptyState();
                        ToastUtil.showToast(context, "暂未获取到收藏数据，稍后重试");
                    }
                }));

    }

    /**
     * Linear search over loadingFavorites that compares each body with the decimal form of the id
     * (42 becomes "42"). Returns the first match, or null when none matches.
     */
    private FavoriteItem findItemById(long id) {
        String idStr = String.valueOf(id);
        int index = -1;
        for (int i = 0; i < loadingFavorites.size(); i++) {
            if (loadingFavorites.get(i).body.equals(idStr)) {
                index = i;
                break;
            }
        }
        return index == -1 ? null : loadingFavorites.get(index);
    }

    /**
     * 获取标题以及缓存标志
     */
    private void loadTitles() {
        // Only drugs get titles looked up here. Guides and pathways only get cache flags, so their
        // titles stay as the fetch delivered them.
        switch (favType) {
            case 1:
                DataRepository
                        .getInstance()
                        .observeDrugsByIds(favoriteIds)
                        .subscribe(new NextConsumer<ArrayList<DrugBean>>() {
                            @Override
                            public void accept(ArrayList<DrugBean> drugBeen) {
                                super.accept(drugBeen);
                                // A null or empty result leaves every title unchanged, and a
                                // returned drug with no matching favorite is skipped.
                                if (drugBeen != null && !drugBeen.isEmpty())
                                    for (DrugBean item : drugBeen) {
                                        FavoriteItem f = findItemById(item.id);
                                        if (f != null) f.title = item.showName;
                                    }
                            }
                        }, new ErrorConsumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                super.accept(throwable);
                                showEmptyState();
                                ToastUtil.showToast(context, "暂未获取到收藏数据，稍后重试");

                            }
                        });
                break;
            case 2:
                markCachedGuides();
                break;
            case 3:
                markCachedPathways();
                break;
            default:
                break;
        }
    }


    private void markCachedPathways() {
        for (int i = 0; i < loadingFavorites.size(); i++) {
            // Each body must parse as a long; the cached flag comes from the pathway cache check
            // for that id.
            long id = Long.parseLong(loadingFavorites.get(i).body);
            loadingFavorites.get(i).cached = CommonApplication.CacheUtil.isPathwayCached(id);
        }
    }

    private void markCachedGuides() {
        for (int i = 0; i < loadingFavorites.size(); i++) {
            // Same pass as for pathways, but checks the guide cache.
            long id = Long.parseLong(loadingFavorites.get(i).body);
            loadingFavorites.get(i).cached = CommonApplication.CacheUtil.isGuideCached(id);
        }
    }

    private void buildCategoryList() {
        // Fallback category for favorites without categories. The single cateNothing list is
        // shared by all such items.
        FavoriteItem.CateListBean cateLast = new FavoriteItem.CateListBean();
        cateLast.cateId = -123;
        cateLast.cateName = "其它";// 未分类收藏的兜底分类，排在最后
        ArrayList<FavoriteItem.CateListBean> cateNothing = new ArrayList<>();
        cateNothing.add(cateLast);
        // The set removes duplicate categories across items, so removal depends on how
        // CateListBean defines equals and hashCode.
        HashSet<FavoriteItem.CateListBean> cates = new HashSet<>();
        for (int i = 0; i < allFavorites.size(); i++) {
            ArrayList<FavoriteItem.CateListBean> itemCates = allFavorites.get(i).cateList;
            if (itemCates == null || itemCates.isEmpty()) {
                allFavorites.get(i).cateList = cateNothing;
            } else cates.addAll(itemCates);
        }


        ArrayList<FavoriteItem.CateListBean> sortCates = new ArrayList<>(cates);
        // Sorts by cateId ascending, so ids 5, 2, 9 become 2, 5, 9. The fallback is appended
        // afterwards, so its id of -123 still lands last instead of first.
        Collections.sort(sortCates, new Comparator<FavoriteItem.CateListBean>() {
            @Override
            public int compare(FavoriteItem.CateListBean o1, FavoriteItem.CateListBean o2) {
                return o1.cateId < o2.cateId ? -1 : (o1.cateId == o2.cateId ? 0 : 1);
            }
        });
        sortCates.add(cateLast);// 兜底分类放在最后
        // Categories form the outer loop, so cateFavorites comes out grouped in sorted category
        // order. An item in categories 2 and 5 gets two copies, one under each category, each
        // carrying its own realCate for the header logic in the adapter.
        for (int i = 0; i < sortCates.size(); i++) {
            //每一种模式单独添加到一个集合，缺点便是在内存中会有多份冗余数据
            for (int j = 0; j < allFavorites.size(); j++) {

                // Membership uses equals on CateListBean; items that had no categories match only
                // the fallback, because they now hold cateNothing.
                if (allFavorites.get(j).cateList.contains(sortCates.get(i))) {
                    FavoriteItem item = new FavoriteItem();
                    item.realCate = sortCates.get(i);
                    item.body = allFavorites.get(j).body;
                    item.title = allFavorites.get(j).title;
                    item.publishTime = allFavorites.get(j).publishTime;
                    item.publishUnit = allFavorites.get(j).publishUnit;
                    item.cached = allFavorites.get(j).cached;
                    cateFavorites.add(item);
                }
            }

        }

        // An empty chosen list shows the empty view instead of replacing the adapter data.
        currentFavorites = (mode == 17) ? allFavorites : cateFavorites;
        if (!currentFavorites.isEmpty()) {
            adapter.replaceData(currentFavorites);
            emptyView.showContent();
        } else {
            showEmptyState();
        }
    }

    /**
     * Events for other favorite types are ignored; a matching event removes the item locally and
     * refreshes the adapter with the list for the current mode.
     */
    @Subscribe
    public void onEvent(FavoriteChangeEvent event) {
        if (event.type == favType) {
            adapter.replaceData(removeById(event.id));
        }
    }

    @Override
    public void onSortChanged(int type) {
        mode = type;
        currentFavorites = (mode == 17) ? allFavorites : cateFavorites;
        if (currentFavorites == null || currentFavorites.isEmpty()) return;
        adapter.replaceData(currentFavorites);
    }


    /**
     * Confirming removes the favorite through FavoriteManager and then from the local lists; types
     * other than 1, 2 and 3 do nothing. Cancel only closes the dialog.
     */
    private void showDeleteDialog(final FavoriteItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.delete))
                .setMessage(getString(R.string.whether_delete_favorite));
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (favType) {
                    case 1:// 药品
                        FavoriteManager.removeFavorite(context, 1, item.body);
                        adapter.replaceData(removeById(item.body));
                        break;
                    case 2:// 诊疗指南
                        FavoriteManager.removeFavorite(context, 2, item.body);
                        adapter.replaceData(removeById(item.body));
                        break;
                    case 3:// 临床路径
                        FavoriteManager.removeFavorite(context, 3, item.body);
                        adapter.replaceData(removeById(item.body));
                        break;
                    default:
                        break;
                }

            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.show();
    }

    /**
     * Drugs and guides open with the body parsed as a long id, while pathways pass the body
     * string; each opening is tracked first with the type's event name.
     */
    private void openItem(FavoriteItem item) {
        switch (favType) {
            case 1:
                AnalyticsUtils.trackEventWithIds(context, pageName, "open_favorite_drug", item.body, item.title);
                Navigator.openDrugSummary(Long.parseLong(item.body), item.title);
                break;
            case 2:
                AnalyticsUtils.trackEventWithIds(context, pageName, "open_favorite_guide", item.body, item.title);
                Navigator.openGuideSummary(Long.parseLong(item.body));
                break;
            case 3:
                AnalyticsUtils.trackEventWithIds(getActivity(), pageName, "open_favorite_pathway", item.body, item.title);
                Navigator.openPathwaySummary(item.body, item.title);
                break;
            default:
                break;
        }
    }

    /**
     * Iterator removal allows deleting during traversal, and every entry with a matching body
     * goes, so all category copies of one favorite are removed together. Returns the list for the
     * current mode and shows the empty view when that list is now empty.
     */
    private ArrayList<FavoriteItem> removeById(String id) {

        Iterator<FavoriteItem> itemIterator = cateFavorites.iterator();
        while (itemIterator.hasNext()) {
            FavoriteItem item = itemIterator.next();
            if (item.body.equals(id))
                itemIterator.remove();
        }

        itemIterator = allFavorites.iterator();
        while (itemIterator.hasNext()) {
            FavoriteItem item = itemIterator.next();
            if (item.body.equals(id))
                itemIterator.remove();
        }
        currentFavorites = (mode == 17) ? allFavorites : cateFavorites;
        if (currentFavorites.isEmpty())
            showEmptyState();
        return currentFavorites;

    }


    @Override
    public void onStop() {
        super.onStop();
        // Syncs this type's favorites with the flag false each time the fragment stops, before it
        // stops receiving events.
        FavoriteManager.syncFavorites(context, favType, false);
        EventBus.getDefault().unregister(this);

    }

    /**
     * Binds favorites to rows. Type 1 uses the drug row layout, and every other type uses the
     * guide/clinic layout.
     */
    private class FavoriteAdapter extends BaseRecyclerAdapter<FavoriteItem> {

        FavoriteAdapter(Context context, ArrayList<FavoriteItem> data) {
            super(context, data, favType == 1 ? R.layout.layout_fav_drug_item : R.layout.layout_fav_guide_clinic_item);
        }

        @Override
        public void bindItem(ItemViewHolder holder, int position) {

            final FavoriteItem item = getItem(position);
            holder.setText(R.id.tv_title, item.title);
            // In grouped mode a header appears when the row starts a new category. For cateIds 2,
            // 2 and 5 the headers show at positions 0 and 2, because each row compares its cateId
            // with the row above it in data.
            if (mode == 17) {
                holder.setVisibility(R.id.tv_cate, View.GONE);
            } else {
                if (position == 0) {
                    holder.setVisibility(R.id.tv_cate, View.VISIBLE);
                    holder.setText(R.id.tv_cate, item.realCate.cateName);
                } else {
                    FavoriteItem preItem = data.get(position - 1);
                    if (preItem.realCate.cateId == item.realCate.cateId) {
                        holder.setVisibility(R.id.tv_cate, View.GONE);
                    } else {
                        holder.setVisibility(R.id.tv_cate, View.VISIBLE);
                        holder.setText(R.id.tv_cate, item.realCate.cateName);
                    }
                }
            }

            GuideItemView guideItemView = null;

            // Only the non-drug layouts are looked up for a GuideItemView. Type 2 binds it with
            // true and type 3 with false.
            if (favType != 1)
                guideItemView = (GuideItemView) holder.findView(R.id.GuideItemView);

            if (favType == 2)
                guideItemView.bindFavoriteItem(item, true);
            else if (favType == 3) {
                guideItemView.bindFavoriteItem(item, false);
            }



            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks arriving while the fragment has no activity are ignored.
                    if (getActivity() != null)
                        openItem(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (getActivity() != null)
                        showDeleteDialog(item);
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });
        }

    }


}
