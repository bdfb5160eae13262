/*
 * Holds the check record logic shared by automatic, manual and cancel flows. The three getters
 * pick entity names and the second amount fields by transaction type; anything other than
 * BOND_DEBT takes the cash flow variant. check builds one check record from the first relation
 * record's header, moves each given amount from balance to verified on every relation record, and
 * saves both. cancel reverses that movement from the check record's entries and deletes it.
 * Through moveAmounts, both keep each record's balance plus verified amount unchanged.
 */
package kd.fi.ict.business.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.enums.TransactionType;

/**
 * 勾稽记录：自动与手工勾稽写勾稽记录并核销关联记录金额，取消勾稽反向还原
 */
public class CheckRecordHelper {

    /**
     * 关联记录实体
     */
    public static String getRecordEntity(TransactionType type) {
        return type == TransactionType.BOND_DEBT ? "ict_relacctrecord" : "ict_relcfrecord";
    }

    /**
     * 勾稽记录实体
     */
    public static String getCheckEntity(TransactionType type) {
        return type == TransactionType.BOND_DEBT ? "ict_check_record" : "ict_cfcheck_record";
    }

    /**
     * 第二组金额字段：金额、余额、已勾稽金额、币别（往来为本位币，资金为折算）
     */
    public static String[] getSecondAmountFields(TransactionType type) {
        // Callers rely on the index order: 0 amount, 1 balance, 2 verified, 3 currency.
        // AutoReconciliation reads index 1, and check and cancel read all four.
        return type == TransactionType.BOND_DEBT
                ? new String[]{"amtloc", "amtballoc", "amtverifyloc", "loccur"}
                : new String[]{"convertamt", "convertamtbal", "convertamtverify", "concurrency"};
    }

