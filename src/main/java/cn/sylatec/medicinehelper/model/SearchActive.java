/*
 * Activation-code search result extending HttpStatus: the list of Active codes, a header date, a
 * validity flag, the code_type state and the current code.
 */
package cn.sylatec.medicinehelper.model;

import cn.sylatec.medicinehelper.common.model.HttpStatus;

import java.util.ArrayList;

/**
 * Description：激活码搜索
 */
public class SearchActive extends HttpStatus {
    public ArrayList<Active> active_codes;
    /**
     * 页眉日期
     */
    public String date;
    /**
     * 是否有效过期
     */
    public boolean have_active;
    /**
     * code_type
     * 0为当前激活码未过期
     * 1为当前激活码已过期
     * 2为无激活码
     */
    public int code_type;
    /**
     * 当前激活码
     */
    public String current_code;


}
