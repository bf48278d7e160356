package cn.sylatec.library.picturetool.model;

/**
 * One image of the grid: its file path and whether it is selected.
 */
public class ImageItem {
    public String path;
    public boolean selected;

    public ImageItem(String path, boolean selected) {
        this.path = path;
        this.selected = selected;
    }
}
