/*
 * Stand-in for ARouter's runtime (com.alibaba.android.arouter.facade.service.DegradeService): the provider told
 * when a path has no route.
 */
package com.alibaba.android.arouter.facade.service;

import android.content.Context;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.template.IProvider;

public interface DegradeService extends IProvider {
    void onLost(Context context, Postcard postcard);
}
