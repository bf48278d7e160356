package cn.sylatec.medicinehelper.common.event;

/**
 * 收藏变化：type 收藏类型，favorite 为 true 表示新增、false 表示取消，id 为收藏内容
 */
public class FavoriteChangeEvent {
    public int type;
    public boolean favorite;
    public String id;

    public FavoriteChangeEvent(int type, boolean favorite, String id) {
        this.type = type;
        this.favorite = favorite;
        this.id = id;
    }
}
