package kd.bd.mpdm.common.colsassist;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 字段树的字段选择策略
 */
public interface IColsSelectStrategy {

    /**
     * @return true：字段可出现在字段树中
     */
    boolean filterPro(IDataEntityProperty property);
}
