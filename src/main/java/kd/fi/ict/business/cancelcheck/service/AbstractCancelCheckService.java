/*
 * Cancels check records one at a time and reports the ones that could not be cancelled.
 * cancelCheck first normalizes the voucher ids. For each record it either rejects it because no
 * entry refers to a selected voucher, or delegates to CheckRecordHelper.cancel, which restores the
 * relation records and deletes the check record. Failures are keyed by primary key in input order,
 * and one failure does not stop the rest.
 */
package kd.fi.ict.business.cancelcheck.service;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ict.business.helper.CheckRecordHelper;
import kd.fi.ict.enums.TransactionType;

/**
 * 取消勾稽：勾稽金额还给关联记录，删除勾稽记录
 */
public abstract class AbstractCancelCheckService {

    private final TransactionType transactionType;

    protected AbstractCancelCheckService(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * @param voucherids 不为空时，分录都不属于这些凭证的勾稽记录不取消
     * @return 未取消的勾稽记录主键及原因
     */
    public Map<Object, String> cancelCheck(String entityName, DynamicObject[] checkRecords, List<Long> voucherids) {
        // 凭证id可能被反序列化为Integer，按数值比较
        Set<Long> voucherIdSet = new HashSet<>(voucherids.size());
        // Going through List<?> lets an element that is an Integer at runtime reach longValue
        // instead of failing a Long cast. Integer 7 and Long 7 both become 7L.
        for (Object voucherid : (List<?>) voucherids) {
            voucherIdSet.add(((Number) voucherid).longValue());
        }
        Map<Object, String> pkToError = new LinkedHashMap<>(4);
        for (DynamicObject checkRecord : checkRecords) {
            String error;
            // An empty voucher id list turns this test off, so every record goes to cancel. A
            // single matching entry is enough to cancel the whole record.
            if (!voucherIdSet.isEmpty() && checkRecord.getDynamicObjectCollection("entryentity").stream()
                    .noneMatch(entry -> voucherIdSet.contains(entry.getLong("voucherid")))) {
                error = ResManager.loadKDString("勾稽记录不含所选凭证的分录，不能取消勾稽。",
                        "AbstractCancelCheckService_0", "fi-ict-business");
            } else {
                error = CheckRecordHelper.cancel(transactionType, checkRecord);
            }
            // Cancelled records are left out of the map, so an empty map means every record was
            // cancelled.
            if (error != null) {
                pkToError.put(checkRecord.getPkValue(), error);
            }
        }
        return pkToError;
    }
}
