/*
 * Loads the relation record behind each selected manual row from the entity chosen at
 * construction. It packages each record with the row's two check amounts in the map shape that
 * ManualReconciliationLogService.collect reads. Rows whose record no longer exists are dropped,
 * and validate detects this by comparing counts.
 */
package kd.fi.ict.business.opservice.manualrelverigy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.entity.RecordManualVo;

/**
 * 查询手工勾兑勾选行对应的关联记录
 */
public class VchDataHandle {

    private final String entityName;

    public VchDataHandle(String entityName) {
        this.entityName = entityName;
    }

    /**
     * @return 关联记录仍存在的勾选行：record 关联记录，taoriamount、tlocalcur 勾稽金额
     */
    public List<Map<String, Object>> compileSelectRows(List<RecordManualVo> selectRows) {
        List<Map<String, Object>> rows = new ArrayList<>(selectRows.size());
        for (RecordManualVo vo : selectRows) {
            // One load per selected row; output keeps the selection order.
            DynamicObject record = BusinessDataServiceHelper.loadSingle(vo.getRecordId(), entityName);
            if (record != null) {
                Map<String, Object> row = new HashMap<>(4);
                row.put("record", record);
                row.put("taoriamount", vo.getTaoriamount());
                row.put("tlocalcur", vo.getTlocalcur());
                rows.add(row);
            }
        }
        return rows;
    }
}
