package cn.sylatec.medicinehelper.common.model;

import android.text.SpannableString;

/**
 * The ids here, including drugId and diseaseId, are Strings, so compare them with equals, not ==.
 */
public class MainSearchItem {
  //显示名称
  public String showName;
  public SpannableString displayName;
  //药品名
  public String commonName;
  //拼音名
  public String cnName;
  //药品 - 专有属性: 所属公司
  public String companyName;
  //状态
  public String standardForm;  //中药、西药等
  //后续查询id
  public String drugId;
  //变化时 根据id查询所用,以区分查询的东西
  public String field;
  public String fieldIds;   //疾病的id 的集合，以"_"分割
  public String diseaseId;
  //药物的分类集合，格式如 01,1410
  public String innId;
  //用法用量
  public String dosage;

  public String sourceId;
  public String componentName;
  public String routeId;
  public String dosages;
}
