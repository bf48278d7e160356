/*
 * Turns an HTML fragment into a catalog plus rewritten HTML. Each init method selects elements
 * with jsoup, sets each one's id to "_" plus its index, and adds its inner HTML to the catalog as
 * Spanned text. Catalog entry i therefore matches the element with id "_i" in the returned html.
 * The methods differ only in the selector: all heading levels, strong tags, or h2 with the 【 and 】
 * brackets removed.
 */
package cn.sylatec.medicinehelper.common.model;

import android.text.Spanned;

import cn.sylatec.medicinehelper.common.util.SystemUtils;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class HtmlDetailResult {
  public ArrayList<Spanned> catalog;
  public String html;

  public HtmlDetailResult() {
  }

  public static HtmlDetailResult initGuideCatalog(String initHtml) {
    Document doc = Jsoup.parseBodyFragment(initHtml);
    Elements elements = doc.select("h1, h2, h3, h4, h5, h6");
    ArrayList<Spanned> newCatalog = new ArrayList<>();
    for (int i = 0; i < elements.size(); i++) {
      // Replaces any id the element already had; body HTML is serialized only after the loop, so
      // these ids appear in html.
      elements.get(i).attr("id", "_" + i);
      newCatalog.add(SystemUtils.toSpanned(elements.get(i).html()));
    }
    HtmlDetailResult htmlDetailResult = new HtmlDetailResult();
    htmlDetailResult.catalog = newCatalog;
    htmlDetailResult.html = doc.body().html();
    return htmlDetailResult;
  }

  public static HtmlDetailResult initPathWayCatalog(String initHtml) {
    Document doc = Jsoup.parseBodyFragment(initHtml);
    Elements elements = doc.select("strong");
    ArrayList<Spanned> newCatalog = new ArrayList<>();
    for (int i = 0; i < elements.size(); i++) {
      elements.get(i).attr("id", "_" + i);
      newCatalog.add(SystemUtils.toSpanned(elements.get(i).html()));
    }
    HtmlDetailResult htmlDetailResult = new HtmlDetailResult();
    htmlDetailResult.catalog = newCatalog;
    htmlDetailResult.html = doc.body().html();
    return htmlDetailResult;
  }

  //【】
  public static HtmlDetailResult initDrugCatalog(String initHtml) {
    ArrayList<Spanned> newCatalog = new ArrayList<>();
    Document doc = Jsoup.parseBodyFragment(initHtml);
    Elements elements = doc.select("h2");
    for (int i = 0; i < elements.size(); i++) {
      elements.get(i).attr("id", "_" + i);
      // Brackets are stripped from the catalog text only; the element inside html keeps them.
      newCatalog.add(
          SystemUtils.toSpanned(
              elements.get(i)
                  .html()
                  .replace("\u3010", "")
                  .replace("\u3011", "")));
    }
    HtmlDetailResult htmlDetailResult = new HtmlDetailResult();
    htmlDetailResult.catalog = newCatalog;
    htmlDetailResult.html = doc.body().html();
    return htmlDetailResult;
  }

  /**
   * Non-null empty catalog and empty html, built without any parsing.
   */
  public static HtmlDetailResult emptyResult() {
    HtmlDetailResult htmlDetailResult = new HtmlDetailResult();
    htmlDetailResult.catalog = new ArrayList<>();
    htmlDetailResult.html = "";
    return htmlDetailResult;
  }
}
