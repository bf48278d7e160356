/*
 * Opens ProPayDialog for a given entrance and passes the caller's callback into it; it is
 * registered under an ARouter path, and init does nothing.
 */
package cn.sylatec.medicinehelper.user.biz.pro;

import com.alibaba.android.arouter.facade.annotation.Route;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import cn.sylatec.medicinehelper.common.service.ProPayService;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;

@Route(path = "/service/propay")
public class ProPayServiceImpl implements ProPayService {

    @Override
    public void init(Context context) {

    }

    @Override
    public void startPay(FragmentActivity activity, String entrance, ProPayCallback listener) {
        // A finishing activity gets no dialog, so the callback is then never invoked.
        if (!activity.isFinishing()) {
            ProPayDialog dialog = ProPayDialog.newInstance(entrance);
            dialog.setListener(listener);
            FragmentUtils.addDialogFragment(activity, dialog, "ProPayDialog");
        }
    }
}
