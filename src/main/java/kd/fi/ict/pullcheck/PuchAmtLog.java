/*
 * Writes one amount-log row for each relation record. For every record it creates an
 * ict_puchamtlog object and copies the record's primary key, period and current amtbal into it. It
 * then stamps the row with the entity name given at construction, the operation name and the
 * current timestamp, and saves all rows in one batch. The balance is a snapshot taken at the
 * moment of the call.
 */
package kd.fi.ict.pullcheck;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.enums.OperationType;

/**
 * 关联记录金额日志：记录、实体、操作类型、期间、余额、时间
 */
public class PuchAmtLog implements IPuchAmtLog {

    private final String entityName;

    public PuchAmtLog(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public void setAddLog(DynamicObject[] records, OperationType operationType) {
        // The log array matches the input one to one, so the slot i log belongs to records[i].
        DynamicObject[] logs = new DynamicObject[records.length];
        for (int i = 0; i < records.length; i++) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("ict_puchamtlog");
            log.set("relrecordid", records[i].getPkValue());
            log.set("entitytype", entityName);
            log.set("optype", operationType.name());
            log.set("period", records[i].get("period"));
            log.set("amtbal", records[i].getBigDecimal("amtbal"));
            // The timestamp is read anew for each row, so rows of one batch can differ slightly.
            log.set("createtime", TimeServiceHelper.getTimeStamp());
            logs[i] = log;
        }
        // One save call for the whole array; with zero records the loop is skipped and an empty
        // array is passed.
        SaveServiceHelper.save(logs);
    }
}
