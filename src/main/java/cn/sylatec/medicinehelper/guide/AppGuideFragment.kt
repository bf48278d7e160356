/*
 * Shows one page of the first-launch guide, chosen by the position passed to newInstance. The
 * position is stored in the fragment arguments, read back once the view exists, and mapped to a
 * headline, a description and an image. Only the last page, position 3, shows an entry button, and
 * its click goes to the host activity through GuideListener.
 */
package cn.sylatec.medicinehelper.guide

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.sylatec.medicinehelper.R
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment

class AppGuideFragment : BaseFragment() {

  /**
   * Set in onAttach only when the host implements GuideListener. If it does not, clicking the
   * entry button throws, because this lateinit is still unset.
   */
  private lateinit var listener: GuideListener

  companion object {
    @JvmStatic
    fun newInstance(position: Int): AppGuideFragment {
      val fragment = AppGuideFragment()
      fragment.arguments = Bundle().apply {
        // Fragment arguments survive recreation, so the page position is kept when the system
        // rebuilds the fragment.
        putInt("_p", position)
      }
      return fragment
    }
  }

  override fun onAttach(context: Context?) {
    super.onAttach(context)
    if (context is GuideListener) {
      listener = context
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_app_guide, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // This runs after the view exists, because bindContent looks up every widget through
    // the fragment's view, which is null before onCreateView returns.
    bindContent()
  }

  private fun bindContent() {
    //拿到这个页面的position
    val position = arguments?.getInt("_p") ?: 0

    //准备要显示的文字、图片Id和是否显示入口
    var headText = ""
    var descText = ""
    var imageId = 0
    var isShowEntrance: Boolean

    //根据position 控制我们的内容变化
    when (position) {
      0 -> {
        headText = "视觉升级"
        descText = "人性化设计，浏览舒服"
        imageId = R.drawable.guide_image1
        isShowEntrance = false
      }
      1 -> {
        headText = "功能全面"
        descText = "数据标准化，场景丰富"
        imageId = R.drawable.guide_image2
        isShowEntrance = false
      }
      2 -> {
        headText = "搜索优化"
        descText = "更短的时间，更精确的结果"
        imageId = R.drawable.guide_image3
        isShowEntrance = false
      }
      3 -> {
        headText = "离线数据"
        descText = "想看就看，自由掌控"
        imageId = R.drawable.guide_image4
        isShowEntrance = true
      }
      else -> {
        imageId = 0
        isShowEntrance = false
      }
    }

    //把数据赋值
    headText.also {
      view!!.findViewById<TextView>(R.id.headText)!!.text = it
    }

    descText.also {
      view!!.findViewById<TextView>(R.id.descText)!!.text = it
    }

    imageId.also {
      view!!.findViewById<ImageView>(R.id.ivHaveALook)!!.setImageResource(it)
    }

    //需要显示入口时 显示并设置点击
    if (isShowEntrance) {
      view!!.findViewById<TextView>(R.id.buttonRightNow)!!.visibility = View.VISIBLE
      view!!.findViewById<TextView>(R.id.buttonRightNow)!!.setOnClickListener {
        listener.onRightNowClick()
      }
    } else {
      // GONE rather than INVISIBLE, so the hidden button takes no layout space.
      view!!.findViewById<TextView>(R.id.buttonRightNow)!!.visibility = View.GONE
    }

  }
}
