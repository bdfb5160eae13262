/*
 * Reconciles relation records between a set of organizations and their counterparts in one
 * all-or-nothing step. autoProcess builds an own-side filter (orgs trading with opposite orgs
 * under the given scheme) and a reversed opposite-side filter with no scheme condition. load
 * narrows both to the same book type, currency and period, excluding fully checked records. When
 * both sides have records and the direction-weighted balance total is zero, every record goes to
 * CheckRecordHelper.check as one check record of type "1".
 */
package kd.fi.ict.business.autoreconcil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.ict.business.bean.AutoCondition;
import kd.fi.ict.business.helper.CheckRecordHelper;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.enums.TransactionType;

/**
 * 自动对账：本方与对方未全部勾稽的关联记录按方向加权的余额合计为0时，全额勾稽为一张勾稽记录
 */
public class AutoReconciliation implements IAutoReconciliation {

    /**
     * Fixed at construction. It chooses the relation record entity and the second amount field set
     * used below.
     */
    private final TransactionType transactionType;

    public AutoReconciliation(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    @Override
    public void autoProcess(AutoCondition condition) {
        QFilter own = new QFilter("org", "in", condition.getOrgs())
                .and(new QFilter("oporg", "in", condition.getOppOrgs()))
                .and(new QFilter("reconscheme", "=", condition.getScheme()));
        QFilter opposite = new QFilter("org", "in", condition.getOppOrgs())
                .and(new QFilter("oporg", "in", condition.getOrgs()));
        List<DynamicObject> ownRecords = load(own, condition);
        List<DynamicObject> oppositeRecords = load(opposite, condition);
        // Nothing is checked when either side has no open records, because one side alone cannot
        // offset.
        if (ownRecords.isEmpty() || oppositeRecords.isEmpty()) {
            return;
        }
        // load returns a fixed-size list, so the own records are copied before the opposite ones
        // are appended.
        List<DynamicObject> records = new ArrayList<>(ownRecords);
        records.addAll(oppositeRecords);
        // Index 1 of the second amount fields is the balance field: local balance for bond/debt,
        // converted balance otherwise.
        String balanceField = CheckRecordHelper.getSecondAmountFields(transactionType)[1];
        List<BigDecimal[]> amounts = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            // Each record is checked for its whole remaining balance in both amounts, so after
            // check every balance is zero and every record becomes fully checked.
            amounts.add(new BigDecimal[]{record.getBigDecimal("amtbal"), record.getBigDecimal(balanceField)});
        }
        // Only the first amount enters the weighted total. For example, an own debit balance of
        // 100 (dc "1") and an opposite credit balance of 100 (dc "-1") give 100 - 100 = 0 and are
        // checked. One more open record of 5 makes the total 5, and then nothing in the group is
        // checked.
        if (CheckRecordHelper.getSignedSum(records, amounts).signum() == 0) {
            CheckRecordHelper.check(transactionType, records, amounts, "1", null, TimeServiceHelper.getTimeStamp());
        }
    }

    /**
     * 同账簿类型、币别、期间且未全部勾稽的关联记录
     */
    private List<DynamicObject> load(QFilter filter, AutoCondition condition) {
        filter.and(new QFilter("booktype", "=", condition.getBookType()))
                .and(new QFilter("currency", "=", condition.getCurrency()))
                .and(new QFilter("period", "=", condition.getPeriod()))
                .and(new QFilter("status", "!=", CheckStatus.ALL_CHECK.getValue()));
        return Arrays.asList(BusinessDataServiceHelper.load(CheckRecordHelper.getRecordEntity(transactionType), "", filter.toArray()));
    }
}
