package cn.sylatec.library.picturetool.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the picture tool's screens.
 */
public class BaseActivity extends AppCompatActivity {
}
