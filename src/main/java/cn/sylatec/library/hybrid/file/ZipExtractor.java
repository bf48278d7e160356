/*
 * Streams each zip entry into a file under the target folder and refuses any entry whose resolved
 * path leaves that folder. It reports success or failure as a boolean rather than throwing.
 */
package cn.sylatec.library.hybrid.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a resource package into a folder; entries that would land outside it are refused.
 */
public class ZipExtractor {

    public boolean unzip(File zip, String targetPath) {
        File target = new File(targetPath);
        try {
            // The trailing separator matters: with target /data/res, an entry ../resX/a resolves
            // to /data/resX/a, which starts with /data/res but not with /data/res/, so it is
            // refused.
            String root = target.getCanonicalPath() + File.separator;
            ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
            try {
                ZipEntry entry;
                byte[] buf = new byte[8192];
                while ((entry = in.getNextEntry()) != null) {
                    File out = new File(target, entry.getName());
                    if (!out.getCanonicalPath().startsWith(root)) {
                        // Entries already written before a refused one stay on disk.
                        return false;
                    }
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    out.getParentFile().mkdirs();
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                    try {
                        int n;
                        // read on a ZipInputStream stops at the end of the current entry, so one
                        // buffer loop copies exactly one file.
                        while ((n = in.read(buf)) != -1) {
                            os.write(buf, 0, n);
                        }
                    } finally {
                        os.close();
                    }
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
