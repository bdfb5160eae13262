/*
 * Pulls general ledger voucher entries into relation records. run first collects the entry ids
 * already pulled into the target entity. Then, for each organization and book type in the filter,
 * it maps item numbers to enabled schemes and loads the vouchers in the booked-date range. Each
 * entry whose item is mapped and that has an opposite organization becomes a new record through
 * newRecord, and all new records are saved in one call at the end. The operation key alone fixes
 * the transaction type and the entry field matched (account or cash flow item).
 */
package kd.fi.ict.business.handle.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.business.helper.CheckRecordHelper;
import kd.fi.ict.business.intertrans.syndata.FilterParam;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.util.AccountServiceHelper;

/**
 * 拉取交易凭证：pullacct 按科目生成往来关联记录，pullcf 按现金流量项目生成资金关联记录。
 * 凭证分录的项目属于已启用方案的项目或其下级、且有对方组织时，生成一条该方案的关联记录；已拉取的分录不再拉取。
 */
public class DataHandleExecuter {

    private static final Log LOGGER = LogFactory.getLog(DataHandleExecuter.class);

    /**
     * Appears only in the completion log line.
     */
    private final String taskId;

    private final FilterParam param;

    private final TransactionType transactionType;

    /**
     * 科目或现金流量项目字段
     */
    private final String item;

    public DataHandleExecuter(String taskId, FilterParam param, String operationKey) {
        this.taskId = taskId;
        this.param = param;
        // Any operation key other than "pullcf", including null, pulls bond/debt records.
        this.transactionType = "pullcf".equals(operationKey) ? TransactionType.CASH_FLOW : TransactionType.BOND_DEBT;
        this.item = transactionType == TransactionType.CASH_FLOW ? "cashflowitem" : "account";
    }

