/*
 * Connects SettingsActivity to its layout. The constructor looks up each view by id, stores it in
 * the activity's fields, and attaches click listeners that call the activity's handlers. It keeps
 * the clickable views so that unbind can detach their listeners and null every field, after which
 * this binding cannot be used again.
 */
package cn.sylatec.medicinehelper.biz.user;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.sylatec.medicinehelper.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind; a null value afterwards marks the binding as cleared.
   */
  private SettingsActivity target;

  /**
   * The clickable views are kept only so that unbind can remove their listeners.
   */
  private View viewLogout;

  private View viewCheckUpdate;

  private View viewClearCache;

  private View viewDeleteXdb;

  public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws an exception naming the field if the id is missing from the
    // layout or the view has another type.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.nameView = Utils.findRequiredViewAsType(source, R.id.setting_username, "field 'nameView'", TextView.class);
    target.mCheckBox = Utils.findRequiredViewAsType(source, R.id.setting_pushSwitch, "field 'mCheckBox'", AppCompatCheckBox.class);
    target.mTvCacheSize = Utils.findRequiredViewAsType(source, R.id.cache_total_size, "field 'mTvCacheSize'", TextView.class);
    target.mTvXdbSize = Utils.findRequiredViewAsType(source, R.id.xdb_size, "field 'mTvXdbSize'", TextView.class);
    view = Utils.findRequiredView(source, R.id.setting_logout, "method 'onLogout'");
    viewLogout = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a double tap runs the handler
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onLogout();
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_checkUpdate, "method 'onCheckUpdate'");
    viewCheckUpdate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCheckUpdate();
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_clearCache, "method 'onClearGuideClinic'");
    viewClearCache = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClearGuideClinic();
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_delete_xdb, "method 'onClickDeleteXdb'");
    viewDeleteXdb = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickDeleteXdb();
      }
    });
  }

  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    // A second call to unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.nameView = null;
    target.mCheckBox = null;
    target.mTvCacheSize = null;
    target.mTvXdbSize = null;

    // Removing the listeners drops their references to the activity.
    viewLogout.setOnClickListener(null);
    viewLogout = null;
    viewCheckUpdate.setOnClickListener(null);
    viewCheckUpdate = null;
    viewClearCache.setOnClickListener(null);
    viewClearCache = null;
    viewDeleteXdb.setOnClickListener(null);
    viewDeleteXdb = null;
  }
}
