/*
 * Article detail response. Its message starts as an empty Message, so it is non-null before any
 * data is assigned.
 */
package cn.sylatec.medicinehelper.common.model;

public class ArticleDetailRsp {
	public boolean success;
	public int status;
	public Message message = new Message();
	
	public class Message {
		public int id;
		public String title;
		public String url;
		public String description;
		public String body;
		public String titleImg;
		public boolean QATag; // 是否有问答版
        public boolean ppt;
        public int comrowcount; // 评论数
    }

}
