/*
 * Data holder for one pathway entry: id, title, download value, year, modify date, and operation
 * and first diagnosis names with their codes.
 */
package cn.sylatec.medicinehelper.common.model;

public class PathwayDetailBean {

    public long id;
    public String title;
    public int download;
    public String modifyDate;
    public String year;
    public String operationNameCode;
    public String operationName;
    public String firstDiagnosisCode;
    public String firstDiagnosis;
}
