/*
 * Tests the cancel-verify operation on check records. A cancel should give verified amounts back
 * to the relation records and delete the check record. It should be refused when a report is
 * audited, when the chosen voucher is not in the record, when a relation record is gone, or when
 * the entity has no cancel service. Each test seeds shared data, runs its operations in one host
 * run and reads the resulting store. Result indexes count operations in order, so index 1 is the
 * first cancel after AUTO.
 */
package kd.fi.ict.opplugin;

import static kd.fi.ict.Runs.errors;
import static kd.fi.ict.Runs.result;
import static kd.fi.ict.Runs.run;
import static kd.fi.ict.Runs.stored;
import static kd.fi.ict.opplugin.ReconciliationTest.DATA;
import static kd.fi.ict.opplugin.ReconciliationTest.amounts;
import static kd.fi.ict.opplugin.ReconciliationTest.auto;
import static kd.fi.ict.opplugin.ReconciliationTest.cancel;
import static kd.fi.ict.opplugin.ReconciliationTest.manual;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class CancelCheckTest {

    /**
     * Two auto reconciliation runs for orgs 101 and 202, one of type BOND_DEBT and one of type
     * CASH_FLOW.
     */
    private static final String AUTO = auto("101,202,1,1,BOND_DEBT,x,1", "101,202,3,1,CASH_FLOW,x,1");

    /**
     * Both cancels are expected to find the check records made by AUTO at ids 5000000008 and
     * 5000000009. The first cancel names voucher 701, and the second names no voucher.
     */
    @Test
    void cancelGivesAutoReconciledAmountsBackAndDeletesCheckRecords() throws Exception {
        JsonNode out = run(null, DATA, AUTO, cancel("ict_check_record", 5000000008L, "[701]"),
                cancel("ict_cfcheck_record", 5000000009L, null));
        assertTrue(result(out, 1).path("success").asBoolean(), errors(out, 1));
        // Records 1 and 3 on the bond side and 7 on the cash flow side return to fully open with
        // status 0, and both check record stores end empty.
        assertEquals("100|0|100|0|0", amounts(out, "ict_relacctrecord", 1));
        assertEquals("130|0|130|0|0", amounts(out, "ict_relacctrecord", 3));
        assertEquals("50|0|50|0|0", amounts(out, "ict_relcfrecord", 7));
        assertEquals(0, out.path("store").path("ict_check_record").size());
        assertEquals(0, out.path("store").path("ict_cfcheck_record").size());
    }

    /**
     * Record 1's 100 is verified 60 and then the remaining 40. Cancelling only the second check
     * gives the 40 back and leaves 60 verified with status 1, partial. Record 2 gets its 30 back
     * in full.
     */
    @Test
    void cancelOfSecondManualCheckLeavesFirstPartVerified() throws Exception {
        JsonNode out = run(null, DATA, manual("acct_type", "1:60", "3:60"), manual("acct_type", "1:40,2:30", "3:70"),
                cancel("ict_check_record", 5000000009L, null));
        assertEquals("40|60|40|60|1", amounts(out, "ict_relacctrecord", 1));
        assertEquals("30|0|30|0|0", amounts(out, "ict_relacctrecord", 2));
        assertEquals("70|60|70|60|1", amounts(out, "ict_relacctrecord", 3));
    }

    @Test
    void auditedReportOrOtherVouchersKeepTheCheckRecord() throws Exception {
        // An audited report of O202 for the same period the seeded records carry.
        String report = ",'bcm_report':[{'id':1,'org':'O202','year':2026,'period':'2026-12','audited':true}]";
        JsonNode out = run(null, DATA + report, AUTO, cancel("ict_check_record", 5000000008L, null));
        assertEquals("Report of org O202 for period 2026-12 is audited.|", errors(out, 1));
        // The refused cancel changes nothing: record 1 stays fully verified with status 2.
        assertEquals("0|100|0|100|2", amounts(out, "ict_relacctrecord", 1));
        // Voucher 706 is not among the check record's entries, so the cancel fails and the check
        // record stays stored.
        out = run(null, DATA, AUTO, cancel("ict_check_record", 5000000008L, "[706]"));
        assertEquals("勾稽记录不含所选凭证的分录，不能取消勾稽。|", errors(out, 1));
        assertFalse(stored(out, "ict_check_record", 5000000008L).isMissingNode());
    }

    @Test
    void goneRecordAndUnknownEntityFail() throws Exception {
        // A hand-made check record 9 points at the existing record 5000000001 and at 5000000099,
        // which is in no store.
        String check = ",'ict_check_record':[{'id':9,'curorg':{'id':101},'oporg':{'id':202},'entryentity':["
                + "{'relrecordid':5000000001,'amtverify':10},{'relrecordid':5000000099,'amtverify':10}]}],'ict_other':[{'id':9}]";
        JsonNode out = run(null, DATA + check, cancel("ict_check_record", 9, null), cancel("ict_other", 9, null));
        assertEquals("关联记录5000000099已不存在，不能取消勾稽。|", errors(out, 0));
        // Record 1 keeps its 100 open, so the cancel gives nothing back for the record that does
        // exist.
        assertEquals("100|0|100|0|0", amounts(out, "ict_relacctrecord", 1));
        // An entity with no cancel service fails with a result-level message rather than an error
        // list.
        assertEquals("没有找到对应的反勾稽操作服务，请联系管理员检查。", result(out, 1).path("message").asText());
    }
}
