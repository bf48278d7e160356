/*
 * Reads and writes app settings and one-off flags, mostly in the private "app_config"
 * SharedPreferences file, with only the news-push switch kept in the default preferences. Many
 * keys are built by joining a fixed prefix with a caller value, the app versionName, the user id
 * or CommonApplication.encryptionKey, so the same flag is stored once per value and starts over at
 * its default for a new value. Writers use apply(), which updates the in-memory values at once and
 * saves them to disk in the background. The class also answers whether guide or pathway files
 * exist, by checking the paths FilePaths builds, and maps the stored font index to a scale factor.
 */
package cn.sylatec.medicinehelper.common.favorite;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.model.GuideItem;

import java.io.File;

/**
 * Each instance opens the same two SharedPreferences stores, so several instances see the same
 * values.
 */
public class AppPreferences {

  private static final String claimTipShownKey = "clm_sh";
  private static final String ronVKey = "ron_v_";
  private static final String firstReadTodayKey = "fst_r_tdy_";
  private static final String orderedSubjectKey = "ordered_subject";
  private static final String depSubscribeKey = "has_show_dep_subscribe";
  private static final String dataUpdateDownloadStateKey = "UPDATE_DATA_DLD_XCT_STATE";
  /**
   * Built once when the class loads, so a later change to CommonApplication.encryptionKey does not change
   * this key. bindGuideKey() reads encryptionKey on each call instead.
   */
  private static final String firstRunKey = "first_run_" + CommonApplication.encryptionKey;
  private static final String mainPackageDbUpdateStartTimeKey =
      "main_db_pkg_upd_stt_time";
  private static final String extraPackageDbUpdateStartTimeKey =
      "xtr_db_pkg_upd_stt_time_";
  private static final String mainPackageDbUpdateEndTimeKey = "main_db_pkg_upd_end_time";
  private static final String favorSyncKey = "favor_sync";
  private static final String autoUpdateData = "auto_update_data";

  /**
   * Holds almost every key: the "app_config" file, private to the app.
   */
  private SharedPreferences appPrefs;
  /**
   * The default preferences of the context, used here only by setNewsPushEnabled and
   * isNewsPushEnabled.
   */
  private SharedPreferences defaultPrefs;

  public AppPreferences(Context context) {
    appPrefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * 引导页看过后记下当时的版本，并置上 CacheUtil 的引导标志，下次启动不再显示引导
   */
  public void saveVersionName(String versionName) {
    // Writes to two stores: version_name goes into app_config, and the guide flag goes into a
    // separate "cache_flags" file under the key CommonApplication.cacheKey.
    appPrefs.edit().putString("version_name", versionName).apply();
    // Uses CommonApplication.appContext rather than the constructor's context, so the flag lands
    // in the application-level "cache_flags" file.
    CommonApplication.appContext.getSharedPreferences("cache_flags", Context.MODE_PRIVATE).edit()
        .putBoolean(CommonApplication.cacheKey, true).apply();
  }

  public int getFontSizeIndex() {
    // Defaults to 1, which getFontScale maps to a scale of 1.0.
    return appPrefs.getInt("font_size_index", 1);
  }

  public void setFontSizeIndex(int index) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putInt("font_size_index", index);
    editor.apply();
  }

  public boolean isClaimTipShown() {
    // False until setClaimTipShown has been called.
    return appPrefs.contains(claimTipShownKey) && appPrefs.getBoolean(claimTipShownKey, false);
  }

  public void setClaimTipShown() {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putBoolean(claimTipShownKey, true);
    editor.apply();
  }

