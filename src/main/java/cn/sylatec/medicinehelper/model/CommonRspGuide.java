/*
 * Adds a count and a data list to the status fields inherited from HttpStatus.
 */
package cn.sylatec.medicinehelper.model;

import java.util.ArrayList;

public class CommonRspGuide<T> extends HttpStatus {
    public int count;
    public ArrayList<T> data;
}
