/*
 * Validates and performs manual reconciliation over the rows a user selected. validate reads the
 * ManualReconciliationInfo built by the converter. It rejects the selection when a selected record
 * has disappeared, when a check amount is zero or above its open balance, or when the
 * direction-weighted total is not zero. process passes the same rows to CheckRecordHelper.check as
 * check type "2" without repeating these tests, so callers must validate first.
 */
package kd.fi.ict.business.opservice.manualrelverigy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.ict.business.helper.CheckRecordHelper;
import kd.fi.ict.business.opservice.manualrelverigy.converttomanual.ManualReconciliationConvertToManualReconciliation;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationInfo;
import kd.fi.ict.enums.TransactionType;

/**
 * 手工勾兑：校验勾选行，按勾稽金额写勾稽记录并核销关联记录
 */
public class ManualReconciliationLogService implements IManualReconciliationLogService {

    private final TransactionType transactionType;

    public ManualReconciliationLogService(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    @Override
    public Map<String, Object> validate(ManualReconciliationConvertToManualReconciliation converter) {
        ManualReconciliationInfo info = converter.getInfo();
        // The info rows hold only selections whose record still exists, so a count below the raw
        // selection means a record was deleted. For example, 3 own rows selected and 2 found are
        // rejected.
        if (info.getBRows().size() != converter.getBselList().size() || info.getDRows().size() != converter.getDselList().size()) {
            return result(false, ResManager.loadKDString("勾选的关联记录已被删除，请刷新再重试。",
                    "ManualReconciliationLogService_0", "fi-ict-business"));
        }
        List<DynamicObject> records = new ArrayList<>();
        List<BigDecimal[]> amounts = new ArrayList<>();
        collect(info, records, amounts);
        String balanceField = CheckRecordHelper.getSecondAmountFields(transactionType)[1];
        for (int i = 0; i < records.size(); i++) {
            BigDecimal[] amount = amounts.get(i);
            // Checks run in order and the first failure returns. Only the first amount is tested
            // for zero.
            if (amount[0].signum() == 0) {
                return result(false, ResManager.loadKDString("勾稽金额不能为0。",
                        "ManualReconciliationLogService_1", "fi-ict-business"));
            }
            // Each amount is bounded by its own balance field: the first by amtbal, the second by
            // the second balance field.
            if (amount[0].compareTo(records.get(i).getBigDecimal("amtbal")) > 0
                    || amount[1].compareTo(records.get(i).getBigDecimal(balanceField)) > 0) {
                return result(false, ResManager.loadKDString("勾稽金额不能大于未勾稽余额。",
                        "ManualReconciliationLogService_2", "fi-ict-business"));
            }
        }
        // Uses the first amounts only. An own debit of 100 checked against opposite credits of 60
        // and 40 gives 100 - 60 - 40 = 0 and passes.
        if (CheckRecordHelper.getSignedSum(records, amounts).signum() != 0) {
            return result(false, ResManager.loadKDString("本方与对方的勾稽金额按借贷方向合计不为0，不能勾稽。",
                    "ManualReconciliationLogService_3", "fi-ict-business"));
        }
        return result(true, null);
    }

    @Override
    public Map<String, Object> process(ManualReconciliationInfo info) {
        List<DynamicObject> records = new ArrayList<>();
        List<BigDecimal[]> amounts = new ArrayList<>();
        collect(info, records, amounts);
        // A non-blank time from the info becomes the check time; otherwise the server timestamp is
        // used.
        CheckRecordHelper.check(transactionType, records, amounts, "2", info.getRemark(),
                StringUtils.isNotBlank(info.getTime()) ? info.getTime() : TimeServiceHelper.getTimeStamp());
        return result(true, ResManager.loadKDString("勾稽成功。", "ManualReconciliationLogService_4", "fi-ict-business"));
    }

    /**
     * 本方与对方勾选行的关联记录及其 {勾稽金额, 第二勾稽金额}
     */
    private static void collect(ManualReconciliationInfo info, List<DynamicObject> records, List<BigDecimal[]> amounts) {
        // Own rows come first, so the check record header is taken from an own-side record.
        List<Map<String, Object>> rows = new ArrayList<>(info.getBRows());
        rows.addAll(info.getDRows());
        for (Map<String, Object> row : rows) {
            records.add((DynamicObject) row.get("record"));
            // A row lacking these keys yields null amounts, which make the checks in validate
            // throw.
            amounts.add(new BigDecimal[]{(BigDecimal) row.get("taoriamount"), (BigDecimal) row.get("tlocalcur")});
        }
    }

    private static Map<String, Object> result(boolean success, String message) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", success);
        result.put("message", message);
        return result;
    }
}
