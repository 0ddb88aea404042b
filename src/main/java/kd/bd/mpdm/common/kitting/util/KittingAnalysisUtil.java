/*
 * Tells which production domain a kitting analysis form was opened for, reading the
 * productiondomain custom parameter and using pom when the caller passed none.
 */
package kd.bd.mpdm.common.kitting.util;

import kd.bos.form.IFormView;

/**
 * 齐套分析工具
 */
public class KittingAnalysisUtil {

    /**
     * 生产域：生产（pom）、委外（om）
     */
    private static final String PRODUCTION_DOMAIN = "productiondomain";

    private static final String DOMAIN_POM = "pom";

    private KittingAnalysisUtil() {
    }

    /**
     * 界面所属的生产域：打开界面时传入的参数，未传入时为生产
     */
    public static String getProductionDomain(IFormView view) {
        String domain = view.getFormShowParameter().getCustomParam(PRODUCTION_DOMAIN);
        return domain == null ? DOMAIN_POM : domain;
    }
}
