package cn.sylatec.medicinehelper.drug.biz.calculate.input;

import com.b.a.d_2;
import com.b.a.g;
import com.b.a.i;

/**
 * Wraps the loaded formula list. Each call to getFormula builds a new Formula around the entry at
 * that index.
 */
public class FormulaList {

    private d_2 plist;

    public FormulaList(d_2 plist) {
        this.plist = plist;
    }

    public int getCount() {
        return plist.b();
    }

    public Formula getFormula(int idx) {
        return new Formula((g) plist.a(idx));
    }

    public class Formula {

        g data;

        Formula(g data) {
            this.data = data;
        }

        public String getId() {
            return data.a("id").toString();
        }

        public String getName() {
            return data.a("name").toString();
        }

        public String getFormulaText() {
            return ((g) data.a("intro")).a("formula").toString();
        }

        /**
         * "resource" and "footnote" are optional under "intro" and give an empty string when
         * absent. getFormulaText has no such fallback for "formula".
         */
        public String getResource() {
            i r = ((g) data.a("intro")).a("resource");
            return r != null ? r.toString() : "";
        }

        public String getFootnote() {
            i r = ((g) data.a("intro")).a("footnote");
            return r != null ? r.toString() : "";
        }

        public g getFunctionChoose() {
            return (g) data.a("functionChoose");
        }

        public g getInputs() {
            return (g) data.a("inputs");
        }

        public g getResult() {
            return (g) data.a("result");
        }

        /**
         * Package-private, so only classes in this package can read the expression table.
         */
        g getFunctions() {
            return (g) data.a("functions");
        }
    }
}
