package kd.bd.mpdm.common.colassit;

import kd.bd.mpdm.common.colsassist.IColsSelectStrategy;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 简单选择策略：实体的字段全部可选
 */
public class SimpleStrategy implements IColsSelectStrategy {

    @Override
    public boolean filterPro(IDataEntityProperty pro) {
        return pro != null;
    }
}
