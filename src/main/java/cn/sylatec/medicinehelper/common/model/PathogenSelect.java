package cn.sylatec.medicinehelper.common.model;

/**
 * FileName: PathogenSelect
 * Profile: 病原体
 */
public class PathogenSelect {

    /**
     * Carries only an id and a display name for picking a pathogen.
     */
    public int id;
    public String showName;

}
