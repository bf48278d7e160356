/*
 * A mutable model of one data package, built from a ContentValues row by
 * Creator.fromContentValues. Its fields fall into package details, download and update state, and
 * category values. Each field starts at a default (categoryType 10, other numbers 0, strings
 * empty), and the factory overwrites only the fields whose keys are present, so a partial row
 * leaves the remaining fields at their defaults.
 */
package cn.sylatec.medicinehelper.common.provider.exdrugdb.data

import android.content.ContentValues

/**
 * 数据包信息
 */
class ExDrugCategory {
    /**
     * Defaults to 10 rather than 0; this value remains whenever the row has no "cat_tp" key.
     */
    var categoryType = 10
    var downloadStatus = 0
    var downloadProgress: Int = 0
    var updateStatus = 0
    var updateProgress: Int = 0
    var updatePkgEndTimestamp = ""
    var updatingPkgEndTimestamp = ""
    var updateVersion = ""
    var updateVersionEncSec = ""
    var categoryIntValue = 0
    var categoryStringValue = ""
    var categoryId = 0
    var itemType: Int = 0
    var categoryName: String = ""
    var categoryDescription: String = ""
    var size: Long = 0
    var encryptSec: String = ""
    var latestVersion: String = ""

    companion object Creator {
        @JvmStatic
        fun fromContentValues(values: ContentValues?): ExDrugCategory {
            val model = ExDrugCategory()
            // A null input still yields a usable model with every default in place, so this method
            // never returns null.
            if (values == null) return model

            // Each field is guarded by containsKey, so a row holding only a few keys (for example
            // just "dld_prg") changes only those fields.
            if (values.containsKey("cat_id")) {
                model.categoryId = values.getAsInteger("cat_id")
            }

            if (values.containsKey("type")) {
                model.itemType = values.getAsInteger("type")
            }

            if (values.containsKey("cat_tp")) {
                model.categoryType = values.getAsInteger("cat_tp")
            }

            if (values.containsKey("cat_nm")) {
                model.categoryName = values.getAsString("cat_nm")
            }
            if (values.containsKey("cat_dsc")) {
                model.categoryDescription = values.getAsString("cat_dsc")
            }
            if (values.containsKey("size")) {
                // Read as Long because size is the only Long field; the other numeric keys are
                // read as Integer.
                model.size = values.getAsLong("size")
            }
            if (values.containsKey("enc_sec")) {
                model.encryptSec = values.getAsString("enc_sec")
            }
            if (values.containsKey("lat_v")) {
                model.latestVersion = values.getAsString("lat_v")
            }

            // download
            if (values.containsKey("dld_sts")) {
                model.downloadStatus = values.getAsInteger("dld_sts")
            }
            if (values.containsKey("upd_sts")) {
                model.updateStatus = values.getAsInteger("upd_sts")
            }
            if (values.containsKey("dld_prg")) {
                model.downloadProgress = values.getAsInteger("dld_prg")
            }
            if (values.containsKey("upd_prg")) {
                model.updateProgress = values.getAsInteger("upd_prg")
            }
            // "upd_tm" and "upi_tm" are separate keys that fill two different timestamp strings.
            if (values.containsKey("upd_tm")) {
                model.updatePkgEndTimestamp = values.getAsString("upd_tm")
            }
            if (values.containsKey("upi_tm")) {
                model.updatingPkgEndTimestamp = values.getAsString("upi_tm")
            }
            if (values.containsKey("upd_v")) {
                model.updateVersion = values.getAsString("upd_v")
            }
            // The key "upd_v_sec" fills updateVersionEncSec, which sits next to updateVersion.
            if (values.containsKey("upd_v_sec")) {
                model.updateVersionEncSec = values.getAsString("upd_v_sec")
            }

            // category
            if (values.containsKey("cat_vint")) {
                // The integer and string category values are read independently, so a row may set
                // either one, both or neither.
                model.categoryIntValue = values.getAsInteger("cat_vint")
            }
            if (values.containsKey("cat_vstr")) {
                model.categoryStringValue = values.getAsString("cat_vstr")
            }

            return model
        }
    }
}
