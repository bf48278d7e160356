package cn.sylatec.medicinehelper.common.takeimage;

import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

// Ordinal lookup table for switches over DrugsToolbarView.ToolbarItem
public final class ToolbarItemSwitchMap {
    public static final int[] $SwitchMap$cn$dxy$medicinehelper$common$widgets$standard$DrugsToolbarView$ToolbarItem = new int[DrugsToolbarView.ToolbarItem.values().length];

    static {
        $SwitchMap$cn$dxy$medicinehelper$common$widgets$standard$DrugsToolbarView$ToolbarItem[DrugsToolbarView.ToolbarItem.TITLE.ordinal()] = 1;
        $SwitchMap$cn$dxy$medicinehelper$common$widgets$standard$DrugsToolbarView$ToolbarItem[DrugsToolbarView.ToolbarItem.RIGHT_TEXT_1.ordinal()] = 2;
    }
}