    /**
     * 按方向（dc）加权的金额合计，本方与对方合计为0时可勾稽
     *
     * @param amounts 每条记录的 {金额, 第二金额}
     */
    public static BigDecimal getSignedSum(List<DynamicObject> records, List<BigDecimal[]> amounts) {
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < records.size(); i++) {
            // records and amounts are paired by index, and only the first amount counts. dc is
            // parsed as a number, so it must hold a numeric string. For example, 80 with dc "1"
            // plus 30 and 50 with dc "-1" gives 80 - 30 - 50 = 0.
            sum = sum.add(amounts.get(i)[0].multiply(new BigDecimal(records.get(i).getString("dc"))));
        }
        return sum;
    }

    /**
     * 写一张勾稽记录，并按金额核销每条关联记录：余额减少、已勾稽金额增加，余额为0时全部勾稽，否则部分勾稽
     *
     * @param amounts 每条记录本次勾稽的 {金额, 第二金额}
     */
    public static void check(TransactionType type, List<DynamicObject> records, List<BigDecimal[]> amounts,
                             String checkType, String remark, Object checkTime) {
        String[] second = getSecondAmountFields(type);
        // The header comes from the first record, so records must not be empty, and that record's
        // org becomes curorg. Both callers put own-side rows first.
        DynamicObject first = records.get(0);
        DynamicObject checkRecord = BusinessDataServiceHelper.newDynamicObject(getCheckEntity(type));
        checkRecord.set("curorg", first.get("org"));
        checkRecord.set("oporg", first.get("oporg"));
        checkRecord.set("booktype", first.get("booktype"));
        checkRecord.set("verifyscheme", first.get("reconscheme"));
        checkRecord.set("currency", first.get("currency"));
        checkRecord.set("period", first.get("period"));
        checkRecord.set("checktype", checkType);
        checkRecord.set("remark", remark);
        checkRecord.set("checktime", checkTime);
        for (int i = 0; i < records.size(); i++) {
            DynamicObject record = records.get(i);
            BigDecimal amount = amounts.get(i)[0];
            BigDecimal secondAmount = amounts.get(i)[1];
            // Negating makes moveAmounts take from the balance and add to the verified amount. A
            // balance of 100, verified 0 and amount 40 leave balance 60, verified 40 and a status
            // of part check.
            moveAmounts(record, second, amount.negate(), secondAmount.negate());
            // Status follows only the first balance, not the second.
            record.set("status", record.getBigDecimal("amtbal").signum() == 0 ? CheckStatus.ALL_CHECK.getValue() : CheckStatus.PART_CHECK.getValue());
            DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("entryentity");
            entry.set("relrecordid", record.getPkValue());
            entry.set("org", record.get("org"));
            entry.set("opporg", record.get("oporg"));
            entry.set("currency", record.get("currency"));
            entry.set("dc", record.get("dc"));
            entry.set("voucherid", record.get("voucherid"));
            entry.set("amtverify", amount);
            // amtbal and the second[0] and second[1] fields hold values after this check.
            // amtverify and second[2] hold this check's amounts, which cancel later gives back.
            entry.set("amtbal", record.get("amtbal"));
            entry.set(second[0], record.get(second[0]));
            entry.set(second[1], record.get(second[1]));
            entry.set(second[2], secondAmount);
            entry.set(second[3], record.get(second[3]));
            checkRecord.getDynamicObjectCollection("entryentity").add(entry);
        }
        // Relation records are updated before the check record is saved, in two separate calls.
        SaveServiceHelper.update(records.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(new DynamicObject[]{checkRecord});
    }

    /**
     * 取消勾稽：每行金额还给关联记录（余额增加、已勾稽金额减少），再删除勾稽记录
     *
     * @return 关联记录已不存在时的错误信息，成功时返回null
     */
    public static String cancel(TransactionType type, DynamicObject checkRecord) {
        String[] second = getSecondAmountFields(type);
        List<DynamicObject> entries = checkRecord.getDynamicObjectCollection("entryentity");
        DynamicObject[] records = new DynamicObject[entries.size()];
        // Every relation record is loaded before any is changed, so a missing one returns the
        // error with nothing updated or deleted.
        for (int i = 0; i < records.length; i++) {
            records[i] = BusinessDataServiceHelper.loadSingle(entries.get(i).get("relrecordid"), getRecordEntity(type));
            if (records[i] == null) {
                return ResManager.loadKDString("关联记录%1$s已不存在，不能取消勾稽。", "CheckRecordHelper_0", "fi-ict-business",
                        entries.get(i).get("relrecordid"));
            }
        }
        for (int i = 0; i < records.length; i++) {
            DynamicObject entry = entries.get(i);
            // Positive amounts move back from verified to balance. Verified 40, balance 60 and an
            // entry amount of 40 leave balance 100, verified 0 and status no check.
            moveAmounts(records[i], second, entry.getBigDecimal("amtverify"), entry.getBigDecimal(second[2]));
            // Status depends on the verified amount left, so a record still covered by another
            // check record stays partly checked.
            records[i].set("status", records[i].getBigDecimal("amtverify").signum() == 0 ? CheckStatus.NO_CHECK.getValue() : CheckStatus.PART_CHECK.getValue());
        }
        SaveServiceHelper.update(records);
        DeleteServiceHelper.delete(getCheckEntity(type), new Object[]{checkRecord.getPkValue()});
        return null;
    }

    /**
     * 余额加上、已勾稽金额减去给定金额（勾稽时为负数）
     */
    private static void moveAmounts(DynamicObject record, String[] second, BigDecimal amount, BigDecimal secondAmount) {
        // The amount is added to the balance and taken from the verified amount, so their sum
        // stays fixed. A negative amount consumes balance and a positive one returns it.
        record.set("amtbal", record.getBigDecimal("amtbal").add(amount));
        record.set("amtverify", record.getBigDecimal("amtverify").subtract(amount));
        record.set(second[1], record.getBigDecimal(second[1]).add(secondAmount));
        record.set(second[2], record.getBigDecimal(second[2]).subtract(secondAmount));
        record.set("lastupdatetime", TimeServiceHelper.getTimeStamp());
    }
}
