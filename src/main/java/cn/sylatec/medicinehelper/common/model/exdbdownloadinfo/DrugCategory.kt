/*
 * DrugCategory is one row of the offline drug database download list and also a tree node whose
 * children are sub-categories. The list adapter reads the row kind from getItemType, which is kept
 * in mType apart from the type field that is copied to the database entity. The parcel constructor
 * must read fields in exactly the order writeToParcel writes them. status, updateStatus and
 * pkgList are not parceled, so they come back with their initial values.
 */
package cn.sylatec.medicinehelper.common.model.exdbdownloadinfo

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.chad.library.adapter.base.entity.MultiItemEntity

open class DrugCategory() : Parcelable, MultiItemEntity {

    /**
     * Row kind for the adapter, one of the TYPE_ constants, set only through setItemType or the
     * parcel constructor.
     */
    private var mType: Int = TYPE_CHILD
    var status: DownloadStatus = DownloadStatus.DEFAULT
    var updateStatus: DownloadStatus = DownloadStatus.FINISH

    var updateVersion: String = ""
    var updateVersionEncryptSec : String = ""
    var cateName: String = ""
    var desc: String = ""
    var newEncryptSecret: String = ""
    var latestVersion: String = ""
    var downloadUrl: String = ""

    var children: List<DrugCategory> = arrayListOf()
    var pkgList: List<UpdateInfo> = arrayListOf()

    var progress: Int = 0
    var requestUpdatePkgEndTimeStamp : Long = 0
    var requestUpdatingPkgEndTimeStamp : Long = 0
    var fullyUpdate: Boolean = false
    var cateId: Int = 0
    var type: Int = 0
    var totalSize: Long = 0
    var recommend: Boolean = false

    companion object CREATOR : Parcelable.Creator<DrugCategory> {
        const val TYPE_CHILD = 10
        const val TYPE_PARENT = 2
        const val TYPE_PARENT_DOWNLOADABLE = 3
        const val TYPE_FOOT = 20

        const val CATEGORY_TYPE_NORMAL = 1
        const val CATEGORY_TYPE_DRUG_PRIMARY = 2

        override fun createFromParcel(parcel: Parcel) = DrugCategory(parcel)

        override fun newArray(size: Int) = arrayOfNulls<DrugCategory>(size)
    }

    override fun getItemType() = mType

    fun setItemType(mType: Int) {
        this.mType = mType
    }

    /**
     * Converts bytes to megabytes with one decimal and appends desc in full-width parentheses when
     * desc is not empty; totalSize 5242880 with desc "A" gives "5.0 M（A）".
     */
    val totalSizeString: String
        get() = if (TextUtils.isEmpty(desc))
            String.format("%.1f M", totalSize.toFloat() / 1024f / 1024f)
        else
            String.format("%.1f M（%s）", totalSize.toFloat() / 1024f / 1024f, desc)

    /**
     * Reordering or skipping any read here shifts every later field. The !! on each string holds
     * because every String property is non-null and so is always written.
     */
    constructor(parcel: Parcel) : this() {
        this.mType = parcel.readInt()
        this.progress = parcel.readInt()
        this.requestUpdatePkgEndTimeStamp = parcel.readLong()
        this.requestUpdatingPkgEndTimeStamp = parcel.readLong()
        this.updateVersion = parcel.readString()!!
        this.updateVersionEncryptSec = parcel.readString()!!
        // Booleans travel as one byte, so any non-zero byte reads back as true.
        this.fullyUpdate = parcel.readByte() != 0.toByte()
        this.cateId = parcel.readInt()
        this.type = parcel.readInt()
        this.cateName = parcel.readString()!!
        this.desc = parcel.readString()!!
        this.totalSize = parcel.readLong()
        this.newEncryptSecret = parcel.readString()!!
        this.latestVersion = parcel.readString()!!
        this.downloadUrl = parcel.readString()!!
        this.recommend = parcel.readByte() != 0.toByte()
        // Children are rebuilt through the same CREATOR, so nested categories unparcel
        // recursively.
        this.children = parcel.createTypedArrayList(CREATOR)!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(mType)
        parcel.writeInt(progress)
        parcel.writeLong(requestUpdatePkgEndTimeStamp)
        parcel.writeLong(requestUpdatingPkgEndTimeStamp)
        parcel.writeString(updateVersion)
        parcel.writeString(updateVersionEncryptSec)
        parcel.writeByte(if (fullyUpdate) 1 else 0)
        parcel.writeInt(cateId)
        parcel.writeInt(type)
        parcel.writeString(cateName)
        parcel.writeString(desc)
        parcel.writeLong(totalSize)
        parcel.writeString(newEncryptSecret)
        parcel.writeString(latestVersion)
        parcel.writeString(downloadUrl)
        parcel.writeByte(if (recommend) 1 else 0)
        parcel.writeTypedList(children)
    }

    override fun describeContents(): Int {
        return 0
    }
}
