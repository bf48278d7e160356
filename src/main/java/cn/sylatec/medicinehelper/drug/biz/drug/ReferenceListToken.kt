/*
 * Gson type token that lets fromJson build an ArrayList of Reference.
 */
package cn.sylatec.medicinehelper.drug.biz.drug

import cn.sylatec.medicinehelper.common.model.Reference
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class ReferenceListToken : TypeToken<ArrayList<Reference>>() {
}