  /**
   * Stores a true flag per version string, so "9.0" gives the key "ron_v_9.0".
   */
  public void markRonVersionShown(String version) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putBoolean(ronVKey + version, true);
    editor.apply();
  }

  public boolean isRonShownForVersion(String version) {
    // Any version other than "9.0" counts as shown at once. For "9.0" it is true only after
    // markRonVersionShown("9.0"), because only the key's presence is checked, not its value.
    return !TextUtils.equals("9.0", version) || appPrefs.contains(ronVKey + version);
  }

  public boolean isFirstReadToday(String time) {
    // True when no entry exists for this time string, or when the stored value is true. So
    // setFirstReadToday(false, t) makes it false for t, and clearFirstReadToday(t) makes it true
    // again.
    return !appPrefs.contains(firstReadTodayKey + time)
        || appPrefs.getBoolean(firstReadTodayKey + time, true);
  }

  public void setFirstReadToday(boolean readToday, String currentTime) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putBoolean(firstReadTodayKey + currentTime, readToday);
    editor.apply();
  }

  public void clearFirstReadToday(String currentTime) {
    // Removes the entry only if it exists, so no empty edit is applied.
    if (appPrefs.contains(firstReadTodayKey + currentTime)) {
      SharedPreferences.Editor editor = appPrefs.edit();
      editor.remove(firstReadTodayKey + currentTime);
      editor.apply();
    }
  }

  public boolean isSubjectOrdered() {
    return appPrefs.getBoolean(orderedSubjectKey, false);
  }

  public void setDepSubscribeShown(boolean shown) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putBoolean(depSubscribeKey, shown);
    editor.apply();
  }

  public boolean isDepSubscribeShown() {
    return appPrefs.getBoolean(depSubscribeKey, false);
  }

  /**
   * Stores one int shared by all data updates; getDataDownloadState returns 0 until this is
   * called.
   */
  public void setDataDownloadState(int state) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putInt(dataUpdateDownloadStateKey, state);
    editor.apply();
  }

  public int getDataDownloadState() {
    return appPrefs.getInt(dataUpdateDownloadStateKey, 0);
  }

  /**
   * Times are kept as the strings the caller passes; all the matching getters return "" when
   * nothing was stored.
   */
  public void setMainDbPackageUpdateStartTime(String time) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putString(mainPackageDbUpdateStartTimeKey, time);
    editor.apply();
  }

  /**
   * The package name is appended to the key, so each extra package keeps its own start time.
   */
  public void setExtraDbPackageUpdateStartTime(String packageName, String time) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putString(extraPackageDbUpdateStartTimeKey + packageName, time);
    editor.apply();
  }

  public void setMainDbPackageUpdateEndTime(String time) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putString(mainPackageDbUpdateEndTimeKey, time);
    editor.apply();
  }

  public String getMainDbPackageUpdateStartTime() {
    return appPrefs.getString(mainPackageDbUpdateStartTimeKey, "");
  }

  public String getExtraDbPackageUpdateStartTime(String packageName) {
    return appPrefs.getString(extraPackageDbUpdateStartTimeKey + packageName, "");
  }

  public String getMainDbPackageUpdateEndTime() {
    return appPrefs.getString(mainPackageDbUpdateEndTimeKey, "");
  }

  public String getExtraDbPackageUpdateEndTime() {
    return appPrefs.getString("xtr_db_pkg_upd_end_time", "");
  }

  public void setFavorSync(String userId, int type, boolean sync) {
    SharedPreferences.Editor editor = appPrefs.edit();
    // The key joins userId and type with no separator, so userId "1" with type 2 gives
    // "favor_sync12".
    editor.putBoolean(favorSyncKey + userId + type, sync);
    editor.apply();
  }

  public boolean isFavorSync(String userId, int type) {
    // A type/user pair that was never written counts as synced (true).
    return appPrefs.getBoolean(favorSyncKey + userId + type, true);
  }

  /**
   * One state per versionName, read back by getAutoUpdateData with 0 as the default.
   */
  public void setAutoUpdateData(String versionName, int state) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putInt(autoUpdateData + versionName, state);
    editor.apply();
  }

  public int getAutoUpdateData(String versionName) {
    return appPrefs.getInt(autoUpdateData + versionName, 0);
  }

  public void setNewestVersion(String newestVersion) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putString("newest_version", newestVersion);
    editor.apply();
  }

  public String getNewestVersion() {
    return appPrefs.getString("newest_version", "");
  }

  /**
   * Writes the download id and its status in one apply, so the two values are saved together.
   */
  public void saveDownloadState(int id, int status) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putInt("file_download_id", id);
    editor.putInt("DLD_XCT_STATE", status);
    editor.apply();
  }

  public int getFileDownloadId() {
    // Returns -1 when no download id has been saved.
    return appPrefs.getInt("file_download_id", -1);
  }

  public void setNewsPushEnabled(boolean enable) {
    SharedPreferences.Editor editor = defaultPrefs.edit();
    editor.putBoolean("news_push_switch", enable);
    editor.apply();
  }

  public boolean isNewsPushEnabled() {
    // Defaults to true, so push is on until it is switched off.
    return defaultPrefs.getBoolean("news_push_switch", true);
  }

  public void setUserBindWechat(boolean isBind) {
    // The key starts with CommonApplication.ssoUserId, so each signed-in user has a separate flag.
    appPrefs.edit()
        .putBoolean(CommonApplication.ssoUserId + "_dxy_user_bind_wechat", isBind)
        .apply();
  }

  private String bindGuideKey() {
    // Built on every call, so it follows the current encryptionKey.
    return "bind_guide_" + CommonApplication.encryptionKey;
  }

  public boolean isBindGuideShown() {
    return appPrefs.getBoolean(bindGuideKey(), false);
  }

  public void setBindGuideShown() {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putBoolean(bindGuideKey(), true);
    editor.apply();
  }

  public boolean isSwipeGuideShown() {
    // Defaults to true; setSwipeGuideShown stores whatever value it is given.
    return appPrefs.getBoolean("show_swipe_guide", true);
  }

  public boolean isAnswerGuideShown() {
    // Defaults to true; setAnswerGuideShown stores whatever value it is given.
    return appPrefs.getBoolean("show_answer_guide", true);
  }

  public void setAnswerGuideShown(boolean shown) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putBoolean("show_answer_guide", shown);
    editor.apply();
  }

  public void setSwipeGuideShown(boolean shown) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putBoolean("show_swipe_guide", shown);
    editor.apply();
  }

  public void setAdShowed(boolean shown) {
    SharedPreferences.Editor editor = appPrefs.edit();
    // The key includes CommonApplication.versionName, so after the version name changes,
    // isAdShowed reads a new key and returns false again.
    editor.putBoolean("ad_showed" + CommonApplication.versionName, shown);
    editor.apply();
  }

  public boolean isAdShowed() {
    return appPrefs.getBoolean("ad_showed" + CommonApplication.versionName, false);
  }

  public void setFirstQaArticleId(int id) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putInt("fst_qa_article_id", id);
    editor.apply();
  }

  public int getFirstQaArticleId() {
    // Returns -1 until setFirstQaArticleId stores an id.
    return appPrefs.getInt("fst_qa_article_id", -1);
  }

  public void setFirstQaArticleTitle(String title) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putString("fst_qa_article_title", title);
    editor.apply();
  }

  public void setFirstNewArticleId(int id) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putInt("fst_new_article_id", id);
    editor.apply();
  }

  public int getFirstNewArticleId() {
    // Returns -1 until setFirstNewArticleId stores an id.
    return appPrefs.getInt("fst_new_article_id", -1);
  }

  public void setAppScored(boolean score, String key) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putBoolean("app_scored" + key, score);
    editor.apply();
  }

  public boolean isAppScored(String key) {
    return appPrefs.getBoolean("app_scored" + key, false);
  }

  public void markAppUsedOnDay(String day) {
    SharedPreferences.Editor editor = appPrefs.edit();
    // The key joins versionName and day with no separator, so version "3.1" and day "20" give
    // "app_use_on_day3.120".
    editor.putBoolean("app_use_on_day" + CommonApplication.versionName + day, true);
    editor.apply();
  }

  public boolean isAppUsedOnDay(String day) {
    return appPrefs.getBoolean("app_use_on_day" + CommonApplication.versionName + day,
        false);
  }

  public void setAppDayCount(int count, String key) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putInt("app_day_count" + key, count);
    editor.apply();
  }

  public int getAppDayCount(String key) {
    // Returns 0 for a key that has no stored count.
    return appPrefs.getInt("app_day_count" + key, 0);
  }

  public void setLastUse(long time) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putLong("last_use", time);
    editor.apply();
  }

  /**
   * 是否已经下载过该guide key
   *
   * @param guideKey guide key.
   * @return true if guide was downloaded, otherwise return false;
   */
  public boolean hasDownloadedGuide(long guideKey) {
    // The three candidate files are the JSON, the PDF and the version-stamped .ds9v path that
    // FilePaths builds from the id.
    final File jsonFile = new File(FilePaths.getGuideJsonPath(guideKey));
    final File pdfFile = new File(FilePaths.getGuidePdfPath(guideKey));
    final File versionedFile = new File(FilePaths.getVersionedGuidePath(guideKey));
    // True if any one of the three exists as a regular file; a directory at one of these paths
    // does not count.
    return (jsonFile.exists() && jsonFile.isFile())
        || (pdfFile.exists() && pdfFile.isFile())
        || (versionedFile.exists() && versionedFile.isFile());
  }

  public GuideItem.FileType getGuideFileType(long guideId) {
    final File jsonFile = new File(FilePaths.getGuideJsonPath(guideId));
    final File pdfFile = new File(FilePaths.getGuidePdfPath(guideId));
    final File versionedFile = new File(FilePaths.getVersionedGuidePath(guideId));
    // Checked in order JSON, PDF, versioned file, so when both the .json and the .pdf exist the
    // result is JSON.
    if (jsonFile.exists() && jsonFile.isFile()) {
      return GuideItem.FileType.JSON;
    } else if (pdfFile.exists() && pdfFile.isFile()) {
      return GuideItem.FileType.PDF;
    } else if (versionedFile.exists() && versionedFile.isFile()) {
      // A versioned .ds9v file is reported as PDF, the same as a plain .pdf.
      return GuideItem.FileType.PDF;
    }
    return GuideItem.FileType.NO_FILE;
  }

  public boolean hasPathwayFile(long pathwayId) {
    // For non-members the answer is false even when the file is on disk.
    if (!CommonApplication.MemberUtil.isMember()) {
      return false;
    }
    final String filePath = FilePaths.getPathwayFilePath(pathwayId);
    File file = new File(filePath);
    return file.exists() && file.isFile();
  }

  public boolean isFirstRun() {
    // Uses firstRunKey, which includes encryptionKey, and defaults to true.
    return appPrefs.getBoolean(firstRunKey, true);
  }

  public void setFirstOpenAfterDownload(boolean first) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putBoolean("first_open_after_download", first);
    editor.apply();
  }

  public float getFontScale() {
    // The index comes from CommonApplication.configStore, not from this instance. Index 0 gives
    // 0.875, 2 gives 1.125, 3 gives 1.25, and 1 or any other value gives 1.0.
    int fontIndex = CommonApplication.configStore.getFontSizeIndex();
    float scale = 1.0f;
    switch (fontIndex) {
      case 0:
        scale = 0.875f;
        break;
      case 2:
        scale = 1.125f;
        break;
      case 3:
        scale = 1.25f;
        break;
      default:
        break;
    }
    return scale;
  }

  public boolean isCorrectGuideShown() {
    // Defaults to true until setCorrectGuideShown stores a value.
    return appPrefs.getBoolean("show_correct_guide", true);
  }

  public void setCorrectGuideShown(boolean shown) {
    SharedPreferences.Editor editor = appPrefs.edit();
    editor.putBoolean("show_correct_guide", shown);
    editor.apply();
  }

  public boolean isFirstOpenAfterDownload() {
    // Defaults to true until setFirstOpenAfterDownload stores a value.
    return appPrefs.getBoolean("first_open_after_download", true);
  }

  /**
   * 科室订阅已与服务端同步过（每次安装一次）
   */
  public boolean isSubjectSynced() {
    // Defaults to false until setSubjectSynced(true) is called.
    return appPrefs.getBoolean("subject_synced", false);
  }

  public void setSubjectSynced(boolean synced) {
    appPrefs.edit().putBoolean("subject_synced", synced).apply();
  }

  /**
   * Key of the database-install state kept by setDbState (data update: extra.db unzip).
   */
  public int getDbStateKey() {
    // Reads the single key "db_state_key" and returns 0 when it is absent.
    return appPrefs.getInt("db_state_key", 0);
  }

  public void setDbState(int key, int state) {
    // Each key gets its own entry, so key 3 is stored as "db_state_3".
    appPrefs.edit().putInt("db_state_" + key, state).apply();
  }

  public String getLocalDbVersion() {
    // Returns "" until setLocalDbVersion stores a version.
    return appPrefs.getString("local_db_version", "");
  }

  public void setLocalDbVersion(String version) {
    appPrefs.edit().putString("local_db_version", version).apply();
  }
}
