/*
 * Converts raw result rows of at least 13 columns into beans, keeping the full row in obj. It then
 * groups the beans into a map keyed by the dimension named by code: organisation, tax type,
 * taxation system or tax area group. Each group is sorted by the other three dimension ids in a
 * fixed order, so rows under one key come out in a nested order. Group keys follow HashMap order,
 * which is not defined.
 */
package kd.taxc.tctsa.report.jtsbsjcompare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.taxc.tctsa.common.enums.TjSbSjEnum;

public class TJSbSJCompareBean {
    /**
     * Built by changeToTJSbSJCompareBean, fields orgId through currency hold columns 0 to 9 of the
     * source row in declaration order, with "" in place of null.
     */
    String orgId;
    String  taxpayer;
    String  taxationsysId;
    String  taxtypeId;
    String  taxareagroupId;
    String  orgName;
    String  taxtypeName;
    String  taxationsysName;
    String  taxareagroupName;
    String  currency;
    /**
     * Column 10 of the source row, or ZERO when that column is null.
     */
    BigDecimal  sjtotal;
    //==================================应补(退)税额
    BigDecimal  bqybtse;
    //横向类目实际数据
    BigDecimal  sjsj;

    /**
     * The same source row array passed to the constructor, including any columns beyond index 12.
     */
    Object[] obj;

