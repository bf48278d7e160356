/*
 * Opens a category's encrypted database file with the password given by the caller, at schema
 * version 1 with the default cursor factory.
 */
package cn.sylatec.medicinehelper.common.database;

import cn.sylatec.medicinehelper.common.favorite.FilePaths;

import java.io.File;

public class FileEncryptedDbHelper extends EncryptedDbHelper {

    public FileEncryptedDbHelper(String dbKey, String password) {
        super(dbKey, null, 1);
        this.password = password;
    }

    @Override
    protected String getPassword() {
        return this.password;
    }

    @Override
    protected File getDatabaseFile(String dbFileName) {
        // The cache key is parsed as the category number, so a non-numeric key throws
        // NumberFormatException.
        return new File(FilePaths.getCategoryDbPath(Integer.valueOf(dbFileName).intValue()));
    }

}
