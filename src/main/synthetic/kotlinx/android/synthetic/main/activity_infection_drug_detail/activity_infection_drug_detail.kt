// Stand-in for the Kotlin Android Extensions synthetic properties of layout activity_infection_drug_detail.
package kotlinx.android.synthetic.main.activity_infection_drug_detail

import android.app.Activity
import android.widget.ImageView
import cn.sylatec.medicinehelper.R
import cn.sylatec.medicinehelper.common.webtool.DrugsWebView
import cn.sylatec.medicinehelper.common.widgets.FakeProgressbar

/**
 * Each property runs findViewById again on every read and keeps nothing between reads. The !!
 * turns an id absent from the activity's current layout into a thrown exception.
 */
val Activity.iv_favor: ImageView get() = findViewById<ImageView>(R.id.iv_favor)!!
val Activity.iv_share: ImageView get() = findViewById<ImageView>(R.id.iv_share)!!
val Activity.webview: DrugsWebView get() = findViewById<DrugsWebView>(R.id.webview)!!
/**
 * Read it only after setContentView has attached a layout holding this id.
 */
val Activity.web_load_progress: FakeProgressbar get() = findViewById<FakeProgressbar>(R.id.web_load_progress)!!
