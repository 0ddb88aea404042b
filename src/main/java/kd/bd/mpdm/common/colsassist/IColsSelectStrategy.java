package kd.bd.mpdm.common.colsassist;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 字段树的字段选择策略：决定实体的哪些字段进入字段树
 */
public interface IColsSelectStrategy {

    /**
     * @param pro 实体字段
     * @return true 时该字段进入字段树
     */
    boolean filterPro(IDataEntityProperty pro);
}
