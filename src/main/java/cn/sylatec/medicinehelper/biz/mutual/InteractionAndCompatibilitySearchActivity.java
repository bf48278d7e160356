/*
 * Runs a drug search screen that collects up to ten selected drugs and sends them for either an
 * interaction check or a compatibility check, chosen by a type string in the launch intent. Typing
 * in the toolbar field is debounced into a DataService search whose results fill a RecyclerView,
 * and tapping add moves a drug into selectedDrugs and clears the list. Analyze calls DataService
 * for interactions, or ApiService for single or multi-drug compatibility followed by a name
 * lookup, then starts the matching result activity. A first-run guide, gated by a shared
 * preference and the showGuide flag, pre-fills sample drugs and walks through add and analyze.
 * switchState shows exactly one of the list, loading and no-result views.
 */
package cn.sylatec.medicinehelper.biz.mutual;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.api.ApiService;
import cn.sylatec.medicinehelper.data.DataService;
import cn.sylatec.medicinehelper.fragment.SelectedDrugsFragment;
import cn.sylatec.medicinehelper.holder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.model.CommonResults;
import cn.sylatec.medicinehelper.model.DrugBean;
import cn.sylatec.medicinehelper.model.DrugCompatibilityBean;
import cn.sylatec.medicinehelper.model.DrugCompatibilityResult;
import cn.sylatec.medicinehelper.model.DrugInteraction;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.DensityUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.JsonUtil;
import cn.sylatec.medicinehelper.util.LogUtil;
import cn.sylatec.medicinehelper.util.NetworkUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.SharedPrefUtil;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.RoundRectangleCenterTextView;
import cn.sylatec.medicinehelper.widgets.SchNoRstLayout;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;
import cn.sylatec.medicinehelper.widgets.guide.GuideBuilder;
import cn.sylatec.medicinehelper.widgets.guide.GuideController;
import cn.sylatec.medicinehelper.widgets.guide.GuideHighlightItem;
import cn.sylatec.medicinehelper.widgets.guide.GuideItem2;
import cn.sylatec.medicinehelper.widgets.guide.GuideRectItem;

