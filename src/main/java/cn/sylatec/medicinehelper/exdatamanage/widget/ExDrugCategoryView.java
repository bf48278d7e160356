/*
 * Renders one drug-category row of a downloadable data list and reports clicks as a requested
 * change of download status. bindCategory fills in the title and size, styles the row by the
 * category's item type, and then applies either the download status or the update status,
 * depending on the list type. As a download advances, updateProgress and updateDownloadStatus
 * refresh the same views. The current status is kept in a field: setDownloadStatus writes it and
 * onClick reads it to choose the next status. That next status goes to the registered listener,
 * and a click does not change this view's status by itself.
 */
package cn.sylatec.medicinehelper.exdatamanage.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DownloadStatus;
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DrugCategory;

import java.util.Locale;

public class ExDrugCategoryView extends FrameLayout implements View.OnClickListener {
    private TextView titleView;
    private TextView categoryTagView;
    private TextView dataSizeView;
    private TextView actionButton;
    private TextView statusTextView;
    private ImageView startPauseView;
    private ImageView arrowExpandView;
    private ProgressBar progressBar;
    private View dividerView;
    private Context context;
    private OnDownloadStatusChangeListener statusChangeListener;

    /**
     * Before any bind, onClick reads this starting value; each setDownloadStatus call replaces it.
     */
    private DownloadStatus downloadStatus = DownloadStatus.DOWNLOADING;
    /**
     * A value of 1 makes the row use the category's download status, the recommend tag and the
     * action button. Any other value uses the update status and hides the button outside the
     * status cases that show it.
     */
    private int listType;
    private DrugCategory category;
    /**
     * Cached by refreshTexts for updateProgress; a value of zero or less skips the "current /
     * total" size text.
     */
    private long totalSize;

    public ExDrugCategoryView(Context context) {
        this(context, null);
    }

