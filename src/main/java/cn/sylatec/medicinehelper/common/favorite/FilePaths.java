/*
 * Builds file-system paths under <external storage>/dxy/drugs/ for cached guide, pathway and
 * instruction files, images, update downloads and per-category databases. getCacheDir, getImgDir
 * and getUpdateDir create their last directory level when it is missing; the other methods only
 * build strings. When external storage is not mounted, getExternalRoot returns null and string
 * concatenation turns the base into "null/dxy/drugs/". findAvailableCategory and getCategoryStatus
 * check which category database files exist.
 */
package cn.sylatec.medicinehelper.common.favorite;

import android.os.Environment;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.common.CommonApplication;

import java.io.File;

/**
 * 文件路径配置
 */

public class FilePaths {

  public static String getPathwayFilePath(long pathwayKey) {
    // Key 12 gives "<drugs>/cache/pathway_12.json".
    return getCacheDir() + "/pathway_" + pathwayKey + getJsonSuffix();
  }

  public static String getGuideJsonPath(long guideFileId) {
    return getCacheDir() + File.separator + "guide_" + guideFileId + getJsonSuffix();
  }

  public static String getGuidePdfPath(long guideFileId) {
    return getCacheDir() + File.separator + "guide_" + guideFileId + getPdfSuffix();
  }

  public static String getVersionedGuidePath(long guideFileId) {
    // Dots in the version name become underscores, so version "2.3.1" and id 42 give
    // "<drugs>/cache/guide_2_3_1_42.ds9v".
    String version = CommonApplication.versionName.replaceAll("[.]", "_") + "_";
    return getCacheDir()
        + File.separator
        + "guide_"
        + version
        + guideFileId
        + getDs9vExtension();
  }

  public static String getGuideVersion(long guideFileId) {
    // Only the path for the current versionName is checked, so the result is either that version
    // name with its dots restored, or "".
    String path = getVersionedGuidePath(guideFileId);
    File file = new File(path);
    if (!file.exists()) {
      return "";
    }
    String fileName = file.getName();
    String suffix = "_" + String.valueOf(guideFileId);

    if (!(fileName.startsWith("guide_") && fileName.contains(suffix))) {
      return "";
    }

    // For "guide_2_3_1_42.ds9v" with suffix "_42", the text between the first "_" and the last
    // "_42" is "2_3_1", which becomes "2.3.1".
    String version =
        fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf(suffix));
    return version.replaceAll("_", ".");
  }

  public static String getSuperInstructionPath(long key) {
    return getCacheDir() + "/super_instruction_" + key + getPdfSuffix();
  }

  public static String getCacheDir() {
    String cacheDir = getDrugsDir() + "cache";
    File file = new File(cacheDir);
    if (!file.exists()) {
      // mkdir creates only the last level, so if dxy/drugs does not exist the call fails without
      // an error and the path is still returned.
      file.mkdir();
    }
    return cacheDir;
  }

  public static String getImgDir() {
    String imgDir = getDrugsDir() + "img";
    File file = new File(imgDir);
    if (!file.exists()) {
      file.mkdir();
    }

    return imgDir;
  }

  public static String getUpdateDir() {
    // Unlike the cache and img paths, this one ends with a separator.
    String updateDir = getDrugsDir() + "update" + File.separator;
    File file = new File(updateDir);
    if (!file.exists()) {
      file.mkdir();
    }
    return updateDir;
  }

  public static String getDrugsDir() {
    // Ends with a separator so callers can append file names directly.
    return getExternalRoot()
        + File.separator
        + "dxy"
        + File.separator
        + "drugs"
        + File.separator;
  }

  public static String getCategoryDbPath(int categoryId) {
    // Category 5 gives "<drugs>/drgcat/cat-5.db".
    return getDrugsDir() + "drgcat" + File.separator + "cat-" + categoryId + ".db";
  }

  public static String getCategoryDbReplacePath(int categoryId) {
    return getDrugsDir()
        + "drgcat"
        + File.separator
        + "cat-"
        + categoryId
        + ".db.replace";
  }

  public static String getCategoryUpdateDir(int categoryId) {
    return getDrugsDir()
        + "update"
        + File.separator
        + "cat-"
        + categoryId;
  }

  public static String getCategoryUpdateZipPath(int categoryId, int version) {
    // Category 5, version 3 gives "<drugs>/update/cat-5/5-3.zip".
    return getDrugsDir()
        + "update"
        + File.separator
        + "cat-"
        + categoryId
        + File.separator
        + categoryId + "-" + version + ".zip";
  }

  public static String getExtraZipPath() {
    return getDrugsDir() + "extra.zip";
  }

  public static String getPdfSuffix() {
    return ".pdf";
  }

  public static String getJsonSuffix() {
    return ".json";
  }

  public static String getExternalRoot() {
    if (isExternalStorageMounted()) {
      return Environment.getExternalStorageDirectory().toString();
    } else {
      // Callers that concatenate this value get the text "null" instead of a path.
      return null;
    }
  }

  public static boolean isExternalStorageMounted() {
    return Environment.getExternalStorageState()
        .equals(Environment.MEDIA_MOUNTED);
  }

  public static String getDrugDbPath() {
    return getDrugsDir() + "drug.db";
  }


  public static String getDs9vExtension() {
    return ".ds9v";
  }

  public static String getExtraDbPath() {
    return getDrugsDir() + "extra.db";
  }

  /**
   * 当剂型id有多个时，只有当存在其中一个剂型数据库即认为存在
   *
   * @param categoryId 1,2,3
   */
  public static String findAvailableCategory(String categoryId) {
    if (TextUtils.isEmpty(categoryId)) {
      return "";
    }
    // For a comma list, the first id in list order whose database exists is returned, so with
    // "1,2,3" and only cat-2.db present the result is "2". Integer.valueOf throws
    // NumberFormatException on any piece that is not a plain integer, such as " 2" with a space.
    if (categoryId.contains(",")) {
      String[] ids = categoryId.split(",");
      for (String catId : ids) {
        File file = new File(getCategoryDbPath(Integer.valueOf(catId)));
        if (file.exists()) {
          return catId;
        }
      }
    } else {
      File file = new File(getCategoryDbPath(Integer.valueOf(categoryId)));
      if (file.exists()) {
        return categoryId;
      }
    }
    return "";
  }

  public static boolean hasDefaultCategoryDb() {
    // Checks for the database of the fixed category id 99999999.
    return !TextUtils.isEmpty(findAvailableCategory("99999999"));
  }

  /**
   * Returns 1 for type 1, 2 if a database of the given categories exists,
   * 3 if only the default category database exists, otherwise -1.
   */
  public static int getCategoryStatus(int type, String categoryId) {
    if (type == 1) {
      // Type 1 returns 1 without looking at any file.
      return 1;
    } else if (!TextUtils.isEmpty(findAvailableCategory(categoryId))) {
      return 2;
    } else if (hasDefaultCategoryDb()) {
      return 3;
    } else {
      return -1;
    }
  }
}
