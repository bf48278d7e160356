/*
 * Holds a user's Pro edition status: whether it is active, when it expires, its price and a
 * data-package timestamp, with success flagging the reply.
 */
package cn.sylatec.medicinehelper.model;

public class ActivePro {
    public String expireDate;//过期时间
    public boolean isActive;//是否开通Pro版
    public boolean success;
    public int proPrice;//Pro版价格
    public String pkgLastModifyDate;//开通Pro版开通时最后数据包修改时间

    @Override
    public String toString() {
        return "ActivePro{" +
                "expireDate='" + expireDate + '\'' +
                ", isActive=" + isActive +
                ", success=" + success +
                ", proPrice=" + proPrice +
                ", pkgLastModifyDate='" + pkgLastModifyDate + '\'' +
                '}';
    }
}
