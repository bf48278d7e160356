/*
 * Connects PrivilegeDetailActivity's bound view fields to views looked up by id in a source view,
 * and clears those fields again on unbind.
 */
package cn.sylatec.medicinehelper.biz.user;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.sylatec.medicinehelper.R;

public class PrivilegeDetailActivity_ViewBinding implements Unbinder {
  private PrivilegeDetailActivity target;

  /**
   * Each lookup requires a view of the given type at that id; the quoted field name is used in the
   * error if the lookup fails.
   */
  public PrivilegeDetailActivity_ViewBinding(PrivilegeDetailActivity target, View source) {
    this.target = target;

    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    target.mTvDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'mTvDescription'", TextView.class);
    target.mImage1 = Utils.findRequiredViewAsType(source, R.id.iv_1, "field 'mImage1'", ImageView.class);
    target.mImage2 = Utils.findRequiredViewAsType(source, R.id.iv_2, "field 'mImage2'", ImageView.class);
    target.mImage3 = Utils.findRequiredViewAsType(source, R.id.iv_3, "field 'mImage3'", ImageView.class);
    target.mImage4 = Utils.findRequiredViewAsType(source, R.id.iv_4, "field 'mImage4'", ImageView.class);
  }

  @Override
  public void unbind() {
    PrivilegeDetailActivity target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvTitle = null;
    target.mTvDescription = null;
    target.mImage1 = null;
    target.mImage2 = null;
    target.mImage3 = null;
    target.mImage4 = null;
  }
}
