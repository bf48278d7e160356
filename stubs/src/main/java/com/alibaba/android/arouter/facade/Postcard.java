/*
 * Stand-in for ARouter's runtime (com.alibaba.android.arouter.facade.Postcard): one navigation request, a route
 * path with the extras for its target. navigation() hands it to ARouter, which starts the activity or returns the
 * fragment or provider the path leads to.
 */
package com.alibaba.android.arouter.facade;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.launcher.ARouter;

public final class Postcard extends RouteMeta {

    private final Bundle mBundle = new Bundle();
    private int flags = 0;

    public Postcard(String path) {
        setPath(path);
        setGroup(groupOf(path));
    }

    /** The first segment of "/group/name", or "" when the path has no such form. */
    private static String groupOf(String path) {
        if (path == null || !path.startsWith("/")) {
            return "";
        }
        int end = path.indexOf('/', 1);
        return end > 1 ? path.substring(1, end) : "";
    }

    public Bundle getExtras() {
        return mBundle;
    }

    public int getFlags() {
        return flags;
    }

    public Postcard withFlags(int flag) {
        this.flags = flag;
        return this;
    }

    public Postcard withString(String key, String value) {
        mBundle.putString(key, value);
        return this;
    }

    public Postcard withInt(String key, int value) {
        mBundle.putInt(key, value);
        return this;
    }

    public Postcard withLong(String key, long value) {
        mBundle.putLong(key, value);
        return this;
    }

    public Postcard withBoolean(String key, boolean value) {
        mBundle.putBoolean(key, value);
        return this;
    }

    public Object navigation() {
        return navigation(null);
    }

    public Object navigation(Context context) {
        return ARouter.getInstance().navigation(context, this, -1);
    }

    public void navigation(Activity mContext, int requestCode) {
        ARouter.getInstance().navigation(mContext, this, requestCode);
    }

    @Override
    public String toString() {
        return "Postcard{path=" + getPath() + ", extras=" + mBundle + ", flags=" + flags + "}";
    }
}
