/*
 * Loads the calculate.plist asset once and keeps both the parsed array and the list of Formula
 * wrappers in static fields for the life of the process. getFormulas is the entry point. On its
 * first call it parses through loadPlist and wraps each array element in index order. Later calls
 * return the same list instance.
 */
package cn.sylatec.medicinehelper.drug.biz.calculate.input;

import android.content.Context;
import android.content.res.AssetManager;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FormulaLoader {
    private static NSArray plistCache;

    private static NSArray loadPlist(Context context) {
        if (plistCache == null) {
            AssetManager assetManager = context.getAssets();
            InputStream in = null;
            try {
                in = assetManager.open("calculate.plist");
            } catch (IOException e) {
            }
            NSArray list = null;
            try {
                list = (NSArray) PropertyListParser.parse(in);
            } catch (IOException | ParserConfigurationException | ParseException | SAXException | PropertyListFormatException e) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Only a successful parse fills the cache. If opening or parsing fails, list is still
            // null, plistCache stays null, and the next call tries the load again.
            plistCache = list;
        }
        return plistCache;
    }

    private static FormulaList createFormulaList(Context context) {
        return new FormulaList(loadPlist(context));
    }

    private static List<FormulaList.Formula> formulas;

    public static List<FormulaList.Formula> getFormulas(Context context) {
        // Built once, so the Context matters only on the first call; later contexts are ignored.
        if (formulas == null) {
            FormulaList formulaList = createFormulaList(context);
            formulas = new ArrayList<>();
            int formulaCount = formulaList.getCount();
            for (int i = 0; i < formulaCount; i++) {
                formulas.add(formulaList.getFormula(i));
            }
        }
        return formulas;
    }
}
