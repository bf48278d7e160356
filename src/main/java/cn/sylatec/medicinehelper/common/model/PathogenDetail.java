/*
 * Flat data holder for a pathogen detail record: its ids and names, the linked disease, first and
 * second programs with their components, other drugs, notes, references, and modify and create
 * dates kept as strings.
 */
package cn.sylatec.medicinehelper.common.model;

/**
 * FileName: PathogenDetail
 * Profile: 病原相信详情
 */

public class PathogenDetail {
    public long id;
    public long pathogenId;
    public String pathogenOriginId;
    public String pathogenName;
    public String showName;
    public String diseaseId;
    public String diseaseName;
    public String firstPrograms;
    public String secondPrograms;
    public String otherDrugDescription;
    public String specificSituation;
    public String supplemen;
    public String pathogenReferences;
    public String firstProgramsComponent;
    public String secondProgramsComponent;
    public String otherDrugComponent;
    public String modifyDate;
    public String createDate;
}
