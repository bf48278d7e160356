/*
 * Carries what one share sends on the ShareAPI path as a Serializable bean, so it can travel in a
 * fragment's argument Bundle, as ShareDialogFragment does. The type comes from the constructor but
 * can be replaced later through setType. The other fields stay null or false until set.
 */
package cn.sylatec.library.share.api;

import java.io.Serializable;

/**
 * What to share on the ShareAPI path. type: 1 text, 2 image, 3 web page, 4 music, 5 video.
 */
public class ShareParams implements Serializable {
    private int type;
    private String title;
    private String text;
    private String url;
    private String imageUrl;
    private String imagePath;
    private boolean isQRCode;

    /**
     * The type code follows the class comment, and its value is not checked here.
     */
    public ShareParams(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public boolean isQRCode() {
        return isQRCode;
    }
}
