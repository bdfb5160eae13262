/*
 * Tests the reject-next-period and cancel-next-period operations on relation records. Six seeded
 * records spread over periods 1 to 3 exercise the bill and verify status checks. They also cover
 * moving back one period per run and keeping the next-period flag until a record reaches its
 * original period. The remaining cases are the amount log written for each moved record and the
 * shared lock that blocks records another user holds.
 */
package kd.fi.ict.opplugin;

import static kd.fi.ict.Runs.errors;
import static kd.fi.ict.Runs.op;
import static kd.fi.ict.Runs.result;
import static kd.fi.ict.Runs.run;
import static kd.fi.ict.Runs.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.cache.DistributeCache;
import kd.fi.ict.opplugin.syndata.RelRecoedCanacelNextPeriodOp;
import kd.fi.ict.opplugin.syndata.RelRecordRejectNextPeriodOp;

class NextPeriodTest {

    /** The lock key of every record below: type, org, book type, opposite org, currency, scheme. */
    private static final String LOCK_KEY = "BOND_DEBT-101-1-202-1-1";

    /**
     * Record n of org 101 and opposite org 202, flagged as next-period with balance 100, with the
     * given current period, original period, bill status and verify status.
     */
    private static String record(int n, int period, int oriPeriod, String billStatus, String status) {
        return "{'id':" + n + ",'org':{'id':101},'oporg':{'id':202},'booktype':{'id':1},'reconscheme':1,'currency':{'id':1},'period':{'id':"
                + period + "},'ori_period':{'id':" + oriPeriod + "},'isnextperiod':true,'billstatus':'" + billStatus + "','status':'"
                + status + "','amtbal':100}";
    }

    private static JsonNode operate(String entity, String... operations) throws Exception {
        // Begin dates a month apart, so the period before 3 is 2 and the period before 2 is 1.
        String periods = "'bd_period':[{'id':1,'begindate':'2026-01-01'},{'id':2,'begindate':'2026-02-01'},{'id':3,'begindate':'2026-03-01'}]";
        // Record 1 is in bill status B; 3 sits two periods past its original and has status 1; 5
        // is already in its original period; 6 is in a period before its original; and 7 has
        // status 2.
        String records = "[" + record(1, 2, 1, "B", "0") + "," + record(2, 2, 1, "A", "0") + "," + record(3, 3, 1, "A", "1") + ","
                + record(5, 1, 1, "A", "0") + "," + record(6, 1, 2, "A", "0") + "," + record(7, 2, 1, "A", "2") + "]";
        return run(null, periods + ",'" + entity + "':" + records, operations);
    }

    private static String reject(String entity) {
        // Reject always targets records 1 and 2.
        return op(entity, "rejectnextperiod", RelRecordRejectNextPeriodOp.class, "[1,2]", "");
    }

    private static String cancel(String entity, String ids) {
        return op(entity, "cancelnextperiod", RelRecoedCanacelNextPeriodOp.class, ids, "");
    }

    @Test
    void rejectReturnsSubmittedRecordsToSavedAndRefusesOthers() throws Exception {
        // Record 1 goes from B back to A and gets a last update time. Record 2 fails with exactly
        // one error whose pk is 2 and is left untouched.
        JsonNode out = operate("ict_relcfrecord", reject("ict_relcfrecord"));
        assertEquals("A", stored(out, "ict_relcfrecord", 1).path("billstatus").asText());
        assertTrue(stored(out, "ict_relcfrecord", 1).has("lastupdatetime"));
        assertEquals("\u4ec5\u652f\u6301\u5bf9\u201c\u63d0\u4ea4\u8f6c\u5165\u4e0b\u671f\u201d\u72b6\u6001\u7684\u6570\u636e\u6267\u884c\u6b64\u64cd\u4f5c\u3002|", errors(out, 0));
        assertEquals("2", result(out, 0).path("errors").path(0).path("pk").asText());
        assertFalse(stored(out, "ict_relcfrecord", 2).has("lastupdatetime"));
    }

