package cn.sylatec.medicinehelper.common.model;

/**
 * 循证医学数据
 */
public class EvidenceBasedData {
}
