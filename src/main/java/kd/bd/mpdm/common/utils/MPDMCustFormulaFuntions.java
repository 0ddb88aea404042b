package kd.bd.mpdm.common.utils;

/**
 * MPDM 自定义公式函数集：公式设计器展示、公式引擎执行的都是本类的公共方法。
 */
public class MPDMCustFormulaFuntions {
}