    public ExDrugCategoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExDrugCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Inflating with this view as root attaches the layout's children, so initViews can find
        // them. initViews must run before bindClickListeners, which sets listeners on the views it
        // found.
        inflate(context, R.layout.layout_drug_data_item_category, this);
        initViews();
        bindClickListeners();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.textTitle);
        categoryTagView = (TextView) findViewById(R.id.textCategoryTag);
        dataSizeView = (TextView) findViewById(R.id.textDataSize);
        actionButton = (TextView) findViewById(R.id.textButton);
        statusTextView = (TextView) findViewById(R.id.textDownloadStatus);
        startPauseView = (ImageView) findViewById(R.id.ivStartPause);
        arrowExpandView = (ImageView) findViewById(R.id.arrowExpand);
        progressBar = (ProgressBar) findViewById(R.id.circleProgressBar);
        dividerView = findViewById(R.id.divLine);

        // Progress is a percent, and updateProgress divides by the same 100.
        progressBar.setMax(100);
    }

    /**
     * All three views share one handler, so onClick never checks which view was clicked.
     */
    private void bindClickListeners() {
        actionButton.setOnClickListener(this);
        startPauseView.setOnClickListener(this);
        progressBar.setOnClickListener(this);
    }

    public void bindCategory(int listType, DrugCategory category) {
        this.category = category;
        // listType must be set before refreshTexts, because updateProgress reads it to choose the
        // size text.
        this.listType = listType;
        refreshTexts();
        int itemType = this.category.getItemType();
        // Type 10 rows get the highlight style; every other type sets the arrow, tag and button
        // text for a parent or other row.
        switch (itemType) {
            default:
                updateItemTypeViews();
                break;
            case 10:
                applyHighlightStyle();
                break;
        }
        // This runs after the item-type styling, so the status rules decide the action button's
        // final visibility and, for NEED_UPDATE, its text.
        if (this.listType == 1) {
            setDownloadStatus(category.getStatus());
        } else {
            setDownloadStatus(category.getUpdateStatus());
        }
    }

    private void setActionButtonVisible(boolean visible) {
        if (visible) {
            actionButton.setVisibility(VISIBLE);
        } else {
            actionButton.setVisibility(GONE);
        }
    }

    private void updateItemTypeViews() {
        if (category.getItemType() == DrugCategory.TYPE_PARENT) {
            arrowExpandView.setVisibility(VISIBLE);
            actionButton.setText(context.getString(R.string.str_download_all));
            categoryTagView.setVisibility(GONE);
        } else {
            arrowExpandView.setVisibility(GONE);
            actionButton.setText(context.getString(R.string.str_download));
            if (listType == 1 && category.getRecommend()) {
                categoryTagView.setVisibility(VISIBLE);
            } else {
                categoryTagView.setVisibility(GONE);
            }
        }
        dividerView.setVisibility(GONE);
        // Parent rows and other rows both show the button only in list type 1; the
        // setDownloadStatus call that follows in bindCategory may still change that.
        setActionButtonVisible(listType == 1);
    }

    /**
     * Used for item type 10. It styles the row like a non-parent row, but shows the divider and
     * sets a fixed background color.
     */
    private void applyHighlightStyle() {
        arrowExpandView.setVisibility(GONE);
        dividerView.setVisibility(VISIBLE);
        actionButton.setText(context.getString(R.string.str_download));
        if (listType == 1 && category.getRecommend()) {
            categoryTagView.setVisibility(VISIBLE);
        } else {
            categoryTagView.setVisibility(GONE);
        }
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_f7f7f7));
    }

    /**
     * Public, so the list can show or hide the divider after binding, overriding what the
     * item-type styling set.
     */
    public void setDividerVisible(boolean visible) {
        if (visible) {
            dividerView.setVisibility(VISIBLE);
        } else {
            dividerView.setVisibility(GONE);
        }
    }

    private void refreshTexts() {
        titleView.setText(category.getCateName());
        dataSizeView.setText(category.getTotalSizeString());
        totalSize = category.getTotalSize();
        // The progress text always uses getStatus, whatever the list type.
        updateProgress(category.getStatus(), category.getProgress());
    }

    private void setDownloadStatus(DownloadStatus status) {
        // A null status throws NullPointerException here. Every branch sets the visibility of all
        // four status views, so nothing from an earlier status stays on screen.
        switch (status) {
            case WAITING:
                actionButton.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                startPauseView.setVisibility(GONE);
                statusTextView.setText(context.getString(R.string.str_download_waiting));
                statusTextView.setVisibility(VISIBLE);
                break;
            case NEED_UPDATE:
                statusTextView.setVisibility(GONE);
                startPauseView.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                actionButton.setText(context.getString(R.string.str_update));
                actionButton.setVisibility(VISIBLE);
                break;
            case DOWNLOAD_ALL:
                actionButton.setVisibility(GONE);
                statusTextView.setVisibility(GONE);
                startPauseView.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                break;
            case DOWNLOADING:
                startPauseView.setImageResource(R.drawable.icon_downloading);
                startPauseView.setVisibility(VISIBLE);
                progressBar.setVisibility(VISIBLE);
                statusTextView.setVisibility(GONE);
                actionButton.setVisibility(GONE);
                break;
            case PAUSE:
                startPauseView.setImageResource(R.drawable.icon_stop);
                startPauseView.setVisibility(VISIBLE);
                progressBar.setVisibility(VISIBLE);
                statusTextView.setVisibility(GONE);
                actionButton.setVisibility(GONE);
                break;
            case FINISH:
                progressBar.setVisibility(GONE);
                actionButton.setVisibility(GONE);
                startPauseView.setVisibility(GONE);
                statusTextView.setText(context.getString(R.string.str_downloaded));
                statusTextView.setVisibility(VISIBLE);
                break;
            default:
                statusTextView.setVisibility(GONE);
                startPauseView.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                if (listType == 1) {
                    actionButton.setVisibility(VISIBLE);
                } else {
                    actionButton.setVisibility(GONE);
                }
                break;
        }
        // Stored only after the views are updated; onClick reads it to pick the next status.
        downloadStatus = status;
    }

    public void updateDownloadStatus(DownloadStatus status) {
        downloadStatus = status;
        setDownloadStatus(downloadStatus);
        // FINISH replaces any "current / total" progress text with the plain total size.
        if (status == DownloadStatus.FINISH) {
            dataSizeView.setText(category.getTotalSizeString());
        }
    }

    public void updateProgress(DownloadStatus status, int progress) {
        progressBar.setProgress(progress);
        // Only list type 1, with a known size, while downloading or paused, shows the partial
        // size; every other case shows the plain total.
        if (listType == 1 && totalSize > 0 && (status == DownloadStatus.DOWNLOADING || status == DownloadStatus.PAUSE)) {
            // Long arithmetic truncates before the float conversion. For example, totalSize
            // 5000000 at 37 percent gives 185000000 / 100 = 1850000, and 1850000 / 1024 / 1024 is
            // about 1.76, printed as "1.8 M".
            float currentSize = totalSize * progress / 100;
            String sizeInfo = String.format("%s / %s", String.format(Locale.CHINA, "%.1f M", currentSize / 1024 / 1024),
                    category.getTotalSizeString());
            dataSizeView.setText(sizeInfo);
            return;
        }
        dataSizeView.setText(category.getTotalSizeString());
    }

    @Override
    public void onClick(View v) {
        DownloadStatus newStatus = DownloadStatus.DEFAULT;
        // Next status is chosen by the ordinal of the current one
        switch (downloadStatus.ordinal()) {
            case 0:
                // Parent rows ask for DOWNLOAD_ALL, and every other row asks for a single
                // download.
                if (category.getItemType() == DrugCategory.TYPE_PARENT) {
                    newStatus = DownloadStatus.DOWNLOAD_ALL;
                } else {
                    newStatus = DownloadStatus.DOWNLOADING;
                }
                break;
            case 2:
                newStatus = DownloadStatus.PAUSE;
                break;
            case 3:
            case 4:
                newStatus = DownloadStatus.DOWNLOADING;
                break;
            case 5:
            case 6:
                newStatus = downloadStatus;
                break;
            default:
                break;
        }
        // With no listener set, the click has no effect.
        if (statusChangeListener != null) {
            statusChangeListener.onStatusChanged(newStatus);
        }
    }

    public void setDownloadStatusChangeListener(OnDownloadStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    /**
     * Receives the status that a click asks for; the view's own display changes only through calls
     * such as updateDownloadStatus.
     */
    public interface OnDownloadStatusChangeListener {
        void onStatusChanged(DownloadStatus status);
    }
}
