package kd.bd.mpdm.business.movematerials;

/**
 * 按生产领域取组件清单实体
 */
public class GetEntityNameHelper {

    /**
     * Outsourcing ("om") keeps its own component lists; every other domain uses the production ones.
     */
    public static String getStockEntityNameByDomain(String productiondomain) {
        return "om".equalsIgnoreCase(productiondomain) ? "om_mftstock" : "pom_mftstock";
    }
}
