/*
 * Makes a ConstraintLayout square, with the width taken from the parent's width spec as its side,
 * and then measures the children with that side in both directions.
 */
package cn.sylatec.medicinehelper.common.widgets

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.View

/**
[SquareConstraintLayout] 以宽为边长的正方形布局
 */
class SquareConstraintLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec))

        // With a width spec of EXACTLY or AT_MOST 300 px, measuredWidth is 300 and the children
        // see EXACTLY 300 by 300. Under UNSPECIFIED, getDefaultSize gives 0, so the square is 0 by
        // 0.
        val squareMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        super.onMeasure(squareMeasureSpec, squareMeasureSpec)
    }
}
