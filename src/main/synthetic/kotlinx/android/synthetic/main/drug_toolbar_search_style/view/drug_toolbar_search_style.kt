// Stand-in for the Kotlin Android Extensions synthetic properties of layout drug_toolbar_search_style (view variant).
package kotlinx.android.synthetic.main.drug_toolbar_search_style.view

import android.widget.ImageView
import cn.sylatec.medicinehelper.R

val android.view.View.iv_back: ImageView get() = findViewById<ImageView>(R.id.iv_back)!!
