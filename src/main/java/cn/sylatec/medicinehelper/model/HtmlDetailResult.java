/*
 * Turns guide, pathway or drug HTML into a table of contents plus rewritten HTML. Each builder
 * parses the fragment with Jsoup, selects its heading elements in document order, stamps element i
 * with id "_i", and stores that element's inner HTML as a Spanned at catalog index i. As a result,
 * catalog entry i matches anchor "_i" in html. The returned html is the rewritten body, not the
 * input string.
 */
package cn.sylatec.medicinehelper.model;

import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class HtmlDetailResult {

    public String html;

    public ArrayList<Spanned> catalog;

    public static HtmlDetailResult initGuideCatalog(String guideHtml) {
        Document document = Jsoup.parseBodyFragment(guideHtml);
        // All six heading levels share one numbering; for example, h1, h3, h2 in that order get
        // ids _0, _1, _2.
        Elements elements = document.select("h1, h2, h3, h4, h5, h6");
        ArrayList<Spanned> contentList = new ArrayList<Spanned>();
        for (int i = 0; i < elements.size(); i++) {
            elements.get(i).attr("id", "_" + i);
            contentList.add(Html.fromHtml(elements.get(i).html()));
        }
        HtmlDetailResult detailResult = new HtmlDetailResult();
        detailResult.catalog = contentList;
        detailResult.html = document.body().html();
        return detailResult;
    }

    /**
     * 路径目录初始化
     *
     * @param guideHtml 路径的内容
     * @return 路径的目录
     */
    public static HtmlDetailResult initPathWayCatalog(String guideHtml) {
        Document document = Jsoup.parseBodyFragment(guideHtml);
        // Every strong element becomes a catalog entry, wherever it sits in the document.
        Elements elements = document.select("strong");
        ArrayList<Spanned> contentList = new ArrayList<Spanned>();
        for (int i = 0; i < elements.size(); i++) {
            elements.get(i).attr("id", "_" + i);
            contentList.add(Html.fromHtml(elements.get(i).html()));
        }
        HtmlDetailResult detailResult = new HtmlDetailResult();
        detailResult.catalog = contentList;
        detailResult.html = document.body().html();
        return detailResult;
    }

    public static HtmlDetailResult initDrugCatalog(String drugHtml) {
        ArrayList<Spanned> catalog = new ArrayList<Spanned>();
        Document document = Jsoup.parseBodyFragment(drugHtml);
        Elements elements = document.select("h2");
        for (int i = 0; i < elements.size(); i++) {
            elements.get(i).attr("id", "_" + i);
            // Only the catalog text drops the 【 and 】 brackets, while the heading in html keeps
            // them; for example, 【X】 is listed as X.
            catalog.add(Html.fromHtml(elements.get(i).html().replace("【", "").replace("】", "")));
        }
        HtmlDetailResult detailResult = new HtmlDetailResult();
        detailResult.catalog = catalog;
        detailResult.html = document.body().html();
        return detailResult;
    }

    /**
     * Gives an empty catalog and empty html rather than null fields.
     */
    public static HtmlDetailResult emptyResult() {
        HtmlDetailResult result = new HtmlDetailResult();
        result.catalog = new ArrayList<Spanned>();
        result.html = "";
        return result;
    }

}
