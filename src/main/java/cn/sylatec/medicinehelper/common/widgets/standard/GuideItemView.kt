/*
 * Fills one list row (title, tags, maker description, date, divider) from one of four model types.
 * Each bind method looks up the inflated children by id on every call and sets their text and
 * visibility. A null model leaves the row as it was, and fields a method does not touch keep what
 * an earlier bind set, which matters when rows are reused. Dates come from different sources:
 * GuideItem parses a string by two patterns and then as a number, GuideVariant and FavoriteBean
 * format a numeric timestamp, and FavoriteItem shows its text as stored.
 */
package cn.sylatec.medicinehelper.common.widgets.standard

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import cn.sylatec.medicinehelper.common.R
import cn.sylatec.medicinehelper.common.model.FavoriteBean
import cn.sylatec.medicinehelper.common.model.FavoriteItem
import cn.sylatec.medicinehelper.common.model.GuideItem
import cn.sylatec.medicinehelper.common.model.variant.GuideVariant
import cn.sylatec.medicinehelper.common.util.DateUtils
import java.text.ParseException
import java.util.Date

/**
 * 指南item view
 */
class GuideItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
	: FrameLayout(context, attrs, defStyleAttr) {

	init {
		// Attaches view_guide_item as a child, so the bind methods' findViewById calls can
		// resolve.
		View.inflate(context, R.layout.view_guide_item, this)
	}

	fun bindGuideItem(item: GuideItem?) {
		if (item == null) return
		findViewById<TextView>(R.id.tv_title)!!.text = item.title
		findViewById<TextView>(R.id.tvTagPro)!!.visibility = if (item.newSign) View.VISIBLE else View.GONE

		// guideType 2 and 3 map to tag labels; 1 and any other value give an empty string, which
		// hides the tag below.
		val tagExplain = when (item.guideType) {
			1 -> ""
			2 -> "译文"
			3 -> "解读"
			else -> ""
		}

		if (!TextUtils.isEmpty(tagExplain)) {
			findViewById<TextView>(R.id.tvTagExplain)!!.also {
				it.text = tagExplain
				it.visibility = View.VISIBLE
			}
		} else {
			findViewById<TextView>(R.id.tvTagExplain)!!.visibility = View.GONE
		}

		// Only a download value of exactly 1 shows the icon; 0 or 2 both hide it.
		findViewById<ImageView>(R.id.tvTagDownload)!!.visibility = if (item.download == 1) View.VISIBLE else View.GONE

		val maker = item.getShowingMakerInfo()
		if (!TextUtils.isEmpty(maker)) {
			findViewById<TextView>(R.id.tv_description)!!.also {
				it.text = maker
				it.visibility = View.VISIBLE
			}
		} else {
			findViewById<TextView>(R.id.tv_description)!!.visibility = View.GONE
		}

		// The outer catch swallows any failure, for example a non-numeric publishDate reaching
		// toLong, and leaves tv_date as it was.
		try {
			if (!TextUtils.isEmpty(item.publishDate)) {
				// Tries "yyyy-MM-dd" first, then the pattern with time, and finally reads the
				// string as epoch milliseconds, so a string of digits alone falls through to
				// Date(Long).
				val date: Date? = try {
					DateUtils.parseDate(item.publishDate, "yyyy-MM-dd")
				} catch (e: ParseException) {
					try {
						DateUtils.parseDate(item.publishDate, "yyyy-MM-dd hh:mm:ss")
					} catch (e: Exception) {
						Date(item.publishDate.toLong())
					}
				}

				// A null date hides tv_date. An empty publishDate skips this block, so tv_date is
				// not touched.
				if (date != null) {
					DateUtils.formatDate(date, "yyyy-MM-dd").also { dateStr ->
						findViewById<TextView>(R.id.tv_date)!!.also {
							it.text = if (TextUtils.isEmpty(dateStr)) "" else dateStr
							it.visibility = View.VISIBLE
						}
					}
				} else {
					findViewById<TextView>(R.id.tv_date)!!.visibility = View.GONE
				}
			}
		} catch (e: Exception) {

		}
	}

	fun bindGuideVariant(variant: GuideVariant?) {
		if (variant == null) return

		findViewById<TextView>(R.id.tv_title)!!.text = variant.title
		findViewById<TextView>(R.id.tvTagPro)!!.visibility = if (variant.newSign) View.VISIBLE else View.GONE

		val tagExplain = when (variant.guideType) {
			1 -> ""
			2 -> "译文"
			3 -> "解读"
			else -> ""
		}

		if (!TextUtils.isEmpty(tagExplain)) {
			findViewById<TextView>(R.id.tvTagExplain)!!.also {
				it.text = tagExplain
				it.visibility = View.VISIBLE
			}
		} else {
			findViewById<TextView>(R.id.tvTagExplain)!!.visibility = View.GONE
		}

		findViewById<ImageView>(R.id.tvTagDownload)!!.visibility = if (variant.download == 1) View.VISIBLE else View.GONE

		val maker = variant.getShowingMakerInfo()
		if (!TextUtils.isEmpty(maker)) {
			findViewById<TextView>(R.id.tv_description)!!.text = maker
			findViewById<TextView>(R.id.tv_description)!!.visibility = View.VISIBLE
		} else {
			findViewById<TextView>(R.id.tv_description)!!.visibility = View.GONE
		}

		try {
			// A publishDate of 0 or less gives an empty string while tv_date stays visible.
			// tv_date is hidden only when formatTimestamp throws.
			val dateStr = if (variant.publishDate > 0) {
				DateUtils.formatTimestamp(variant.publishDate, "yyyy-MM-dd")
			} else {
				""
			}

			findViewById<TextView>(R.id.tv_date)!!.also {
				it.text = if (TextUtils.isEmpty(dateStr)) "" else dateStr
				it.visibility = View.VISIBLE
			}

		} catch (e: Exception) {
			findViewById<TextView>(R.id.tv_date)!!.visibility = View.GONE
		}
	}

	/**
	 * withDetail picks between showing the maker and a year-month date, or showing tvTagPro,
	 * hiding the description and showing a year label.
	 */
	fun bindFavoriteBean(bean: FavoriteBean?, withDetail: Boolean) {
		if (bean == null) return

		findViewById<TextView>(R.id.tv_title)!!.text = bean.title
		findViewById<ImageView>(R.id.tvTagDownload)!!.visibility = if (bean.isCached) View.VISIBLE else View.GONE

		if (withDetail) {
			val maker = bean.getShowingMakerInfo()
			if (!TextUtils.isEmpty(maker)) {
				findViewById<TextView>(R.id.tv_description)!!.text = maker
				findViewById<TextView>(R.id.tv_description)!!.visibility = View.VISIBLE
			} else {
				findViewById<TextView>(R.id.tv_description)!!.visibility = View.GONE
			}

			try {
				val dateStr = if (!TextUtils.isEmpty(bean.publishDate)) {
					// toLong throws NumberFormatException on a non-numeric string. The catch below
					// handles it by hiding tv_date.
					DateUtils.formatTimestamp(bean.publishDate.toLong(), "yyyy-MM")
				} else {
					""
				}

				findViewById<TextView>(R.id.tv_date)!!.also {
					it.text = if (TextUtils.isEmpty(dateStr)) "" else dateStr
					it.visibility = View.VISIBLE
				}

			} catch (e: Exception) {
				findViewById<TextView>(R.id.tv_date)!!.visibility = View.GONE
			}
		} else {
			// This branch sets the text of tv_date but not its visibility, so a GONE left by an
			// earlier bind stays.
			findViewById<TextView>(R.id.tvTagPro)!!.visibility = View.VISIBLE
			findViewById<TextView>(R.id.tv_description)!!.visibility = View.GONE
			findViewById<TextView>(R.id.tv_date)!!.text =
					if (!TextUtils.isEmpty(bean.year)) "年份：${bean.year}" else ""
		}
	}

	fun bindFavoriteItem(item: FavoriteItem?, withDetail: Boolean) {
		if (item == null) return

		findViewById<TextView>(R.id.tv_title)!!.text = item.title
		findViewById<ImageView>(R.id.tvTagDownload)!!.visibility = if (item.cached) View.VISIBLE else View.GONE

		if (withDetail) {
			// An empty publishUnit shows a fixed placeholder instead. This branch does not set
			// visibility, so the description stays hidden if an earlier bind hid it.
			findViewById<TextView>(R.id.tv_description)!!.text = if (TextUtils.isEmpty(item.publishUnit)) "示例机构" else item.publishUnit
		} else {
			findViewById<TextView>(R.id.tv_description)!!.visibility = View.GONE
		}

		// publishTime is shown as stored, with no parsing or formatting. tvTagPro and tvTagExplain
		// are not touched here.
		findViewById<TextView>(R.id.tv_date)!!.text = item.publishTime
	}

	fun setDividerVisible(visible: Boolean) {
		// INVISIBLE instead of GONE keeps the divider's space, so the row height is the same
		// whether the divider shows or not.
		findViewById<View>(R.id.line_div_narrow_e8)!!.visibility = if (visible) View.VISIBLE else View.INVISIBLE
	}

}
