/*
 * Plain field holder for one drug's detail record: names, three category ids, company, grading
 * strings, label text sections and price data, with no behavior of its own.
 */
package cn.sylatec.medicinehelper.common.model;

public class DrugDetailBean {

    public String showName;
    public String warningInfoId;
    public String cnName;
    public String commonName;
    public long cateId1;
    public long cateId2;
    public long cateId3;
    public long companyId;
    public String companyName;
    public String fdaLevel;
    public String innLRC;
    public String lrdLevel;
    public String component;
    public String indication;
    public String adverseReactions;
    public String contraindications;
    public String precautions;
    public String warning;
    public String dosage;
    public String innComponentName;
    public String innFDA;
    /**
     * Price is a float, so fractional amounts carry binary rounding.
     */
    public float price;
    public int priceId;
}
