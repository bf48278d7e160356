/*
 * Stand-in for ARouter's runtime (com.alibaba.android.arouter.facade.template.IProvider): a service that a route
 * path hands out. ARouter's own runtime finds its routes by scanning dex files, which the JVM cannot do.
 */
package com.alibaba.android.arouter.facade.template;

import android.content.Context;

public interface IProvider {
    /** Called once, before the provider is first handed out. */
    void init(Context context);
}
