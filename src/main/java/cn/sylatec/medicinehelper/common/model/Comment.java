/*
 * Models a comment that may quote another comment. It has helpers that cut the creation time down
 * to its date and that match another comment against the quoted one.
 */
package cn.sylatec.medicinehelper.common.model;

import android.text.TextUtils;

public class Comment {
	public String head;
	public String body;
	public int digg;
	public String created;
	public String username;
	public int id;
	public boolean mark;
    public RefComment refComment; // 针对评论的评论，若有该项，则说明为“针对评论的评论”
    public boolean thumbUp; // 是否赞了

    public class RefComment {
        public int id; 			// 评论ID
        public String head;
        public String body;
        public String username;
    }

    /**
     * 截取创建时间中到日为止的日期部分
     */
	public String getDate() {
		// Needs at least two dashes, and keeps everything up to two characters past the last dash.
		// With dashes at positions 4 and 7 the result is substring(0, 10), the first ten
		// characters. Otherwise it returns an empty string.
		if(!TextUtils.isEmpty(created) && created.contains("-") && created.indexOf("-") != created.lastIndexOf("-"))
			return created.substring(0, created.lastIndexOf("-") + 3);
		return "";
	}
    /**
     * 校验给定评论是否与本评论所引用的评论相同
     */
    @Override
    public boolean equals(Object object) {
        // Compares the other comment's username, body and head with this comment's refComment, not
        // with this comment's own fields. It returns false whenever refComment is null, and
        // TextUtils.equals counts two nulls as equal.
        if(object == null || !(object instanceof Comment))
            return false;
        Comment comment = (Comment) object;
        if(refComment == null)
            return false;
        if(TextUtils.equals(comment.username, refComment.username) && TextUtils.equals(comment.body, refComment.body) &&
                TextUtils.equals(comment.head, refComment.head)) {
            return true;
        }
        return false;
    }
}
