/*
 * Pathway detail record: diagnosis and operation names with codes, creation date, year and
 * download count.
 */
package cn.sylatec.medicinehelper.model;

public class PathwayDetailBean {
    public long id;
    public String title;
    public String firstDiagnosis;
    public String firstDiagnosisCode;
    public String operationName;
    public String operationNameCode;
    public String createDate;
    public String year;
    public int download;

}
