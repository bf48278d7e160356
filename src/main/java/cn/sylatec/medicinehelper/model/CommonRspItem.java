/*
 * Generic response wrapper whose list of T arrives under items, alongside a success flag.
 */
package cn.sylatec.medicinehelper.model;

import java.util.ArrayList;

public class CommonRspItem<T> {

    public boolean success;

    public ArrayList<T> items;
}
