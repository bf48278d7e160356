/*
 * Forwards the incoming intent's data URI to MainActivity when MyApplication.initialized is true,
 * otherwise to DrugLaunchActivity. It tags the intent with jump_from_type "jump_from_export", then
 * finishes itself so it leaves no screen behind.
 */
package cn.sylatec.medicinehelper.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.sylatec.medicinehelper.MyApplication;

/**
 * 外部（微信消息等）带 dxy-drugs:// 链接打开应用的入口：应用已启动时交给首页处理链接，
 * 否则先走启动页，再由启动页把链接带给首页
 */
public class ExportHandleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MyApplication.initialized ? MainActivity.class : DrugLaunchActivity.class);
        intent.setData(getIntent().getData());
        intent.putExtra("jump_from_type", "jump_from_export");
        // setFlags replaces all earlier flags, so NEW_TASK is the only flag on the forwarded
        // intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
