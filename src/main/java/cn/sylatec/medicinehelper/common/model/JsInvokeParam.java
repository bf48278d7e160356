/*
 * Parameter holder with a user name, nested paging params, image URLs with a selected index, an id
 * and titles.
 */
package cn.sylatec.medicinehelper.common.model;

import java.util.ArrayList;

public class JsInvokeParam {
  public String username;
  public Params params;
  public ArrayList<String> imgUrls;
  public int imgIndex;
  public int id;

  public ArrayList<String> titles;

  public class Params {
    public int id;
    public int pge;
    public int limit;
  }
}
