/*
 * Shows a step indicator with a title and description for a status level, and hides itself for
 * levels it does not display. Initial values come from XML attributes in the constructor; later,
 * setStatusFromFlags turns three booleans into a level and setDXYHCPStatus decides visibility and
 * updates the indicator and texts together.
 */
package cn.sylatec.sso.v2.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.sso.v2.R;

public class DXYHCPLayout extends LinearLayout {

    private DXYHCPStatusView statusView;
    private TextView titleView;
    private TextView descView;

    public DXYHCPLayout(Context context) {
        this(context, null);
    }

    public DXYHCPLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DXYHCPLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.sso_custom_view_dxy_hcp, this);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.DXYHCPLayout, defStyleAttr, 0);
        // Attribute defaults: status 1, status text size 36 px, and the sso_color resource as the
        // status colour.
        int status = ta.getInt(R.styleable.DXYHCPLayout_dxy_hcp_status, 1);
        int textSize = ta.getDimensionPixelSize(R.styleable.DXYHCPLayout_dxy_hcp_statusTextSize, 36);
        int statusColor = ta.getColor(R.styleable.DXYHCPLayout_dxy_hcp_statusColor, getResources().getColor(R.color.sso_color));
        ta.recycle();

        statusView = (DXYHCPStatusView) findViewById(R.id.status);
        statusView.setProgress(status);
        statusView.setStatusTextSize(textSize);
        statusView.setStatusColor(statusColor);

        titleView = (TextView) findViewById(R.id.title);
        descView = (TextView) findViewById(R.id.desc);
        // The title and description views must be found before this call, which writes into them.
        setDXYHCPTitleAndDesc(status);

        // Three step labels are given, one for each of the levels 1 to 3 that
        // setDXYHCPTitleAndDesc handles.
        statusView.setTitles(new String[] {getContext().getString(R.string.sso_hcp_status_text_1), getContext().getString(R.string.sso_hcp_status_text_2), getContext().getString(R.string.sso_hcp_status_text_3)});
    }

    private void setDXYHCPTitleAndDesc(int currentIndex) {
        int titleId = 0;
        int descId = 0;
        switch (currentIndex) {
            case 1:
                titleId = R.string.sso_hcp_title_1;
                descId = R.string.sso_hcp_desc_1;
                break;
            case 2:
                titleId = R.string.sso_hcp_title_2;
                descId = R.string.sso_hcp_desc_2;
                break;
            case 3:
                titleId = R.string.sso_hcp_title_3;
                descId = R.string.sso_hcp_desc_3;
                break;
        }
        titleView.setText(titleId);
        descView.setText(descId);
    }

    /**
     * The flags are checked in order and each one counts only when the ones before it are true:
     * (true, true, true) gives 3, (true, true, false) gives 2, (true, false, any) gives 1, and
     * false in the first flag gives 0 whatever the others are.
     */
    public void setStatusFromFlags(boolean hasMsnTrailStatus,
                                   boolean hasQualificationStatus,
                                   boolean hasVerification) {
        if (hasMsnTrailStatus) {
            if (hasQualificationStatus) {
                if (hasVerification) {
                    setDXYHCPStatus(3);
                } else {
                    setDXYHCPStatus(2);
                }
            } else {
                setDXYHCPStatus(1);
            }
        } else {
            setDXYHCPStatus(0);
        }
    }

    /**
     * @param status 0, 1, 2, 3
     */
    private void setDXYHCPStatus(int status) {
        // Only 1 and 2 make the layout visible and update the indicator and texts; any other
        // value, including 0 and 3, sets it to GONE and leaves the indicator and texts as they
        // were.
        switch (status) {
            case 1:
            case 2:
                setVisibility(VISIBLE);
                statusView.updateStatus(status);
                setDXYHCPTitleAndDesc(status);
                break;
            default:
                setVisibility(GONE);
                break;
        }
    }
}
