/*
 * Builds a SQL selection string and its ordered argument list through chained calls. Each column
 * condition comes from addEquals and conditions are joined by and(). The result feeds
 * ContentResolver calls on the subclass's content uri. T is the concrete subclass, so chained
 * calls keep its own methods.
 */
package cn.sylatec.medicinehelper.common.provider.base;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询条件构造：列 in (值…)，条件间以 and() 连接，值以参数传入
 */
public abstract class ProviderSelectionBase<T extends ProviderSelectionBase<?>> {

    /**
     * Selection text and arguments grow together: each ? appended has its argument added in the
     * same order.
     */
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<>();

    protected abstract Uri getContentUri();

    /**
     * A null array gives IS NULL, and a single null element does the same. Two or more values give
     * IN (?,?), and one value gives =?. At least one element is expected, since the single-value
     * branch reads value[0]. For example, type(1, 2) appends favorite_type IN (?,?) with the
     * arguments "1" and "2".
     */
    protected void addEquals(String column, Object[] value) {
        mSelection.append(column);
        if (value == null) {
            mSelection.append(" IS NULL");
        } else if (value.length > 1) {
            mSelection.append(" IN (");
            for (int i = 0; i < value.length; i++) {
                mSelection.append("?");
                if (i < value.length - 1) {
                    mSelection.append(",");
                }
                mSelectionArgs.add(valueOf(value[i]));
            }
            mSelection.append(")");
        } else if (value[0] == null) {
            mSelection.append(" IS NULL");
        } else {
            mSelection.append("=?");
            mSelectionArgs.add(valueOf(value[0]));
        }
    }

    private String valueOf(Object obj) {
        if (obj instanceof Boolean) {
            // Booleans become 1 or 0, matching how SQLite stores them as integers.
            return (Boolean) obj ? "1" : "0";
        }
        return String.valueOf(obj);
    }

    @SuppressWarnings("unchecked")
    public T and() {
        // Must be called between two conditions. Without it the texts run together, as in
        // favorite_type=?favorite_status=?.
        mSelection.append(" AND ");
        return (T) this;
    }

    /**
     * Boxes primitive varargs so addEquals can take int and long columns.
     */
    protected Object[] toObjectArray(int... array) {
        Object[] res = new Object[array.length];
        for (int i = 0; i < array.length; i++) {
            res[i] = array[i];
        }
        return res;
    }

    protected Object[] toObjectArray(long... array) {
        Object[] res = new Object[array.length];
        for (int i = 0; i < array.length; i++) {
            res[i] = array[i];
        }
        return res;
    }

    public String getSelection() {
        if (mSelection.length() == 0) {
            // An empty builder yields null, meaning no condition rather than an empty WHERE.
            return null;
        }
        return mSelection.toString();
    }

    public String[] getSelectionArgs() {
        if (mSelectionArgs.isEmpty()) {
            return null;
        }
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    public Uri getUri() {
        return getContentUri();
    }

    public int delete(ContentResolver contentResolver) {
        return contentResolver.delete(getUri(), getSelection(), getSelectionArgs());
    }
}
