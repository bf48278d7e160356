/*
 * Parameters for sharing an article: the link, title, description, thumbnail, article type and a
 * showModal flag.
 */
package cn.sylatec.medicinehelper.common.model;

public class ArticleShareParams {
    public String url;
    public String description;
    public String thumbnail;
    public String title;
    public int type;         // 文章类型
    public boolean showModal;
}
