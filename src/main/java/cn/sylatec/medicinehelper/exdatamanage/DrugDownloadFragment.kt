/*
 * Shows drug categories as a download list of leading parent rows followed by child rows, and
 * turns row taps into start, pause, cancel or delete actions that it passes to
 * DrugDownloadPresenter. Row state lives in the adapter's DrugCategory items, which the presenter
 * is expected to index in the same order. ProgressHandler brings download progress, finish, error
 * and storage-warning messages back to the UI. After every status change, onDataChanged recomputes
 * the parent rows from their children. Categories arrive through the "cats_" argument set by
 * newInstance, and onDestroyView hands paused rows to the presenter.
 */
package cn.sylatec.medicinehelper.exdatamanage

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DownloadStatus
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DrugCategory
import cn.sylatec.medicinehelper.common.util.DialogUtils
import cn.sylatec.medicinehelper.common.util.ToastUtil
import com.afollestad.materialdialogs.MaterialDialog
import java.lang.ref.WeakReference

class DrugDownloadFragment : BaseDownloadFragment<DrugDownloadPresenter<DrugDownloadContract.DrugDownloadView>>() {

	/**
	 * 列表中的分类数量
	 */
	override val downloadCount: Int
		get() = adapter.data.size

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// The key must match the one written by newInstance.
		categoryList.addAll(arguments?.get("cats_") as ArrayList<DrugCategory>)

		presenter = DrugDownloadPresenter()
		presenter.attachView(activity!!, this)

