/*
 * Collects column values in one ContentValues that subclass setters fill. The values are then
 * inserted at the subclass's uri or used to update the rows matched by a selection builder.
 */
package cn.sylatec.medicinehelper.common.provider.base;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * 待写入的列值，插入或按查询条件更新
 */
public abstract class ProviderValuesBase {

    /**
     * Shared with subclasses, whose put methods write into this object.
     */
    protected final ContentValues contentValues = new ContentValues();

    public abstract Uri getContentUri();

    public ContentValues values() {
        // Returns the live object, so changes made after this call show up in a later insert or
        // update.
        return contentValues;
    }

    public Uri insert(ContentResolver contentResolver) {
        return contentResolver.insert(getContentUri(), values());
    }

    public int update(ContentResolver contentResolver, ProviderSelectionBase<?> where) {
        // The uri comes from the selection builder, not from getContentUri, so both must point at
        // the same table.
        return contentResolver.update(where.getUri(), values(), where.getSelection(),
                where.getSelectionArgs());
    }
}
