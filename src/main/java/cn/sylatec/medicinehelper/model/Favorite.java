/*
 * Favorite entry stored as a data string plus an int type.
 */
package cn.sylatec.medicinehelper.model;

public class Favorite {

    public String data;

    public int type;

}
