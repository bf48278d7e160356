/*
 * Maps DrugsToolbarView.ToolbarTarget ordinals to small case numbers that a switch can branch on.
 */
package cn.sylatec.medicinehelper.common.takeimage;

import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

// Ordinal lookup table for switches over DrugsToolbarView.ToolbarTarget
public final class ToolbarItemSwitchMap {
    /**
     * Indexed by ordinal: TITLE holds 1, RIGHT_TEXT_1 holds 2, and every other target stays 0.
     */
    public static final int[] $SwitchMap$cn$dxy$medicinehelper$common$widgets$standard$DrugsToolbarView$ToolbarItem = new int[DrugsToolbarView.ToolbarTarget.values().length];

    static {
        $SwitchMap$cn$dxy$medicinehelper$common$widgets$standard$DrugsToolbarView$ToolbarItem[DrugsToolbarView.ToolbarTarget.TITLE.ordinal()] = 1;
        $SwitchMap$cn$dxy$medicinehelper$common$widgets$standard$DrugsToolbarView$ToolbarItem[DrugsToolbarView.ToolbarTarget.RIGHT_TEXT_1.ordinal()] = 2;
    }
}
