/*
 * Wraps the parsed top-level array of formula dictionaries and exposes each entry through a
 * Formula view over it. getFormula builds a new wrapper on every call around the same dictionary
 * object. The Formula readers look up fixed keys. Id, name and the intro formula text are read
 * directly. Resource and footnote fall back to an empty string when absent.
 */
package cn.sylatec.medicinehelper.drug.biz.calculate.input;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

public class FormulaList {

    private NSArray plist;

    public FormulaList(NSArray plist) {
        this.plist = plist;
    }

    public int getCount() {
        return plist.count();
    }

    public Formula getFormula(int idx) {
        return new Formula((NSDictionary) plist.objectAtIndex(idx));
    }

    /**
     * A non-static inner class, so each Formula also holds a reference to the FormulaList that
     * made it.
     */
    public class Formula {

        NSDictionary data;

        Formula(NSDictionary data) {
            this.data = data;
        }

        public String getId() {
            return data.objectForKey("id").toString();
        }

        public String getName() {
            return data.objectForKey("name").toString();
        }

        public String getFormulaText() {
            return ((NSDictionary) data.objectForKey("intro")).objectForKey("formula").toString();
        }

        public String getResource() {
            NSObject r = ((NSDictionary) data.objectForKey("intro")).objectForKey("resource");
            return r != null ? r.toString() : "";
        }

        public String getFootnote() {
            NSObject r = ((NSDictionary) data.objectForKey("intro")).objectForKey("footnote");
            return r != null ? r.toString() : "";
        }

        public NSDictionary getFunctionChoose() {
            return (NSDictionary) data.objectForKey("functionChoose");
        }

        public NSDictionary getInputs() {
            return (NSDictionary) data.objectForKey("inputs");
        }

        public NSDictionary getResult() {
            return (NSDictionary) data.objectForKey("result");
        }

        /**
         * Package-private. FormulaCalculator reads it to find the expression for the current
         * choices.
         */
        NSDictionary getFunctions() {
            return (NSDictionary) data.objectForKey("functions");
        }
    }
}
