/*
 * Builds the terms-agreement row in code: a check box with fixed Chinese text followed by a
 * DXYServiceView, laid out horizontally. Callers read the box through isProtocolChecked or listen
 * through setOnCheckedChangeListener, since the box itself isn't exposed.
 */
package cn.sylatec.sso.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * The "I agree to the service terms" row: a check box and the terms link (a DXYServiceView).
 */
public class DXYProtocolView extends LinearLayout {

    private final CheckBox checkBox;

    public DXYProtocolView(Context context) {
        this(context, null);
    }

    public DXYProtocolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        checkBox = new CheckBox(context);
        // Starts checked, so isProtocolChecked returns true until the user unticks it.
        checkBox.setChecked(true);
        checkBox.setText("我已阅读并同意");
        addView(checkBox);
        addView(new DXYServiceView(context));
    }

    public boolean isProtocolChecked() {
        return checkBox.isChecked();
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(listener);
    }
}
