/*
 * Holds one autocomplete entry: a plain name, a styled SpannableString for display, and the ids
 * and dosage behind it.
 */
package cn.sylatec.medicinehelper.common.model;

import android.text.SpannableString;

public class QueryCompleteItem {
    public String name;
    public SpannableString displayName;
    public long origid;
    public int sourceId;
    public String innId;
    public String dosage;
}
