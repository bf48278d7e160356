// Stand-in for the Kotlin Android Extensions synthetic views of layout drugs_bottom_toolbar (View variant).
package kotlinx.android.synthetic.main.drugs_bottom_toolbar.view

import android.view.View
import android.widget.ImageView
import cn.sylatec.medicinehelper.R

val View.iv_menu: ImageView get() = findViewById<ImageView>(R.id.iv_menu)!!
val View.iv_menu_single: ImageView get() = findViewById<ImageView>(R.id.iv_menu_single)!!
val View.iv_favor: ImageView get() = findViewById<ImageView>(R.id.iv_favor)!!
val View.iv_share: ImageView get() = findViewById<ImageView>(R.id.iv_share)!!
val View.iv_correct: ImageView get() = findViewById<ImageView>(R.id.iv_correct)!!
