/*
 * Stand-in for the PDF reader module (route /reader/reader/pdfdocument), which is not in the tree: it renders
 * nothing. It finds the file GuidePDFDownloadActivity kept for the pdf_type (1001 guide, 1002 super instruction)
 * and id it is given, and shows the title, the file's name and its size ("587 字节"), or 文件不存在.
 * Compiled into the app module (app/pom.xml), as it calls the app's FilePaths.
 */
package cn.sylatec.medicinehelper.reader;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;

import cn.sylatec.medicinehelper.common.base.activity.BaseActivity;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.util.DensityUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

import java.io.File;

@Route(path = "/reader/reader/pdfdocument")
public class PdfDocumentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pdfType = getIntent().getIntExtra("pdf_type", 1001);
        long id = getIntent().getLongExtra("id", -1);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // the toolbar as the app's layouts give it: ?attr/actionBarSize high
        TypedValue actionBarSize = new TypedValue();
        getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.actionBarSize, actionBarSize, true);
        Toolbar toolbar = new Toolbar(this);
        content.addView(toolbar, ViewGroup.LayoutParams.MATCH_PARENT,
                TypedValue.complexToDimensionPixelSize(actionBarSize.data, getResources().getDisplayMetrics()));
        setContentView(content);
        DrugsToolbarView toolbarView = new DrugsToolbarView(this);
        toolbarView.setTitle(getIntent().getStringExtra("title"));
        initToolbar(toolbar, toolbarView);

        String path = pdfType == 1001 ? FilePaths.getVersionedGuidePath(id)
                : pdfType == 1002 ? FilePaths.getSuperInstructionPath(id) : null;
        File file = path == null ? null : new File(path);
        if (file != null && file.isFile()) {
            addLine(content, file.getName());
            addLine(content, file.length() + " 字节");
            addLine(content, "不显示 PDF 内容");
        } else {
            addLine(content, "文件不存在");
        }
    }

    private void addLine(LinearLayout content, String text) {
        TextView line = new TextView(this);
        line.setText(text);
        line.setTextSize(16);
        int padding = DensityUtil.dp2px(this, 16);
        line.setPadding(padding, padding / 2, padding, padding / 2);
        content.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
