package kd.fi.ict.pullcheck;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ict.enums.OperationType;

/**
 * 关联记录金额日志
 */
public interface IPuchAmtLog {

    /**
     * 每条关联记录写一行 ict_puchamtlog
     */
    void setAddLog(DynamicObject[] records, OperationType operationType);
}
