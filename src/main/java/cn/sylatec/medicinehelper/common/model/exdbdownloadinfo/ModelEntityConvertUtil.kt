/*
 * Copies drug category data between the UI model DrugCategory and the database entity
 * ExDrugCategory, in both directions. Each direction maps the list row kind to a stored category
 * type and back. Download and update status are stored as enum ordinals and decoded by
 * getValueByStatus. The writers differ in how much they copy: the full writer can pass both
 * secrets through Encryption.reencryptCateValue, the parent writer skips secrets, versions and
 * timestamps, and the status writer fills only the id plus one status and progress pair. The
 * readers likewise come in a partial form and a full form.
 */
package cn.sylatec.medicinehelper.common.model.exdbdownloadinfo

import cn.sylatec.medicinehelper.common.provider.exdrugdb.data.ExDrugCategory
import cn.sylatec.medicinehelper.common.util.Encryption

class ModelEntityConvertUtil {

    companion object {

        /**
         * Insert path: both secrets are always re-encrypted before they reach the entity.
         */
        @JvmStatic
        fun convertUIModelIntoDBEntityForInsert(model: DrugCategory): ExDrugCategory {
            return convertDrugCategoryModelIntoDBEntity(model, true)
        }

        @JvmStatic
        fun convertParentDrugCategoryModelIntoDBEntity(model: DrugCategory): ExDrugCategory {
            val drugCategory = ExDrugCategory()
            drugCategory.categoryId = model.cateId
            drugCategory.itemType = model.type
            drugCategory.categoryName = model.cateName
            drugCategory.categoryDescription = model.desc
            // list item type -> category type stored in the database
            drugCategory.categoryType = when (model.getItemType()) {
                // TYPE_CHILD keeps 10 and TYPE_PARENT becomes 1. Every other kind,
                // TYPE_PARENT_DOWNLOADABLE and TYPE_FOOT included, becomes 3.
                DrugCategory.TYPE_CHILD -> DrugCategory.TYPE_CHILD
                DrugCategory.TYPE_PARENT -> 1
                else -> 3
            }
            drugCategory.size = model.totalSize
            // Only the download status is written here; secrets, versions, timestamps and update
            // status keep the entity's defaults.
            drugCategory.downloadStatus = model.status.ordinal
            return drugCategory
        }

        @JvmStatic
        fun convertDrugCategoryModelIntoDBEntity(model: DrugCategory, re_encrypt: Boolean): ExDrugCategory {
            val drugCategory = ExDrugCategory()
            drugCategory.categoryId = model.cateId
            drugCategory.itemType = model.type
            drugCategory.categoryName = model.cateName
            drugCategory.categoryDescription = model.desc
            // list item type -> category type stored in the database
            drugCategory.categoryType = when (model.getItemType()) {
                DrugCategory.TYPE_CHILD -> DrugCategory.TYPE_CHILD
                DrugCategory.TYPE_PARENT -> 1
                else -> 3
            }
            drugCategory.size = model.totalSize
            if (re_encrypt) {
                // A null result from re-encryption is stored as an empty string instead of null.
                drugCategory.encryptSec = Encryption.reencryptCateValue(model.newEncryptSecret)?:""
                drugCategory.updateVersionEncSec = Encryption.reencryptCateValue(model.updateVersionEncryptSec)?:""
            } else {
                drugCategory.encryptSec = model.newEncryptSecret
                drugCategory.updateVersionEncSec = model.updateVersionEncryptSec
            }

            drugCategory.latestVersion = model.latestVersion
            drugCategory.downloadStatus = model.status.ordinal

            // Timestamps are kept as decimal strings, which the full reader parses back with
            // toLongOrNull.
            drugCategory.updatePkgEndTimestamp = model.requestUpdatePkgEndTimeStamp.toString()
            drugCategory.updatingPkgEndTimestamp = model.requestUpdatingPkgEndTimeStamp.toString()

            drugCategory.updateVersion = model.updateVersion
            drugCategory.updateStatus = model.updateStatus.ordinal
            return drugCategory
        }

        @JvmStatic
        fun convertModelToEntityForDownloadStatusAndProgress(drugCategories: List<DrugCategory>, isDownload: Boolean): List<ExDrugCategory> {
            val drugCategoryEntities = mutableListOf<ExDrugCategory>()
            for (drugCategory in drugCategories) {
                val drugCategoryEntity = ExDrugCategory()
                drugCategoryEntity.categoryId = drugCategory.cateId
                if (isDownload) {
                    drugCategoryEntity.downloadProgress = drugCategory.progress
                    drugCategoryEntity.downloadStatus = drugCategory.status.ordinal
                } else {
                    drugCategoryEntity.updateProgress = drugCategory.progress
                    drugCategoryEntity.updateStatus = drugCategory.updateStatus.ordinal
                }
                drugCategoryEntities.add(drugCategoryEntity)
            }
            return drugCategoryEntities
        }

        @JvmStatic
        fun convertDBEntityIntoDrugCategoryModel(drugCategory: ExDrugCategory): DrugCategory {
            val model = DrugCategory()
            model.cateId = drugCategory.categoryId
            model.type = drugCategory.itemType
            model.cateName = drugCategory.categoryName
            model.desc = drugCategory.categoryDescription
            // category type stored in the database -> list item type
            model.setItemType(when (drugCategory.categoryType) {
                // Inverse of the writer mapping: 1 and 3 map back to the parent kinds, and any
                // other value, 10 included, maps to TYPE_CHILD. So a TYPE_FOOT row written as 3
                // reads back as TYPE_PARENT_DOWNLOADABLE.
                1 -> DrugCategory.TYPE_PARENT
                3 -> DrugCategory.TYPE_PARENT_DOWNLOADABLE
                else -> DrugCategory.TYPE_CHILD
            })
            model.totalSize = drugCategory.size
            model.status = getValueByStatus(drugCategory.downloadStatus)
            model.updateStatus = getValueByStatus(drugCategory.updateStatus)
            model.latestVersion = drugCategory.latestVersion
            return model
        }

        @JvmStatic
        fun convertDBEntityIntoUIModelFully(drugCategory: ExDrugCategory): DrugCategory {
            val model = DrugCategory()
            model.cateId = drugCategory.categoryId
            model.type = drugCategory.itemType
            model.cateName = drugCategory.categoryName
            model.desc = drugCategory.categoryDescription
            // category type stored in the database -> list item type
            model.setItemType(when (drugCategory.categoryType) {
                1 -> DrugCategory.TYPE_PARENT
                3 -> DrugCategory.TYPE_PARENT_DOWNLOADABLE
                else -> DrugCategory.TYPE_CHILD
            })
            model.totalSize = drugCategory.size
            model.status = getValueByStatus(drugCategory.downloadStatus)
            model.updateStatus = getValueByStatus(drugCategory.updateStatus)
            model.latestVersion = drugCategory.latestVersion
            // A blank or non-numeric stored timestamp falls back to 0 instead of throwing.
            model.requestUpdatePkgEndTimeStamp = drugCategory.updatePkgEndTimestamp.toLongOrNull() ?: 0
            model.requestUpdatingPkgEndTimeStamp = drugCategory.updatingPkgEndTimestamp.toLongOrNull() ?: 0
            model.updateVersion = drugCategory.updateVersion
            return model
        }

        @JvmStatic
        fun getValueByStatus(value: Int): DownloadStatus {
            return when (value) {
                DownloadStatus.DEFAULT.ordinal -> DownloadStatus.DEFAULT
                DownloadStatus.DOWNLOADING.status -> DownloadStatus.DOWNLOADING
                DownloadStatus.PAUSE.status -> DownloadStatus.PAUSE
                DownloadStatus.FINISH.status -> DownloadStatus.FINISH
                else -> DownloadStatus.FINISH
            }
        }
    }
}
