// Stand-in for the Kotlin Android Extensions synthetic properties of layout activity_ebm_desc.
package kotlinx.android.synthetic.main.activity_ebm_desc

import android.app.Activity
import cn.sylatec.medicinehelper.R
import cn.sylatec.medicinehelper.common.webtool.CustomActionWebView
import cn.sylatec.medicinehelper.common.widgets.FakeProgressbar

val Activity.progressbar: FakeProgressbar get() = findViewById<FakeProgressbar>(R.id.progressbar)!!
val Activity.webview: CustomActionWebView get() = findViewById<CustomActionWebView>(R.id.webview)!!
