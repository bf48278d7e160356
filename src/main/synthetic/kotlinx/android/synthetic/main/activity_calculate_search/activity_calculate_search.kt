// Stand-in for the Kotlin Android Extensions synthetic properties of layout activity_calculate_search.
package kotlinx.android.synthetic.main.activity_calculate_search

import android.app.Activity
import android.support.v7.widget.RecyclerView
import cn.sylatec.medicinehelper.R

val Activity.rl_result: RecyclerView get() = findViewById<RecyclerView>(R.id.rl_result)!!