		updateAllView.visibility = View.GONE
	}

	override fun showCategories(categoryInfo: List<DrugCategory>) {
		super.showCategories(categoryInfo)
		adapter.addData(categoryInfo)

		onDataChanged()
		adjustFootPadding()
	}

	/**
	 * Only the first row whose cateId matches is reset; if no row matches, nothing changes.
	 */
	fun resetCategoryStatus(cateId: Int) {
		for (i in 0 until adapter.data.size) {
			val category = adapter.data[i]
			if (category.cateId == cateId) {
				category.status = DownloadStatus.DEFAULT
				adapter.updateItemStatus(i, DownloadStatus.DEFAULT)
				adapter.updateProgress(i, 0)
				onDataChanged()
				break
			}
		}
	}

	override fun onDataChanged() {
		super.onDataChanged()

		// An empty list has no parent rows to update.
		if (adapter.data.isEmpty()) {
			return
		}
		val hasPending = hasPendingCategory()

		// 只处理列表开头 itemType 为 2 的条目
		for (i in 0 until adapter.data.size) {
			val category = adapter.data[i]
			if (category.itemType == DrugCategory.TYPE_PARENT) {

				if (hasPending) {
					category.status = DownloadStatus.DEFAULT
				} else {
					category.status = DownloadStatus.DOWNLOAD_ALL
				}
				adapter.notifyItemChanged(i)
			} else {
				return
			}
		}
	}

	/**
	 * 是否存在 itemType 为 10 且未下载或已暂停的分类
	 */
	private fun hasPendingCategory(): Boolean {
		var hasPending = false
		val rows = adapter.data

		// Keeps scanning after the first match; the result is the same. For example, children
		// [FINISH, PAUSE] give true, while children [FINISH, DOWNLOADING, WAITING] give false.
		for (category in rows) {
			if (category.itemType == DrugCategory.TYPE_CHILD) {

				if (category.status == DownloadStatus.DEFAULT
						|| category.status == DownloadStatus.PAUSE) {
					hasPending = true
				}
			}
		}
		return hasPending
	}

	override fun markDownloading(category: DrugCategory, position: Int) {
		super.markDownloading(category, position)
		presenter.startDownload(category)
	}

	override fun doDownload(category: DrugCategory, position: Int) {
		super.doDownload(category, position)
		presenter.startDownload(category)
	}

	override fun onCategoryDownloaded(category: DrugCategory) {
	}

	override fun onCategoryPaused(category: DrugCategory) {
		presenter.pauseDownload(category)
	}

	override fun onCategoryCancelled(category: DrugCategory) {
		presenter.cancelDownload(category, NoOpAction)
		// The listener is told after the cancel request; if getListener() returns null, nobody is
		// notified.
		getListener()?.onItemChanged(category.cateId)
	}

	override fun onDownloadAll() {
		super.onDownloadAll()
		presenter.downloadAll()
	}

	override fun onCategoryClick(category: DrugCategory, position: Int) {
		// The number of labels sets the dialog shape: two labels mean a choice, one label means a
		// single action, and none (for example an unlisted status) means no dialog.
		var firstLabel = ""
		var secondLabel = ""
		if (category.itemType == DrugCategory.TYPE_CHILD) {
			when (category.status) {
				DownloadStatus.DEFAULT -> firstLabel = "开始下载"
				DownloadStatus.PAUSE -> {
					firstLabel = "开始下载"
					secondLabel = "取消下载"
				}
				DownloadStatus.FINISH -> firstLabel = "删除"
				DownloadStatus.WAITING -> firstLabel = "取消下载"
				DownloadStatus.DOWNLOADING -> {
					firstLabel = "暂停下载"
					secondLabel = "取消下载"
				}
				else -> {
				}
			}

			if (!TextUtils.isEmpty(firstLabel) && !TextUtils.isEmpty(secondLabel)) {
				DialogUtils.showListDialog(mContext, MaterialDialog.ListCallback { _, _, which, _ ->
					if (which == 0) {
						// The status is read when the user picks an option, not when the dialog
						// opened. Option 0 pauses a DOWNLOADING row and otherwise resumes through
						// startUpdate; any other index cancels.
						val status = category.status
						when (status) {
							DownloadStatus.DOWNLOADING -> {
								adapter.updateItemStatus(position, DownloadStatus.PAUSE)
								onCategoryPaused(category)
							}
							else -> {
								startUpdate(category, position)
								trackEvent("click_package_download_popup_start",
										category.cateName, category.recommend)
							}
						}
					} else {
						adapter.updateItemStatus(position, DownloadStatus.DEFAULT)
						adapter.updateProgress(position, 0)
						onCategoryCancelled(category)
						trackEvent("click_package_download_popup_cancel",
								category.cateName, category.recommend)
					}
					onDataChanged()
				}, firstLabel, secondLabel)
			} else if (!TextUtils.isEmpty(firstLabel)) {
				DialogUtils.showListDialog(mContext, MaterialDialog.ListCallback { _, _, _, _ ->
					val status = category.status
					when (status) {
						DownloadStatus.DEFAULT -> {
							startDownload(category, position)
							trackEvent("click_package_download_popup_start",
									category.cateName, category.recommend)
						}
						DownloadStatus.FINISH -> {
							//删除 == 取消
							adapter.updateItemStatus(position, DownloadStatus.DEFAULT)
							adapter.updateProgress(position, 0)
							onCategoryCancelled(category)
						}
						DownloadStatus.WAITING -> {
							//取消下载
							adapter.updateItemStatus(position, DownloadStatus.DEFAULT)
							adapter.updateProgress(position, 0)
							onCategoryCancelled(category)
							trackEvent("click_package_download_popup_cancel",
									category.cateName, category.recommend)
						}
						else -> {
						}
					}
					onDataChanged()
				}, firstLabel)
			}
		} else if (category.itemType == DrugCategory.TYPE_PARENT) {
			// A parent row only offers "download all" while it shows DEFAULT and some child is
			// still DEFAULT or PAUSE.
			if (category.status == DownloadStatus.DEFAULT && hasPendingCategory()) {
				DialogUtils.showListDialog(mContext, MaterialDialog.ListCallback { _, _, _, _ -> startDownloadAll() }, "开始下载")
			}
		}
	}

	override val mode: Int
		get() = 1

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The handler is created in onCreate, before any view exists, so progress messages have a
		// target as soon as downloads start.
		downloadHandler = ProgressHandler(this)
	}

	override fun onDestroyView() {
		super.onDestroyView()

		// Only PAUSE rows are collected, and the presenter is called only when at least one
		// exists.
		val paused = ArrayList<DrugCategory>()
		for (category in adapter.data) {
			if (category.status == DownloadStatus.PAUSE) {
				paused.add(category)
			}
		}
		if (!paused.isEmpty()) {
			presenter.saveProgress(paused)
		}
	}

	/**
	 * Passed as the Action argument of cancelDownload; running it does nothing, so a cancel
	 * started here triggers no extra step.
	 */
	private object NoOpAction : io.reactivex.functions.Action {
		override fun run() {
			// no-op
		}
	}

	companion object {

		fun newInstance(categories: ArrayList<DrugCategory>): DrugDownloadFragment {
			val downloadFragment = DrugDownloadFragment()
			val args = Bundle()
			args.putParcelableArrayList("cats_", categories)
			downloadFragment.arguments = args
			return downloadFragment
		}
	}

	private class ProgressHandler(fragment: DrugDownloadFragment) : Handler() {

		/**
		 * The weak reference lets the fragment be collected while messages are still queued; after
		 * that, handleMessage drops them.
		 */
		private val fragmentRef = WeakReference(fragment)

		override fun handleMessage(msg: Message) {
			super.handleMessage(msg)
			val fragment = fragmentRef.get() ?: return

			// arg2 carries the category id and obj carries the progress value for what == 2.
			val categoryId = msg?.arg2
			val msgInfo = msg?.obj

			when (msg?.what) {
				2 -> {
					//Download progress callback.
					fragment.progressMap.put(categoryId!!, msgInfo as Int)
					val categoryIndex = fragment.presenter.indexOfCategory(categoryId)
					// Rows are located through the presenter's index, which assumes the
					// presenter's order matches the adapter's. Only this branch checks the upper
					// bound.
					if (categoryIndex >= 0 && categoryIndex < fragment.adapter.data.size) {
						fragment.adapter.data[categoryIndex].progress = msgInfo
						fragment.adapter.updateProgress(categoryIndex, msgInfo)
					}
				}
				4 -> {
					// Download finished callback.
					val categoryIndex = fragment.presenter.indexOfCategory(categoryId!!)
					if (categoryIndex >= 0) {
						fragment.adapter.updateItemStatus(categoryIndex, DownloadStatus.FINISH)
					}
				}
				5 -> {
					// Download error callback, the category is marked as paused.
					val categoryIndex = fragment.presenter.indexOfCategory(categoryId!!)
					if (categoryIndex >= 0) {
						fragment.adapter.updateItemStatus(categoryIndex, DownloadStatus.PAUSE)
					}
					// The toast is shown even when no row matches the id.
					ToastUtil.show(fragment.mContext, "出错啦，请稍后重试")
				}
				6 -> {
					// Storage warning callback, the category is reset.
					val categoryIndex = fragment.presenter.indexOfCategory(categoryId!!)
					if (categoryIndex >= 0) {
						fragment.adapter.updateItemStatus(categoryIndex, DownloadStatus.DEFAULT)
					}
					fragment.showStorageWarning()
				}
				else -> {
				}
			}
		}
	}
}