    @Test
    void cancelMovesBackOnePeriodPerRunAndLogsEachRecord() throws Exception {
        // The first run covers records 3, 5, 6 and 7, and the second covers record 3 again.
        JsonNode out = operate("ict_relacctrecord", cancel("ict_relacctrecord", "[3,5,6,7]"), cancel("ict_relacctrecord", "[3]"));
        // Exactly three joined errors, while the assertions below show record 3 moved and record 7
        // kept its period, so records 5, 6 and 7 each fail.
        assertEquals("\u6570\u636e\u672a\u6267\u884c\u8fc7\u201c\u8f6c\u4e0b\u671f\u201d\u64cd\u4f5c\uff0c\u65e0\u9700\u6267\u884c\u201c\u64a4\u9500\u8f6c\u4e0b\u671f\u201d\u64cd\u4f5c\u3002|"
                + "\u5bf9\u8d26\u65e5\u671f\u4e0d\u5141\u8bb8\u5c0f\u4e8e\u8bb0\u8d26\u65e5\u671f\u3002|"
                + "\u5df2\u7ecf\u52fe\u7a3d\u7684\u6570\u636e\u4e0d\u80fd\u53d6\u6d88\u8f6c\u5165\u4e0b\u671f\u3002|", errors(out, 0));
        // The second run can only succeed if the first one released its record locks.
        assertTrue(result(out, 1).path("success").asBoolean(), "the second run gets the locks again");
        JsonNode moved = stored(out, "ict_relacctrecord", 3);
        // Record 3 went from 3 to 2 to 1; a rewritten record stores its period as a plain id.
        assertEquals(1, moved.path("period").asInt());
        // The flag is cleared once the record is back in its original period 1.
        assertFalse(moved.path("isnextperiod").asBoolean());
        JsonNode logs = out.path("store").path("ict_puchamtlog");
        // Two log rows, one for each move of record 3; none for the records that failed.
        assertEquals(2, logs.size());
        assertEquals("CANNEXTPERIOD", logs.path(0).path("optype").asText());
        assertEquals(2, logs.path(0).path("period").asInt());
        // An untouched record keeps its seeded period object, so its id is read through
        // path("id"), unlike the moved record above.
        assertEquals(2, stored(out, "ict_relacctrecord", 7).path("period").path("id").asInt());
    }

    @Test
    void cancelKeepsNextPeriodFlagUntilBackAtOriginalPeriod() throws Exception {
        // One run takes record 3 from period 3 to 2, and the flag stays true because its original
        // period is still 1.
        JsonNode out = operate("ict_relacctrecord", cancel("ict_relacctrecord", "[3]"));
        assertEquals(2, stored(out, "ict_relacctrecord", 3).path("period").asInt());
        assertTrue(stored(out, "ict_relacctrecord", 3).path("isnextperiod").asBoolean());
    }

    @Test
    void recordLockedByAnotherUserFailsWithHoldersMessageAndOwnLocksAreReleased() throws Exception {
        // The message cache uses the BOND_DEBT module, the same prefix as LOCK_KEY.
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.BOND_DEBT);
        // Try-with-resources holds the share lock only for this block, so the later runs find it
        // free.
        try (ShareLockResult held = ShareLockService.requireLock(LOCK_KEY, true, 0)) {
            cache.put(LOCK_KEY, "bob is reconciling");
            JsonNode out = operate("ict_relacctrecord", reject("ict_relacctrecord"));
            // Both rejected records fail with the holder's cached message, and record 1 keeps
            // status B.
            assertEquals("bob is reconciling|bob is reconciling|", errors(out, 0));
            assertEquals("B", stored(out, "ict_relacctrecord", 1).path("billstatus").asText());
        } finally {
            // Removing the message in finally keeps it from leaking into the second half even when
            // an assertion fails.
            cache.remove(LOCK_KEY);
        }
        // An uncontended run leaves no message under the key and no lock held, so the lock can be
        // taken again.
        operate("ict_relacctrecord", reject("ict_relacctrecord"));
        assertNull(cache.get(LOCK_KEY));
        try (ShareLockResult again = ShareLockService.requireLock(LOCK_KEY, true, 0)) {
            assertTrue(again.isLocked());
        }
    }
}
