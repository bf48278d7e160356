// Stand-in for the Kotlin Android Extensions synthetic properties of layout fragment_ebm_home.
package kotlinx.android.synthetic.main.fragment_ebm_home

import android.support.constraint.ConstraintLayout
import android.widget.LinearLayout
import cn.sylatec.medicinehelper.R

/**
 * Looked up inside the fragment's root view on each read. Before onCreateView or after
 * onDestroyView, view!! throws.
 */
val android.support.v4.app.Fragment.search: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.search)!!
/**
 * The cl_ entries are typed as ConstraintLayout, so their layout-specific members are reachable
 * without a cast.
 */
val android.support.v4.app.Fragment.cl_dose: ConstraintLayout get() = view!!.findViewById<ConstraintLayout>(R.id.cl_dose)!!
val android.support.v4.app.Fragment.cl_instructions: ConstraintLayout get() = view!!.findViewById<ConstraintLayout>(R.id.cl_instructions)!!
val android.support.v4.app.Fragment.cl_patient: ConstraintLayout get() = view!!.findViewById<ConstraintLayout>(R.id.cl_patient)!!
