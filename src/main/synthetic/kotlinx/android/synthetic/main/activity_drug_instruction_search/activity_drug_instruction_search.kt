// Stand-in for the Kotlin Android Extensions synthetic properties of layout activity_drug_instruction_search.
package kotlinx.android.synthetic.main.activity_drug_instruction_search

import android.support.v7.widget.RecyclerView
import cn.sylatec.medicinehelper.R

val android.app.Activity.rl_result: RecyclerView get() = findViewById<RecyclerView>(R.id.rl_result)!!
