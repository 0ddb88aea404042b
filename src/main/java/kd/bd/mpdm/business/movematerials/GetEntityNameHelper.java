/*
 * Maps a production domain to its component-list entity.
 */
package kd.bd.mpdm.business.movematerials;

/**
 * 按生产领域取组件清单实体
 */
public class GetEntityNameHelper {

    /**
     * 委外（om）取委外组件清单，其余生产领域取生产组件清单
     */
    public static String getStockEntityNameByDomain(String productiondomain) {
        // The match is case-insensitive. Null or any other domain gives pom_mftstock.
        return "om".equalsIgnoreCase(productiondomain) ? "om_mftstock" : "pom_mftstock";
    }
}
