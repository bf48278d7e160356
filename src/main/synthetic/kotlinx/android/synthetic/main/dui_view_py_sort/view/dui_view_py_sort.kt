// Stand-in for the Kotlin Android Extensions synthetic views of layout dui_view_py_sort (View variant).
package kotlinx.android.synthetic.main.dui_view_py_sort.view

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import cn.sylatec.medicinehelper.R
import cn.sylatec.medicinehelper.common.widgets.PySlideBar

val View.rv_result: RecyclerView get() = findViewById<RecyclerView>(R.id.rv_result)!!
val View.py_slide_bar: PySlideBar get() = findViewById<PySlideBar>(R.id.py_slide_bar)!!
val View.tv_selected_py: TextView get() = findViewById<TextView>(R.id.tv_selected_py)!!
