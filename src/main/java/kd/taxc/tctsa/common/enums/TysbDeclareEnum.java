package kd.taxc.tctsa.common.enums;

/**
 * Collection item (征收品目) names of the general declaration by tax category id. The general
 * declaration names its items after the tax category, and other tax categories give their tax
 * name, so every name is the bd_taxcategory name.
 */
public enum TysbDeclareEnum {
    ZZS(1L, "增值税"), XFS(2L, "消费税"), QYSDS(3L, "企业所得税"), GRSDS(4L, "个人所得税"), ZYS(5L, "资源税"),
    CSWHJSS(6L, "城市维护建设税"), FCS(7L, "房产税"), YHS(8L, "印花税"), CZTDSYS(9L, "城镇土地使用税"),
    TDZZS(10L, "土地增值税"), CCS(11L, "车船税"), CBDS(12L, "船舶吨税"), CLGZS(13L, "车辆购置税"), GS(14L, "关税"),
    GDZYS(15L, "耕地占用税"), QS(16L, "契税"), YYS(17L, "烟叶税"), HJBHS(18L, "环境保护税"), JYFFJ(19L, "教育费附加"),
    DFJYFJ(20L, "地方教育附加"), FJSF(21L, "附加税费"), SZYS(22L, "水资源税"), GHJF(23L, "工会经费"),
    DFSLJSJJ(24L, "地方水利建设基金"), CJRJYBZJ(25L, "残疾人就业保障金"), WHSYJSF(26L, "文化事业建设费"),
    GFJSF(27L, "国防建设费"), QTF(28L, "其他费");

    private final Long taxId;
    private final String zspmName;

    TysbDeclareEnum(Long taxId, String zspmName) {
        this.taxId = taxId;
        this.zspmName = zspmName;
    }

    /** Collection item name of a tax category, "" for an unknown id. */
    public static String getzspmNameByTaxId(Long taxtypeId) {
        for (TysbDeclareEnum e : values()) {
            if (e.taxId.equals(taxtypeId)) {
                return e.zspmName;
            }
        }
        return "";
    }
}
