/*
 * Response wrapper for one article: a status code, a success flag and a Message holding the
 * article's body, images, link and comment count.
 */
package cn.sylatec.medicinehelper.model;

public class ArticleDetailRsp {

    /**
     * Starts as an empty Message instead of null.
     */
    public Message message = new Message();

    public int status;

    public boolean success;

    public class Message {
        public int id;

        public String title;

        public String body;

        public String description;

        public boolean QATag;

        public String titleImg;

        public String url;

        public int comrowcount;

        public boolean ppt;


    }
}
