/*
 * Shows a full-width dialog pinned to the bottom of the screen, inflating the layout held in
 * layoutResId and handing the new view to an optional OnViewCreatedListener. The layout, height,
 * dim amount and outside-tap flag live in fields that onSaveInstanceState writes and onCreate
 * reads back, so a recreated fragment keeps them. The listener is not saved, so after recreation
 * it is null and notifyViewCreated does nothing until it is set again. onStart applies the size,
 * dim and gravity to the window each time the dialog starts.
 */
package cn.sylatec.medicinehelper.common.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.sylatec.medicinehelper.common.AppResources;

/**
 * 自定义底部弹窗
 */
public class BottomDialog extends DialogFragment {
    private int layoutResId;
    //对话框高度
    private int height = -1;
    //遮罩层透明度
    private float dimAmount = 0.2f;
    //是否可点击外部取消
    private boolean cancelOnTouchOutside = true;

    private String tag = "base_bottom_dialog";
    private OnViewCreatedListener listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built.
        setStyle(STYLE_NO_TITLE, AppResources.StyleRes.BottomDialog);
        // Keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            layoutResId = savedInstanceState.getInt("bottom_layout_res");
            height = savedInstanceState.getInt("bottom_height");
            dimAmount = savedInstanceState.getFloat("bottom_dim");
            cancelOnTouchOutside = savedInstanceState.getBoolean("bottom_cancel_outside");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("bottom_layout_res", layoutResId);
        outState.putInt("bottom_height", height);
        outState.putFloat("bottom_dim", dimAmount);
        outState.putBoolean("bottom_cancel_outside", cancelOnTouchOutside);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(isCancelOnTouchOutside());
        // Passing the container with attach false resolves the root's layout attributes without
        // adding the view to it.
        View view = inflater.inflate(getLayoutResId(), container, false);
        notifyViewCreated(view);
        return view;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    public void notifyViewCreated(View view) {
        if (listener != null) {
            listener.onViewCreated(view);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //调整大小及位置
        Window window = getDialog().getWindow();
        // Runs in onStart, after the window exists, so these attributes override the theme's size
        // and position.
        WindowManager.LayoutParams attributes = window.getAttributes();
        //透明度
        attributes.dimAmount = getDimAmount();
        //宽度
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        //高度
        if (getHeight() > 0) {
            // Example: height 600 gives a 600-pixel window; 0 or the default -1 falls to
            // WRAP_CONTENT.
            attributes.height = getHeight();
        } else {
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        //底部显示
        attributes.gravity = Gravity.BOTTOM;
        window.setAttributes(attributes);
    }

    public float getDimAmount() {
        return dimAmount;
    }

    public int getHeight() {
        return height;
    }

    public boolean isCancelOnTouchOutside() {
        return cancelOnTouchOutside;
    }

    /**
     * View被建立视图回调接口
     * 主要回调给调用者
     */
    public interface OnViewCreatedListener {
        void onViewCreated(View view);
    }
}
