package cn.sylatec.medicinehelper.common.model;

/**
 * FileName: ProQuestionItem
 * Profile: pro常见问题实体类
 */

public class ProQuestionItem {
    /**
     * orderId is a plain int; nothing here sorts items by it.
     */
    public int orderId;
    public String question;
    public String answer;

}