    public void run() {
        String entityName = CheckRecordHelper.getRecordEntity(transactionType);
        Set<Long> pulledEntryIds = new HashSet<>(16);
        // Loads every existing relation record of the entity with no filter, so the duplicate set
        // covers the whole table, not only the selected organizations.
        for (DynamicObject record : BusinessDataServiceHelper.load(entityName, "entryid", null)) {
            pulledEntryIds.add(record.getLong("entryid"));
        }
        // Records accumulate across all organizations and book types and are saved once after the
        // loops, so nothing is saved until every voucher has been scanned.
        List<DynamicObject> records = new ArrayList<>(16);
        for (Long orgId : param.getOrgIdLst()) {
            for (Long bookTypeId : param.getBooktypeIdLst()) {
                Map<String, DynamicObject> numberToScheme = getItemNumberToScheme(orgId, bookTypeId);
                // With no enabled scheme for this organization and book type no entry can match,
                // so its vouchers are not loaded.
                if (numberToScheme.isEmpty()) {
                    continue;
                }
                QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("booktype", "=", bookTypeId));
                // A null date leaves that side of the range open; with both null, every voucher of
                // the organization and book type is loaded.
                if (param.getBeginBookDate() != null) {
                    filter.and(new QFilter("bookeddate", ">=", param.getBeginBookDate()));
                }
                if (param.getEndBookDate() != null) {
                    filter.and(new QFilter("bookeddate", "<=", param.getEndBookDate()));
                }
                for (DynamicObject voucher : BusinessDataServiceHelper.load("gl_voucher", "", filter.toArray())) {
                    for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
                        // The number lookup covers the scheme's own items and their descendants.
                        // An unmapped number gives null and the entry is skipped.
                        DynamicObject scheme = numberToScheme.get(entry.getString(item + ".number"));
                        // add runs last, so only qualifying entries are marked as pulled. It
                        // returns false for an id already present, which skips entries pulled in
                        // earlier runs and repeats within this run. An oporg_id of 0 means no
                        // opposite organization.
                        if (scheme != null && entry.getLong("oporg_id") != 0L && pulledEntryIds.add(entry.getLong("id"))) {
                            records.add(newRecord(entityName, voucher, entry, scheme));
                        }
                    }
                }
            }
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        LOGGER.info("task {}: {} pulled {} records", taskId, entityName, records.size());
    }

    /**
     * 组织、账簿类型下已启用方案的项目编码及其下级编码，对应所属方案
     */
    private Map<String, DynamicObject> getItemNumberToScheme(long orgId, long bookTypeId) {
        // Only schemes of this organization, book type and transaction type with enable "1" are
        // read.
        QFilter filter = new QFilter("org", "=", orgId)
                .and(new QFilter("booktype", "=", bookTypeId))
                .and(new QFilter("transactiontype", "=", transactionType.getTransactionType()))
                .and(new QFilter("enable", "=", "1"));
        Map<String, DynamicObject> numberToScheme = new HashMap<>(16);
        for (DynamicObject scheme : BusinessDataServiceHelper.load("ict_verifyscheme", "", filter.toArray())) {
            Map<Long, Set<String>> acctTableToLongNumbers = new HashMap<>(4);
            for (DynamicObject entry : scheme.getDynamicObjectCollection("entryentity")) {
                // putIfAbsent lets the first scheme loaded keep a number listed by several
                // schemes. A later scheme's direct item cannot replace an earlier scheme's
                // descendant entry.
                numberToScheme.putIfAbsent(entry.getString(item + ".number"), scheme);
                // Long numbers are grouped by account table because account descendants are looked
                // up per table; the cash flow lookup does not use the table id.
                acctTableToLongNumbers.computeIfAbsent(entry.getLong("e_accounttable_id"), x -> new HashSet<>(4))
                        .add(entry.getString(item + ".longnumber"));
            }
            acctTableToLongNumbers.forEach((acctTableId, longNumbers) -> {
                Set<String> childNumbers = transactionType == TransactionType.CASH_FLOW
                        ? AccountServiceHelper.getCfAllChildNumbersByLongNumbers(orgId, longNumbers)
                        : AccountServiceHelper.getAcctAllChildNumbersByLongNumbers(orgId, acctTableId, longNumbers);
                // Each descendant number returned maps to this scheme unless an earlier entry
                // already holds it.
                childNumbers.forEach(number -> numberToScheme.putIfAbsent(number, scheme));
            });
        }
        return numberToScheme;
    }

    private DynamicObject newRecord(String entityName, DynamicObject voucher, DynamicObject entry, DynamicObject scheme) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entityName);
        record.set("org", voucher.get("org"));
        record.set("oporg", entry.get("oporg"));
        record.set("booktype", voucher.get("booktype"));
        record.set("reconscheme", scheme.getPkValue());
        record.set("currency", entry.get("currency"));
        record.set("period", voucher.get("period"));
        record.set("ori_period", voucher.get("period"));
        // A new record starts in its original period, not carried to the next, with billstatus "A"
        // and unchecked status.
        record.set("isnextperiod", false);
        record.set("billstatus", "A");
        record.set("status", CheckStatus.NO_CHECK.getValue());
        record.set("lastupdatetime", TimeServiceHelper.getTimeStamp());
        record.set("voucherid", voucher.getPkValue());
        record.set("entryid", entry.getPkValue());
        record.set(item, entry.get(item));
        // An entry is debit when either its original or its local debit amount is nonzero,
        // otherwise credit. For example, debitori 0, debitlocal 0, creditori 50 and creditlocal
        // 350 give dc "-1", amt 50 and a local amount of 350. Amounts stay unsigned and dc carries
        // the direction.
        boolean debit = entry.getBigDecimal("debitori").signum() != 0 || entry.getBigDecimal("debitlocal").signum() != 0;
        BigDecimal amount = entry.getBigDecimal(debit ? "debitori" : "creditori");
        BigDecimal localAmount = entry.getBigDecimal(debit ? "debitlocal" : "creditlocal");
        record.set("dc", debit ? "1" : "-1");
        record.set("amt", amount);
        // The balance starts at the full amount and the verified amount at zero, so amount =
        // balance + verified. check and cancel keep that sum unchanged.
        record.set("amtbal", amount);
        record.set("amtverify", BigDecimal.ZERO);
        String[] second = CheckRecordHelper.getSecondAmountFields(transactionType);
        // The second amount set mirrors the same starting state from the entry's local amount, for
        // both transaction types.
        record.set(second[0], localAmount);
        record.set(second[1], localAmount);
        record.set(second[2], BigDecimal.ZERO);
        return record;
    }
}