import com.jakewharton.rxbinding.widget.TextViewTextChangeEvent;
import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class InteractionAndCompatibilitySearchActivity extends BaseActivity2 {
  public static final String TAG = InteractionAndCompatibilitySearchActivity.class.getSimpleName();
  private LinearLayout rootLayout;
  private ToolbarHelper toolbar;
  private EditText queryEditText;
  private RecyclerView searchList;
  private BaseRecyclerAdapter<DrugBean> drugAdapter;
  private LinearLayoutManager layoutManager;
  private SchNoRstLayout noResultLayout;
  private LinearLayout loadingLayout;
  private RelativeLayout showResultLayout;
  private RoundRectangleCenterTextView selectedCountView;
  private TextView analysisResultView;
  private TextView selectedHintView;
  private ImageView basketView;
  private RelativeLayout wrapperLayout;
  private ProgressDialog progressDialog;
  /**
   * Kept so onDestroy can stop the debounced text-change stream tied to the query field.
   */
  private Subscription searchSubscription;
  /**
   * Backing list for the adapter; showSearchResults replaces the reference with each fresh result
   * list, so it is not always the same object the adapter was built with.
   */
  private ArrayList<DrugBean> searchResults;
  /**
   * Drugs the user has added, in add order; its size drives the basket badge, the ten-drug limit
   * and the single vs multi compatibility choice.
   */
  private ArrayList<DrugBean> selectedDrugs;
  /**
   * True only during the first-run guide; while set, typed text is ignored and list rows trigger
   * the add guide. Cleared once a result activity is started or any analysis ends.
   */
  private boolean showGuide;
  private String searchKeyword;
  /**
   * Holds the last state passed to switchState; the default matches the list being visible on
   * launch.
   */
  private String currentState = STATE_SHOW_RESULT;
  /**
   * Overwritten in onCreate from the intent extra, so the default only matters before that read.
   */
  private String searchType = TYPE_INTERACTION;
  private static final String STATE_SHOW_RESULT = "state_show_result";
  private static final String STATE_SEARCH_DRUG_NAME = "state_search_drug_name";
  private static final String STATE_SHOW_NO_RESULT = "state_show_no_result";
  private static final String TYPE_INTERACTION = "type_interaction";
  private static final String TYPE_COMPATIBILITY = "type_compatibility";
  /**
   * Selection cap checked by addDrug with an equality test, so the list stops growing at exactly
   * this count.
   */
  private int maxDrugCount = 10;
  /**
   * Latest compatibility response, shared between the ApiService callback, the name lookup
   * callback and fillInnNames, which edits its beans in place before they are passed on.
   */
  private DrugCompatibilityResult compatibilityResult;
  /**
   * Held in a field so the anonymous listener can pass itself to removeOnGlobalLayoutListener.
   */
  private ViewTreeObserver.OnGlobalLayoutListener gLayoutListener;

  /**
   * Lists are created here rather than in onCreate so they already exist when initRecyclerView
   * hands searchResults to the adapter and when the guide adds sample drugs.
   */
  public InteractionAndCompatibilitySearchActivity() {
    searchResults = new ArrayList<>();
    selectedDrugs = new ArrayList<>();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_drug_search_compatibility);
    initToolbar();
    initBase();

    // The type extra must be set, as createIntent does; a missing extra leaves searchType null and
    // the equals call below throws. It is read before initViews because the basket icon depends on
    // it.
    searchType = getIntent().getStringExtra("intent_key_type");
    pageName = searchType.equals(TYPE_INTERACTION) ? "interaction_search"
        : "compatibility_search";

    // Order matters: views must be bound before the adapter is built and before listeners attach
    // to showResultLayout and analysisResultView.
    initViews();
    initRecyclerView();
    bindListeners();

    listenKeyboardHeight();

    // The preference defaults to true, so the guide runs on first launch; it is written false
    // straight away so later launches skip it unless a long press on the analyze button sets it
    // back.
    showGuide = (boolean) SharedPrefUtil.get(context, "ap_key_interaction_or_compatibility_guide", true);
    if (showGuide) {
      // Making the root focusable lets it take focus, which keeps the query field from grabbing
      // focus and raising the keyboard over the guide.
      rootLayout.setFocusable(true);
      rootLayout.setFocusableInTouchMode(true);
      SharedPrefUtil.put(context, "ap_key_interaction_or_compatibility_guide", false);
      addGuideDrugs();
    }
  }

  // Records the soft keyboard height the first time the keyboard opens.
  private void listenKeyboardHeight() {
    // A stored height of zero means no measurement yet; once any non-zero value is saved this
    // listener is never installed again.
    int height = (int) SharedPrefUtil.get(context, "sp_key_keyboard_height", 0);
    if (height == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      gLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          Rect r = new Rect();
          getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
          int screenHeight = DensityUtil.getScreenHeight(InteractionAndCompatibilitySearchActivity.this);
          // The keyboard height is the screen height minus the visible frame and the status bar.
          // Example: a 1920 screen, visible frame 1000 tall and a 60 status bar give 860, above
          // 1920/3 = 640, so the keyboard counts as shown.
          int keypadHeight = screenHeight - (r.bottom - r.top) - DensityUtil.getStatusBarHeight(InteractionAndCompatibilitySearchActivity.this);
          // The one-third threshold keeps small layout shifts from being saved as a keyboard
          // height.
          boolean keyboardShown = keypadHeight > screenHeight / 3;

          if (keyboardShown) {
            SharedPrefUtil.put(context, "sp_key_keyboard_height", keypadHeight);
            // Removing the listener after the first save stops the height being measured and
            // written on every later layout pass.
            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(gLayoutListener);
          }
        }
      };

      getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(gLayoutListener);
    }
  }

  // First-run guide: pre-fills a sample selection and a sample search result.
  private void addGuideDrugs() {
    DrugBean drugBean;
    // Interaction mode fills vsName, which the row binder and getVsNames read; compatibility mode
    // fills showName and innComponentId, which the compatibility path uses.
    if (searchType.equals(TYPE_INTERACTION)) {
      drugBean = new DrugBean();
      drugBean.vsName = "阿司匹林";
      selectedDrugs.add(drugBean);
      refreshSelectedCount();

      // Puts the sample drug name in the toolbar field; the query listener skips it because
      // showGuide is still true, so no real search runs.
      toolbar.setInputMode(8, "布洛芬");
      drugBean = new DrugBean();
      drugBean.vsName = "布洛芬";
      searchResults.clear();
      searchResults.add(drugBean);
      // Setting the sample result makes the adapter bind a row, and that bind posts showAddGuide
      // on the row's add icon, which starts the guide chain.
      drugAdapter.setData(searchResults);
    } else {
      drugBean = new DrugBean();
      drugBean.showName = "阿米卡星";
      drugBean.innComponentId = "2484";
      selectedDrugs.add(drugBean);
      refreshSelectedCount();

      toolbar.setInputMode(8, "地高辛");
      drugBean = new DrugBean();
      drugBean.showName = "地高辛";
      searchResults.clear();
      searchResults.add(drugBean);
      drugAdapter.setData(searchResults);
    }
  }

  private void showAddGuide(View targetView) {
    // A null target can occur when the add icon is missing, and the guide is then skipped.
    if (targetView == null) {
      return;
    }

    ArrayList<GuideItem2> items = new ArrayList<>();
    items.add(new GuideHighlightItem(R.id.iv_add, getString(R.string.interaction_guide_hint1),
        R.drawable.guide_fingure_right, 1));
    // The second item is a plain rectangle over the root layout with no text, unlike the
    // highlighted add icon.
    items.add(new GuideRectItem(R.id.ll_root, 0, 150));

    GuideBuilder builder = new GuideBuilder();
    // Two targets go with two highlight flags and two gravities, in matching order; the flags
    // highlight only the add icon and leave the root layout plain.
    builder.setTargetView(targetView, rootLayout)
        .setHighlightFlags(true, false)
        .addItems(items).setGravities(1, 0).setDuration(200).setRadius(5).setAnimated(false)
        .setCancelable(false);
    builder.setCallback(new GuideBuilder.GuideCallback() {
      @Override
      public void onGuideComplete() {
        DrugBean drugBean;
        if (searchType.equals(TYPE_INTERACTION)) {
          drugBean = new DrugBean();
          drugBean.vsName = "布洛芬";
          addDrug(drugBean);
        } else {
          drugBean = new DrugBean();
          drugBean.showName = "地高辛";
          drugBean.innComponentId = "2876";
          addDrug(drugBean);
        }
        showAnalysisGuide();
      }

      @Override
      public void onGuideShow() {
      }
    });

    GuideController controller = builder.build();
    controller.setOutsideTouchable(true);
    controller.show(this);
  }

  private void showAnalysisGuide() {
    ArrayList<GuideItem2> items = new ArrayList<>();
    items.add(new GuideHighlightItem(R.id.rl_wrapper, getString(R.string.interaction_guide_hint2),
        R.drawable.guide_finger_left, 2));
    items.add(new GuideHighlightItem(R.id.tv_analysis_result,
        getString(R.string.interaction_guide_hint3), R.drawable.guide_fingure_right, 3));
    items.add(new GuideRectItem(R.id.ll_root, 0, 0));

    GuideBuilder builder = new GuideBuilder();
    // Three targets go with three highlight flags and gravities in matching order: the basket
    // wrapper and analyze button are highlighted, the root layout is not.
    builder.setTargetView(wrapperLayout, analysisResultView, rootLayout)
        .setHighlightFlags(true, true, false)
        .addItems(items).setGravities(1, 0, 0).setOffset(0).setDuration(200).setRadius(0)
        .setAnimated(false).setCancelable(false);
    builder.setCallback(new GuideBuilder.GuideCallback() {
      @Override
      public void onGuideComplete() {
        analyze();
      }

      @Override
      public void onGuideShow() {
      }
    });

    GuideController controller = builder.build();
    controller.setOutsideTouchable(true);
    controller.show(this);
  }

  /**
   * Builds the launch intent; type must be one of the two TYPE_ constants, since onCreate compares
   * against them and reads the extra without a fallback.
   */
  public static Intent createIntent(Context context, String type) {
    Intent intent = new Intent(context, InteractionAndCompatibilitySearchActivity.class);
    intent.putExtra("intent_key_type", type);
    return intent;
  }

  private void initRecyclerView() {
    layoutManager = new LinearLayoutManager(context);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

    drugAdapter = new BaseRecyclerAdapter<DrugBean>(context, searchResults,
        R.layout.layout_drug_compatibility_search_item) {
      @Override
      public void convert(RecyclerViewHolder holder, final int position) {
        // Interaction results carry vsName and compatibility results carry showName, so the label
        // field follows searchType.
        holder.setText(R.id.tv_name, searchType.equals(TYPE_INTERACTION)
            ? getItem(position).vsName : getItem(position).showName);
        View addView = holder.itemView.findViewById(R.id.ll_add);
        addView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The listener reads the item by its position at bind time, so it relies on the
            // adapter re-binding after every setData.
            addDrug(getItem(position));
          }
        });
        // In guide mode every bound row posts the add guide; posting waits until the icon has been
        // laid out so the guide can measure it.
        if (showGuide) {
          final View actionView = holder.itemView.findViewById(R.id.iv_add);
          actionView.post(new Runnable() {
            @Override
            public void run() {
              showAddGuide(actionView);
            }
          });
        }
      }
    };
    searchList.setLayoutManager(layoutManager);
    searchList.setAdapter(drugAdapter);
  }

  private void addDrug(DrugBean drugBean) {
    // At the limit the drug is refused with an alert. Below it, a drug already present, as decided
    // by DrugBean's equals, is silently ignored.
    if (selectedDrugs.size() == maxDrugCount) {
      showAlert(getString(R.string.ten_durg_count_limit_hint));
    } else {
      if (!selectedDrugs.contains(drugBean)) {
        if (searchType.equals(TYPE_INTERACTION)) {
          Analytics.trackEvent(context, pageName, "click_interaction_search_result_add", "", drugBean.showName);
        } else {
          Analytics.trackEvent(context, pageName, "click_compatibility_search_result_add", "", drugBean.innComponentId);
        }
        selectedDrugs.add(drugBean);
        refreshSelectedCount();

        // After a successful add the list and query are cleared so the user starts the next search
        // fresh.
        searchResults.clear();
        drugAdapter.setData(searchResults);
        toolbar.clearInput();
      }
    }
  }

  private void refreshSelectedCount() {
    // The basket pulses on every count change, including removals from the selected-drugs
    // fragment.
    animateBasket();

    // With nothing selected the badge is hidden and the analyze button gets the grey background;
    // any selection shows the count and the blue background.
    if (selectedDrugs.size() == 0) {
      selectedCountView.setVisibility(View.GONE);
      selectedHintView.setText(R.string.no_selected_drugs);
      analysisResultView.setBackgroundResource(R.color.color_999999);
    } else {
      selectedCountView.setVisibility(View.VISIBLE);
      selectedCountView.setText(selectedDrugs.size() + "");
      selectedHintView.setText(String.format(getString(R.string.already_selected_drugs_count),
          selectedDrugs.size()+""));
      analysisResultView.setBackgroundResource(R.color.color_3260a8);
    }
  }

  private void animateBasket() {
    // The keyframes run both axes through 1 to 1.2 to 0.8 and back to 1. Over 800 ms that peaks
    // near 264 ms and bottoms out near 552 ms before settling.
    PropertyValuesHolder holderX = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
        Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(0.33f, 1.2f),
        Keyframe.ofFloat(0.69f, 0.8f), Keyframe.ofFloat(1f, 1f));
    PropertyValuesHolder holderY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
        Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(0.33f, 1.2f),
        Keyframe.ofFloat(0.69f, 0.8f), Keyframe.ofFloat(1f, 1f));
    ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(basketView, holderX, holderY);
    animator.setDuration(800);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    animator.start();
  }

  private void bindListeners() {
    // throttleFirst passes the first tap and drops any further taps within 300 ms, so a quick
    // double tap opens the selected-drugs fragment once.
    RxView.clicks(showResultLayout).throttleFirst(300L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Void>() {
          @Override
          public void onCompleted() {
          }

          @Override
          public void onError(Throwable e) {
          }

          @Override
          public void onNext(Void aVoid) {
            onResultClicked(aVoid);
          }

          public void onResultClicked(Void param) {
            trackPageExit();

            showSelectedDrugsFragment();
          }
        });

    analysisResultView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        analyze();
      }
    });

    analysisResultView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // A long press re-arms the first-run guide for the next launch; returning false leaves the
        // press unconsumed.
        SharedPrefUtil.put(context, "ap_key_interaction_or_compatibility_guide", true);
        return false;
      }
    });
  }

  private void analyze() {
    LogUtil.debug("selectedDrugs: " + selectedDrugs.toString());
    // An empty selection does nothing, so no progress dialog or request is started.
    if (selectedDrugs.size() != 0) {
      showProgress();
      switch (searchType) {
        case TYPE_INTERACTION:
          Analytics.trackEvent(context, pageName, "click_interaction_search_analyse", "" , JsonUtil.toJson(getVsNames()));
          searchInteractions();
          break;

        case TYPE_COMPATIBILITY:
          Analytics.trackEvent(context, pageName, "click_compatibility_search_analyse", "" , JsonUtil.toJson(getInnComponentIds()));
          // One compatibility drug uses the single-drug endpoint, which needs only its
          // innComponentId; two or more go through the comma-joined multi endpoint.
          if (selectedDrugs.size() == 1) {
            analyzeSingleCompatibility(selectedDrugs.get(0).innComponentId);
          } else {
            analyzeMultiCompatibility();
          }
          break;
      }
    }
  }

  private void searchInteractions() {
    DataService.getInstance().searchDrugActionIds(getVsNames(), new Subscriber<ArrayList<DrugInteraction>>() {
      @Override
      public void onCompleted() {
        dismissProgress();
      }

      @Override
      public void onError(Throwable e) {
        LogUtil.debug("searchDrugActionIds error: " + e.getMessage());
        dismissProgress();
      }

      @Override
      public void onNext(ArrayList<DrugInteraction> interactions) {
        handleInteractions(interactions);
      }

      public void handleInteractions(ArrayList<DrugInteraction> interactions) {
        LogUtil.info("interaction actionIds: " + interactions.toString());
        // Switching to the result state here also makes the analyze button clickable again.
        switchState(STATE_SHOW_RESULT);

        if (interactions.size() == 0) {
          showAlert(getString(R.string.those_drugs_has_no_interaction));
        } else {
          Collections.sort(interactions, new Comparator<DrugInteraction>() {
            @Override
            public int compare(DrugInteraction lhs, DrugInteraction rhs) {
              // Subtracting lhs from rhs sorts by level, highest first; levels 1, 3, 2 become 3,
              // 2, 1.
              return rhs.level - lhs.level;
            }
          });
          // The single-drug flag and the first drug's vsName are passed together so the result
          // screen can tell one drug from a pair or group.
          startActivity(InteractionResultListActivity.createIntent(context, interactions, showGuide,
              selectedDrugs.size() == 1, selectedDrugs.get(0).vsName));
          // Cleared after launching the result screen so later analyses and searches behave
          // normally.
          showGuide = false;
        }
      }
    });
  }

  /**
   * Returns vsName values in selection order; drugs added in compatibility mode have no vsName set
   * here, so their entries would be null.
   */
  private ArrayList<String> getVsNames() {
    ArrayList<String> drugNames = new ArrayList<>();
    for (int i = 0; i < selectedDrugs.size(); i++) {
      drugNames.add(selectedDrugs.get(i).vsName);
    }
    return drugNames;
  }

  /**
   * Returns innComponentId values in selection order, used only for the analytics payload.
   */
  private ArrayList<String> getInnComponentIds() {
    ArrayList<String> drugNames = new ArrayList<>();
    for (int i = 0; i < selectedDrugs.size(); i++) {
      drugNames.add(selectedDrugs.get(i).innComponentId);
    }
    return drugNames;
  }

  private void analyzeSingleCompatibility(String innId) {
    // Params come from RequestParams.create with the single innId added on top.
    Map<String, String> params = RequestParams.create(context);
    params.put("innId", innId);
    LogUtil.debug("innId: " + innId);
    ApiService.getInstance().analysisSingleCompatibility(new Subscriber<CommonResults<DrugCompatibilityResult>>() {
      @Override
      public void onCompleted() {
      }

      @Override
      public void onError(Throwable e) {
        LogUtil.debug("analysisSingleCompatibility error: " + e.getMessage());
        dismissProgress();
      }

      @Override
      public void onNext(CommonResults<DrugCompatibilityResult> results) {
        handleSingleResult(results);
      }

      public void handleSingleResult(CommonResults<DrugCompatibilityResult> results) {
        // A missing or empty items list counts as no data; otherwise only the first item is used
        // and the progress dialog stays up for the name lookup.
        if (results.results.items == null || results.results.items.size() == 0) {
          dismissProgress();
          showAlert(getString(R.string.those_drugs_has_no_compatibility));
        } else {
          compatibilityResult = results.results.items.get(0);
          showCompatibilityResult(true);
        }
      }
    }, params);
  }

  private void analyzeMultiCompatibility() {
    Map<String, String> params = RequestParams.create(context);
    StringBuilder builder = new StringBuilder();
    // Joins the ids with commas and no trailing separator: ids 12, 34, 56 become "12,34,56".
    for (int i = 0; i < selectedDrugs.size(); i++) {
      builder.append(selectedDrugs.get(i).innComponentId);
      if (i != selectedDrugs.size() - 1) {
        builder.append(",");
      }
    }

    params.put("innIds", builder.toString());
    LogUtil.info("innIds: " + builder.toString());
    ApiService.getInstance().analysisMultiCompatibility(new Subscriber<CommonResults<DrugCompatibilityResult>>() {
      @Override
      public void onCompleted() {
      }

      @Override
      public void onError(Throwable e) {
        LogUtil.debug("analysisMultiCompatibility error: " + e.getMessage());
        dismissProgress();
      }

      @Override
      public void onNext(CommonResults<DrugCompatibilityResult> results) {
        handleMultiResult(results);
      }

      public void handleMultiResult(CommonResults<DrugCompatibilityResult> results) {
        // Same handling as the single case: only the first item is used, and an empty reply ends
        // with the no-compatibility alert.
        if (results.results.items == null || results.results.items.size() == 0) {
          dismissProgress();
          showAlert(getString(R.string.those_drugs_has_no_compatibility));
        } else {
          compatibilityResult = results.results.items.get(0);
          showCompatibilityResult(false);
        }
      }
    }, params);
  }

  private void showCompatibilityResult(final boolean isSingle) {
    LogUtil.debug(compatibilityResult.toString());
    // Only when all three lists are null or empty is the result treated as empty.
    if ((compatibilityResult.solution == null || compatibilityResult.solution.size() == 0)
        && (compatibilityResult.admix == null || compatibilityResult.admix.size() == 0)
        && (compatibilityResult.ysite == null || compatibilityResult.ysite.size() == 0)) {
      dismissProgress();
      showAlert(getString(R.string.those_drugs_has_no_compatibility));
    } else {
      ArrayList<DrugCompatibilityBean> drugCompatibilityBeans = new ArrayList<>();
      // The solution list is never merged in; only admix and ysite entries are sent to the name
      // lookup.
      if (compatibilityResult.admix != null && compatibilityResult.admix.size() != 0) {
        drugCompatibilityBeans.addAll(compatibilityResult.admix);
      }
      if (compatibilityResult.ysite != null && compatibilityResult.ysite.size() != 0) {
        drugCompatibilityBeans.addAll(compatibilityResult.ysite);
      }
      // isSingle is passed through so the lookup collects the id fields that match the layout
      // fillInnNames writes.
      DataService.getInstance().searchInnComponentNameByInnId(drugCompatibilityBeans, isSingle,
          new Subscriber<ArrayMap<String, String>>() {
            @Override
            public void onCompleted() {
              dismissProgress();
            }

            @Override
            public void onError(Throwable e) {
              LogUtil.debug("searchInnComponentNameByInnId error: " + e.getMessage());
              dismissProgress();
            }

            @Override
            public void onNext(ArrayMap<String, String> map) {
              onNamesLoaded(map);
            }

            public void onNamesLoaded(ArrayMap<String, String> namesMap) {
              LogUtil.debug(namesMap.toString());
              // Names are written into the shared result before it is passed to the result
              // activity, so the next screen gets the filled beans.
              fillInnNames(namesMap, isSingle);

              startActivity(CompatibilityResultListActivity.newIntent(context, isSingle,
                  compatibilityResult, selectedDrugs.get(0).showName, showGuide));
              showGuide = false;
            }
          });
    }
  }

  /**
   * Works on compatibilityResult in place, looking names up by String.valueOf of the bean's id
   * fields. Single results use innId; multi results use innId1 and innId2. Ids missing from the
   * map leave null.
   */
  private void fillInnNames(ArrayMap<String, String> namesMap, boolean isSingle) {
    if (compatibilityResult.admix != null && compatibilityResult.admix.size() != 0) {
      ArrayList<DrugCompatibilityBean> admixs = compatibilityResult.admix;
      if (isSingle) {
        for (int i = 0; i < admixs.size(); i++) {
          admixs.get(i).n = namesMap.get(String.valueOf(admixs.get(i).innId));
        }
      } else {
        for (int i = 0; i < admixs.size(); i++) {
          admixs.get(i).n1 = namesMap.get(String.valueOf(admixs.get(i).innId1));
          admixs.get(i).n2 = namesMap.get(String.valueOf(admixs.get(i).innId2));
        }
      }
    }

    if (compatibilityResult.ysite != null && compatibilityResult.ysite.size() != 0) {
      ArrayList<DrugCompatibilityBean> ysites = compatibilityResult.ysite;
      if (isSingle) {
        for (int i = 0; i < ysites.size(); i++) {
          ysites.get(i).n = namesMap.get(String.valueOf(ysites.get(i).innId));
        }
      } else {
        for (int i = 0; i < ysites.size(); i++) {
          ysites.get(i).n1 = namesMap.get(String.valueOf(ysites.get(i).innId1));
          ysites.get(i).n2 = namesMap.get(String.valueOf(ysites.get(i).innId2));
        }
      }
    }
  }

  private void showSelectedDrugsFragment() {
    // The fragment gets the same selectedDrugs list; removals it makes are reported back through
    // onSelectedDrugRemoved.
    SelectedDrugsFragment fragment = SelectedDrugsFragment.newInstance(selectedDrugs, searchType);
    fragment.setListener(selectedDrugsListener);
    FragmentUtil.addFragment(InteractionAndCompatibilitySearchActivity.this, fragment, TAG);
  }

  SelectedDrugsFragment.SelectedDrugsListener selectedDrugsListener = new SelectedDrugsFragment.SelectedDrugsListener() {
    @Override
    public void onAnalyzeClick() {
      analyze();
    }

    @Override
    public void onSelectedDrugRemoved(int position) {
      // The removed drug is not touched here; only the badge, hint and button colour are
      // refreshed.
      refreshSelectedCount();
    }

    @Override
    public void onSearchRequested() {
      // The Action1 at the end of this chain shows the add guide anchored on the query field, with
      // a 100 ms value and the main-thread scheduler given to the chain.
      Observable.a(100L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
          .a(AndroidSchedulers.mainThread()).b(new Action1<Long>() {
        @Override
        public void call(Long aLong) {
          onDelayFinished(aLong);
        }

        public void onDelayFinished(Long t) {
          showAddGuide(queryEditText);
        }
      });
    }
  };

  private void initToolbar() {
    Toolbar toolbarView = (Toolbar) findViewById(R.id.toolbar);
    toolbar = new ToolbarHelper(this, 15) {
      @Override
      protected void onBackClick() {
        // Page exit is tracked before finish, and the cancel event afterwards, so both are sent on
        // back.
        InteractionAndCompatibilitySearchActivity.this.trackPageExit();

        InteractionAndCompatibilitySearchActivity.this.finish();
        Analytics.trackEvent(InteractionAndCompatibilitySearchActivity.this.context,
            InteractionAndCompatibilitySearchActivity.this.pageName,
            InteractionAndCompatibilitySearchActivity.this.searchType.equals(TYPE_INTERACTION)
                ? "click_interaction_search_cancel" : "click_compatibility_search_cancel");
      }

      @Override
      protected void onDismissKeyboard() {
        InteractionAndCompatibilitySearchActivity.this.hideKeyboard();
      }
    };
    toolbar.setInputMode(6, getString(R.string.search_hint));
    queryEditText = (EditText)toolbar.findViewById(R.id.et_query_hint);

    // debounce waits for a 300 ms pause in typing, so typing quickly sends one search for the
    // final text instead of one per character.
    searchSubscription = RxTextView.textChangeEvents(queryEditText).debounce(300L, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<TextViewTextChangeEvent>() {
          @Override
          public void onCompleted() {

          }

          @Override
          public void onError(Throwable e) {

          }

          @Override
          public void onNext(TextViewTextChangeEvent query) {
            onQueryChanged(query);
          }

          public void onQueryChanged(TextViewTextChangeEvent query) {
            // Text changes during the guide, including the sample name put in the field, are
            // dropped so the guide's sample list is not overwritten.
            if (!showGuide) {
              InteractionAndCompatibilitySearchActivity.this.searchKeyword = query.text().toString();
              searchDrugs(InteractionAndCompatibilitySearchActivity.this.searchKeyword);
            }
          }
        });

    setToolbarHelper(toolbarView, toolbar);
  }

  private void searchDrugs(String query) {
    if (TextUtils.isEmpty(query)) {
      // An empty query clears the list with a new empty list, leaving searchResults and the
      // current state as they were.
      drugAdapter.setData(new ArrayList<DrugBean>());
    } else if (!NetworkUtil.isNetworkAvailable(context)) {
      // Offline, a toast is shown and the previous list and state stay as they were.
      ToastUtil.show(context, getString(R.string.this_function_need_network));
    } else {
      // The loading view is shown before the request, and the callbacks then move to the result or
      // no-result state.
      switchState(STATE_SEARCH_DRUG_NAME);
      if (searchType.equals(TYPE_INTERACTION)) {
        DataService.getInstance().searchDrugInteractionName(query,
            new Subscriber<ArrayList<DrugBean>>() {
              @Override
              public void onCompleted() {
              }

              @Override
              public void onError(Throwable e) {
                switchState(STATE_SHOW_NO_RESULT);
                LogUtil.debug("searchDrugInteractionName error: " + e.getMessage());
              }

              @Override
              public void onNext(ArrayList<DrugBean> results) {
                handleSearchResult(results);
              }

              public void handleSearchResult(ArrayList<DrugBean> results) {
                showSearchResults(results);
              }
            });
      } else {
        DataService.getInstance().searchDrugIdAndInnComponentIdByShowName(query,
            new Subscriber<ArrayList<DrugBean>>() {
              @Override
              public void onCompleted() {
              }

              @Override
              public void onError(Throwable e) {
                switchState(STATE_SHOW_NO_RESULT);
                LogUtil.debug("searchDrugIdAndInnComponentIdByShowName error: " + e.getMessage());
              }

              @Override
              public void onNext(ArrayList<DrugBean> results) {
                handleSearchResult(results);
              }

              public void handleSearchResult(ArrayList<DrugBean> results) {
                showSearchResults(results);
              }
            });
      }
    }
  }

  private void showSearchResults(ArrayList<DrugBean> results) {
    // The adapter and searchResults share this list, and excludeSelected edits it in place.
    searchResults = results;
    // A null or empty list shows the no-result view; otherwise already-selected drugs are removed
    // before display.
    if (results == null || results.isEmpty()) {
      switchState(STATE_SHOW_NO_RESULT);
    } else {
      switchState(STATE_SHOW_RESULT);
      drugAdapter.setData(excludeSelected(results));
    }
  }

  private ArrayList<DrugBean> excludeSelected(ArrayList<DrugBean> results) {
    // Removal uses DrugBean's equals, as addDrug's contains does, so a drug counted as already
    // selected is kept out of the list.
    for (int i = 0; i < selectedDrugs.size(); i++) {
      results.remove(selectedDrugs.get(i));
    }
    return results;
  }

  private void switchState(String state) {
    currentState = state;
    switch (currentState) {
      case STATE_SHOW_RESULT:
        searchList.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        noResultLayout.setVisibility(View.GONE);
        // Only this state sets analyze clickability; the loading and no-result states leave it
        // unchanged.
        analysisResultView.setClickable(true);
        break;

      case STATE_SEARCH_DRUG_NAME:
        searchList.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        noResultLayout.setVisibility(View.GONE);
        break;

      case STATE_SHOW_NO_RESULT:
        searchList.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        noResultLayout.setTextHint(getString(R.string.drug_compatibility_no_data));
        noResultLayout.setVisibility(View.VISIBLE);
        break;
    }
  }

  private void initViews() {
    rootLayout = (LinearLayout)findViewById(R.id.ll_root);
    wrapperLayout = (RelativeLayout)findViewById(R.id.rl_wrapper);
    searchList = (RecyclerView)findViewById(R.id.rv_search);
    showResultLayout = (RelativeLayout)findViewById(R.id.rl_show_result);
    selectedCountView = (RoundRectangleCenterTextView)findViewById(R.id.tv_selected_count);
    analysisResultView = (TextView)findViewById(R.id.tv_analysis_result);
    selectedHintView = (TextView)findViewById(R.id.tv_selected_hint);
    basketView = (ImageView)findViewById(R.id.iv_basket);
    loadingLayout = (LinearLayout)findViewById(R.id.loading_drug);
    noResultLayout = (SchNoRstLayout)findViewById(R.id.search_no_result);
    // setup is called once here, before switchState sets the hint on the no-result layout.
    noResultLayout.setup();
    basketView.setImageResource(
        searchType.equals(TYPE_INTERACTION) ? R.drawable.interaction_basket : R.drawable.compatibility_basket);
  }

  private void hideKeyboard() {
    // When nothing has focus there is no window token to use, so the keyboard is left alone.
    View view = getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  private void showAlert(String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.prompt))
        .setMessage(message);
    builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.show();
  }

  private void showProgress() {
    // The dialog is built once and reused; it cannot be cancelled, so it stays until
    // dismissProgress.
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(context);
      progressDialog.setMessage(getString(R.string.in_the_analysis_please_later));
      progressDialog.setCancelable(false);
    }
    progressDialog.show();
  }

  private void dismissProgress() {
    // Every analysis ends here, so the first-run guide is over whatever the outcome.
    showGuide = false;
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the text-change stream so a debounced event cannot run searchDrugs after the activity
    // is gone.
    if (searchSubscription != null) {
      searchSubscription.unsubscribe();
    }
  }
}
