package cn.sylatec.medicinehelper.common.widgets.standard.tablayout;

/**
 * One tab: its title and the icons shown when it is selected and when it is not (0 for none).
 */
public interface CustomTabEntity {
    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}
