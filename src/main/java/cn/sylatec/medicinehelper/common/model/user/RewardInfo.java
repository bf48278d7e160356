/*
 * Pairs an award amount with a claim day, both given to the constructor.
 */
package cn.sylatec.medicinehelper.common.model.user;

public class RewardInfo {
    public int award;
    public int claimDay;

    public RewardInfo(int award, int claimDay) {
        this.award = award;
        this.claimDay = claimDay;
    }
}
