/*
 * Field filter that accepts every property it is asked about.
 */
package kd.bd.mpdm.common.colassit;

import kd.bd.mpdm.common.colsassist.IColsSelectStrategy;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 全部字段可选
 */
public class SimpleStrategy implements IColsSelectStrategy {

    @Override
    public boolean filterPro(IDataEntityProperty property) {
        return true;
    }
}
