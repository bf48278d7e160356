/*
 * Applies a downloaded resource zip to the on-device resource directory. It either unzips the
 * package in full or merges a patch whose config.json lists files to add, modify or delete. Both
 * paths return whether unzipping succeeded, and HybridResourceUpdater uses that result to choose
 * the resource source.
 */
package cn.sylatec.library.hybrid;

import android.content.Context;

import cn.sylatec.library.hybrid.file.FileUtils;
import cn.sylatec.library.hybrid.file.ZipExtractor;
import cn.sylatec.library.hybrid.model.FileConfigBean;

import java.io.File;
import java.util.List;

/**
 * 资源包管理
 */

public class HybridResourceFiles {

  public static boolean extractToSdcard(Context context, File zip) {
    // 清理更新目录
    FileUtils.clearDownloadDir(context);

    String targetPath = FileUtils.getResourceDir(context) + File.separator;
    return new ZipExtractor().unzip(zip, targetPath);
  }

  /**
   * Incremental update: the resource dir is reset from the bundled assets, the patch is unzipped
   * to tmp, and config.json lists the per-file changes. The result reports whether the unzip
   * succeeded.
   */
  public static boolean applyPatchZip(Context context, File zip) {
    // 清理更新目录
    FileUtils.clearDownloadDir(context);

    // 重置到安装包版本
    FileUtils.copyAssets(context, "dxy_hybrid",
        FileUtils.getResourceDir(context) + File.separator);

    // 解压到temp
    String targetPath = FileUtils.getTmpDir(context) + File.separator;
    boolean unzipped = new ZipExtractor().unzip(zip, targetPath);
    // If unzipping fails, no changes are applied, but the resource dir has already been reset to
    // the bundled files and the tmp dir is still cleared below.
    if (unzipped) {
      // 提交改动
      File configFile = new File(targetPath + "config.json");
      List<FileConfigBean> fileConfigs = FileUtils.parseFileConfigs(configFile);

      // A missing or empty config leaves the reset resource dir as it is, and true is still
      // returned because only the unzip result is reported.
      if (fileConfigs != null && fileConfigs.size() > 0) {
        for (FileConfigBean fileConfig : fileConfigs) {
          applyFileChange(context, fileConfig);
        }
      }
    }

    // 清理
    FileUtils.clearTmpDir(context);
    return unzipped;
  }

  public static void applyFileChange(Context context, FileConfigBean fileConfig) {
    // fileConfig.file is resolved against both directories, so an entry "js/app.js" copies that
    // path from the tmp dir over the same path in the resource dir.
    String targetPath = FileUtils.getResourceDir(context) + File.separator + fileConfig.file;
    String sourcePath = FileUtils.getTmpDir(context) + File.separator + fileConfig.file;

    switch (fileConfig.type) {
      case "add":
      case "modify":
        // 新增或修改
        FileUtils.copyFile(sourcePath, targetPath);
        break;

      case "delete":
        // 删除
        File targetFile = new File(targetPath);
        // The delete result is ignored, and any type other than these three is skipped.
        targetFile.delete();
        break;
      default:
        break;
    }
  }
}