    /**
     * Assigns the arguments as given. Unlike changeToTJSbSJCompareBean, this constructor does not
     * replace nulls.
     */
    public TJSbSJCompareBean(String orgId, String  taxpayer, String taxationsysId, String taxtypeId, String  taxareagroupId, String  orgName
            , String taxtypeName, String  taxationsysName, String taxareagroupName,String currency,
                             BigDecimal  sjtotal,
                             BigDecimal  bqybtse,
                             BigDecimal  sjsj,
                             Object[] obj){

        this.orgId=orgId;
        this.taxpayer=taxpayer;
        this.taxationsysId=taxationsysId;
        this.taxtypeId=taxtypeId;
        this.taxareagroupId=taxareagroupId;
        this.orgName=orgName;
        this.taxtypeName=taxtypeName;
        this.taxationsysName=taxationsysName;
        this.taxareagroupName=taxareagroupName;
        this.currency=currency;
        this.sjtotal=sjtotal;
        this.bqybtse=bqybtse;
        this.sjsj=sjsj;
        this.obj=obj;
    }
    /**
     * Leaves every field null, and the comparators in sortedBean cannot compare null ids.
     */
    public TJSbSJCompareBean(){

    }
    /**
     * Columns 10 to 12 are converted through toString, so a Double 1.5 becomes new
     * BigDecimal("1.5"). A non-numeric value throws NumberFormatException, and a row shorter than
     * 13 elements throws ArrayIndexOutOfBoundsException.
     */
    public static Map<String,List<TJSbSJCompareBean>> changeToTJSbSJCompareBean(List<Object[]> list, String code){
        List<TJSbSJCompareBean> beanlist = new ArrayList<TJSbSJCompareBean>(list.size());
        for (Object[] objects : list) {
            TJSbSJCompareBean bean = new TJSbSJCompareBean(
                    objects[0] != null ? objects[0].toString() :"",
                    objects[1] != null ? objects[1].toString() :"",
                    objects[2] != null ? objects[2].toString() :"",
                    objects[3] != null ? objects[3].toString() :"",
                    objects[4] != null ? objects[4].toString() :"",
                    objects[5] != null ? objects[5].toString() :"",
                    objects[6] != null ? objects[6].toString() :"",
                    objects[7] != null ? objects[7].toString() :"",
                    objects[8] != null ? objects[8].toString() :"",
                    objects[9] != null ? objects[9].toString() :"",
                    objects[10] != null ? new BigDecimal(objects[10].toString()) : BigDecimal.ZERO,
                    objects[11] != null ? new BigDecimal(objects[11].toString()) : BigDecimal.ZERO,
                    objects[12] != null ? new BigDecimal(objects[12].toString()) : BigDecimal.ZERO,
                    objects
                    );
            beanlist.add(bean);
        }
        return sortedBean(beanlist,code);
    }
    //==============================================排序方法，按第一层、第三层、第二层排序
    public static Map<String,List<TJSbSJCompareBean>> sortedBean( List<TJSbSJCompareBean> beanlist,String  code) {

        //根据组织排序
        Map<String, List<TJSbSJCompareBean>> formulaKeyMap = new HashMap<String, List<TJSbSJCompareBean>>(1);
        // The code is matched against the four enum codes. An unknown or null code leaves the
        // empty map, so the result is empty. Ids built by changeToTJSbSJCompareBean are never
        // null, which groupingBy requires of its keys.
        if(TjSbSjEnum.ORG.getCode().equals( code)) {
            formulaKeyMap = beanlist.stream().collect(Collectors.groupingBy(TJSbSJCompareBean::getOrgId, Collectors.toList()));
        }
        //根据税种
        else if(TjSbSjEnum.TAXCATEGORY.getCode().equals( code)) {
            formulaKeyMap = beanlist.stream().collect(Collectors.groupingBy(TJSbSJCompareBean::getTaxtypeId, Collectors.toList()));
        }
        //根据计税依据
        else if(TjSbSjEnum.TAXATIONSYS.getCode().equals( code)) {
            formulaKeyMap = beanlist.stream().collect(Collectors.groupingBy(TJSbSJCompareBean::getTaxationsysId, Collectors.toList()));
        }
        //根据区域代码
        else   if(TjSbSjEnum.TAXAREA.getCode().equals( code)){
            formulaKeyMap = beanlist.stream().collect(Collectors.groupingBy(TJSbSJCompareBean::getTaxareagroupId, Collectors.toList()));
        }

        // Replacing the value for an existing key with put during entrySet iteration is not a
        // structural change, so the iteration continues normally.
        for (Map.Entry<String, List<TJSbSJCompareBean>> map : formulaKeyMap.entrySet()) {
            List<TJSbSJCompareBean> list = map.getValue();
            //根据组织排序
            if(TjSbSjEnum.ORG.getCode().equals( code)) {
                // Ids are compared as strings, so "10" sorts before "9". Stream sorting is stable,
                // so beans with equal keys keep their input order.
                list = list.stream().sorted(Comparator.comparing(TJSbSJCompareBean::getTaxationsysId)
                        .thenComparing(TJSbSJCompareBean::getTaxtypeId)
                        .thenComparing(TJSbSJCompareBean::getTaxareagroupId)).collect(Collectors.toList());
            }
            //根据税种
            else   if(TjSbSjEnum.TAXCATEGORY.getCode().equals( code)){
                // Within a tax-type group, order is set by orgId, taxationsysId and then
                // taxareagroupId.
                list = list.stream().sorted(Comparator.comparing(TJSbSJCompareBean::getOrgId)
                        .thenComparing(TJSbSJCompareBean::getTaxationsysId)
                        .thenComparing(TJSbSJCompareBean::getTaxareagroupId)).collect(Collectors.toList());
            }
            //根据计税依据
            else   if(TjSbSjEnum.TAXATIONSYS.getCode().equals( code)){
                // Within a taxation-system group, order is set by orgId, taxtypeId and then
                // taxareagroupId.
                list = list.stream().sorted(Comparator.comparing(TJSbSJCompareBean::getOrgId)
                        .thenComparing(TJSbSJCompareBean::getTaxtypeId)
                        .thenComparing(TJSbSJCompareBean::getTaxareagroupId)).collect(Collectors.toList());
            }
            //根据区域代码
            else   if(TjSbSjEnum.TAXAREA.getCode().equals( code)){
                // Within a tax-area group, order is set by orgId, taxtypeId and then
                // taxationsysId.
                list = list.stream().sorted(Comparator.comparing(TJSbSJCompareBean::getOrgId)
                        .thenComparing(TJSbSJCompareBean::getTaxtypeId)
                        .thenComparing(TJSbSJCompareBean::getTaxationsysId)).collect(Collectors.toList());
            }

            // Writes the sorted copy back under the same key, replacing the unsorted list that
            // groupingBy produced.
            formulaKeyMap.put(map.getKey(), list);
        }
        return formulaKeyMap;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getTaxtypeId() {
        return taxtypeId;
    }

    public void setTaxtypeId(String taxtypeId) {
        this.taxtypeId = taxtypeId;
    }

    public String getTaxationsysId() {
        return taxationsysId;
    }

    public void setTaxationsysId(String taxationsysId) {
        this.taxationsysId = taxationsysId;
    }

    public String getTaxareagroupId() {
        return taxareagroupId;
    }

    public void setTaxareagroupId(String taxareagroupId) {
        this.taxareagroupId = taxareagroupId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getTaxtypeName() {
        return taxtypeName;
    }

    public void setTaxtypeName(String taxtypeName) {
        this.taxtypeName = taxtypeName;
    }

    public String getTaxationsysName() {
        return taxationsysName;
    }

    public void setTaxationsysName(String taxationsysName) {
        this.taxationsysName = taxationsysName;
    }

    public String getTaxareagroupName() {
        return taxareagroupName;
    }

    public void setTaxareagroupName(String taxareagroupName) {
        this.taxareagroupName = taxareagroupName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public BigDecimal getSjtotal() {
        return sjtotal;
    }

    public void setSjtotal(BigDecimal sjtotal) {
        this.sjtotal = sjtotal;
    }

    public BigDecimal getBqybtse() {
        return bqybtse;
    }

    public void setBqybtse(BigDecimal bqybtse) {
        this.bqybtse = bqybtse;
    }

    public BigDecimal getSjsj() {
        return sjsj;
    }

    public void setSjsj(BigDecimal sjsj) {
        this.sjsj = sjsj;
    }

    /**
     * Returns the stored row array itself, so changes made through it are visible to every holder
     * of that reference.
     */
    public Object[] getObj() {
        return obj;
    }

    public void setObj(Object[] obj) {
        this.obj = obj;
    }

    public String getTaxpayer() {
        return taxpayer;
    }

    public void setTaxpayer(String taxpayer) {
        this.taxpayer = taxpayer;
    }
}
