/*
 * Registered with ARouter at /common/degrade as its degrade service, so when a route lookup fails,
 * onLost shows a toast saying the target page cannot be found; init does nothing.
 */
package cn.sylatec.medicinehelper.common.arouter;

import android.content.Context;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.util.ToastUtil;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.facade.service.DegradeService;

@Route(path = "/common/degrade")
public class DrugsDegradeService implements DegradeService {

  @Override
  public void onLost(Context context, Postcard postcard) {
    ToastUtil.show(CommonApplication.appContext, "找不到目标页面");
  }

  @Override
  public void init(Context context) {

  }
}
