/*
 * Flat drug detail record: names, type, composition, indications, dosage, contraindications,
 * warnings, adverse reactions, precautions, manufacturer, three category ids, ingredient ids and
 * names, price and price id.
 */
package cn.sylatec.medicinehelper.model;

public class DrugDetailBean {

    public String showName;
    public String commonName;
    public String cnName;
    public int drugType;
    public String component;
    public String innFDA;
    public String innLRC;
    public String indication;
    public String dosage;
    public String contraindications;
    public String warning;
    public String adverseReactions;
    public String precautions;
    public String companyName;
    public long companyId;
    public long cateId1;
    public long cateId2;
    public long cateId3;
    public String innComponentId;
    public String innComponentName;
    public float price;
    public int priceId;
    public String warningInfoId;

}
