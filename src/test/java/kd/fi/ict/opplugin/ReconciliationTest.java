/*
 * Tests run the auto reconciliation, manual reconciliation and cancel operations through Runs.run
 * on a copy of DATA, then check the returned JSON: each operation's result, the stored relation
 * records and the check records written. auto(), manual() and cancel() build the operation
 * requests. amounts() flattens the five values of one stored record into a pipe string that each
 * test compares with an expected value. The locking tests take a DLock, a share lock or a record
 * mutex before the run and release it afterwards, so the operation finds the key already held.
 * Throwing.failure is static state shared with the registered extension; its test resets it in
 * finally.
 */
package kd.fi.ict.opplugin;

import static kd.fi.ict.Runs.errors;
import static kd.fi.ict.Runs.op;
import static kd.fi.ict.Runs.record;
import static kd.fi.ict.Runs.result;
import static kd.fi.ict.Runs.run;
import static kd.fi.ict.Runs.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dlock.DLock;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.cache.DistributeCache;
import kd.fi.ict.opplugin.autoReconciliation.AutoReconciliationOp;
import kd.fi.ict.opplugin.cancelcheck.CancelCheckOpService;
import kd.fi.ict.opplugin.manualrelverigy.ManualReconciliationOp;
import kd.fi.ict.util.IctDataMutexUtil;
import kd.sdk.fi.ict.extpoint.IAutoReconcValidate;

/** Auto and manual reconciliation, and cancelling the check records they write. */
class ReconciliationTest {

    /**
     * Account records 1, 2 (org 101, scheme 1) and 3 (org 202) net to zero; 4 (101) and 5 (303) do
     * not; cash flow records 6 and 7 do. New objects get ids from 5000000008 on.
     */
    static final String DATA = "'ict_relacctrecord':[" + record(1, 101, 202, 1, "1", "100") + "," + record(2, 101, 202, 1, "1", "30")
            + "," + record(3, 202, 101, 2, "-1", "130") + "," + record(4, 101, 303, 1, "1", "100") + "," + record(5, 303, 101, 4, "-1", "90")
            + "],'ict_relcfrecord':[" + record(6, 101, 202, 3, "1", "50") + "," + record(7, 202, 101, 5, "-1", "50") + "],"
            + "'ict_autoreconform':[{'id':1,'period':{'id':1}}],"
            + "'ict_manualreconform':[{'id':1,'showtype':'acct_type','org':{'id':101},'bookType':{'id':1},'oppoorg':{'id':202},"
            + "'currency':{'id':1},'verifyscheme':{'id':1},'period':{'id':1}},{'id':2,'showtype':'cf_type','org':{'id':101},"
            + "'bookType':{'id':1},'oppoorg':{'id':202},'currency':{'id':1},'verifyscheme':{'id':3},'period':{'id':1}}]";

    /**
     * Every scheme string becomes one element of the autoScheme option on auto form 1, so
     * auto("a", "b") passes 'autoScheme':['a','b'].
     */
    static String auto(String... schemes) {
        return op("ict_autoreconform", "auto", AutoReconciliationOp.class, "[1]", "'autoScheme':['" + String.join("','", schemes) + "']");
    }

    /** Manual reconciliation of own rows b and opposite rows d, each "record:amount". */
    static String manual(String showType, String b, String d) {
        // Form 1 in DATA is the account form (scheme 1). Form 2 is the cash flow form (scheme 3).
        // Any show type other than acct_type selects form 2.
        int form = "acct_type".equals(showType) ? 1 : 2;
        // current_time is fixed, so every run sees the same operation time.
        return op("ict_manualreconform", "manual", ManualReconciliationOp.class, "[" + form + "]", "'showtype':'" + showType
                + "','remark':'by hand','current_time':'2026-12-16 10:00:00','select_b_entryentity':" + rows(b)
                + ",'select_d_entryentity':" + rows(d));
    }

    /**
     * Turns "1:40,2:30" into
     * [{'recordId':5000000001,'taoriamount':40,'tlocalcur':40,'index':0},{'recordId':5000000002,...30...}].
     * The same amount goes into both the original and the local field. Every row needs
     * "record:amount", because a row without a colon fails at parts[1].
     */
    private static String rows(String rows) {
        StringBuilder json = new StringBuilder();
        for (String row : rows.split(",")) {
            String[] parts = row.split(":");
            // Record number n becomes id 5000000000 + n. A number absent from DATA, such as 9,
            // therefore names a record that does not exist.
            json.append(json.length() == 0 ? "[" : ",").append("{'recordId':").append(5000000000L + Integer.parseInt(parts[0]))
                    .append(",'taoriamount':").append(parts[1]).append(",'tlocalcur':").append(parts[1]).append(",'index':0}");
        }
        return json.append("]").toString();
    }

    static String cancel(String entity, long id, String voucherIds) {
        // A null voucherIds leaves the extra option empty. Otherwise the text is passed as raw
        // JSON.
        return op(entity, "cancel", CancelCheckOpService.class, "[" + id + "]", voucherIds == null ? "" : "'voucherids':" + voucherIds);
    }

    /** Balance, verified amount, second balance, second verified amount and status of a record. */
    static String amounts(JsonNode out, String entity, int n) {
        // Record n is read at id 5000000000 + n. Account records give local amounts as the second
        // pair, and cash flow records give converted amounts. In the expected strings, status 0 is
        // untouched, 1 is part verified and 2 is fully verified, as in "30|20|30|20|1" after 20 of
        // 50.
        JsonNode r = stored(out, entity, 5000000000L + n);
        boolean acct = "ict_relacctrecord".equals(entity);
        return String.join("|", r.path("amtbal").asText(), r.path("amtverify").asText(), r.path(acct ? "amtballoc" : "convertamtbal").asText(),
                r.path(acct ? "amtverifyloc" : "convertamtverify").asText(), r.path("status").asText());
    }

    @Test
    void autoReconcilesGroupsThatNetToZeroAndLeavesOthers() throws Exception {
        // Three schemes run. Records 1 + 2 - 3 = 100 + 30 - 130 = 0, so they match. Records 4 and
        // 5 give 100 - 90 = 10, so they stay open. Cash flow records 6 and 7 net to 50 - 50 = 0.
        JsonNode out = run(null, DATA, auto("101,202,1,1,BOND_DEBT,x,1", "101,303,1,1,BOND_DEBT,x,1", "101,202,3,1,CASH_FLOW,x,1"));
        assertTrue(result(out, 0).path("success").asBoolean());
        assertEquals("0|100|0|100|2", amounts(out, "ict_relacctrecord", 1));
        assertEquals("0|130|0|130|2", amounts(out, "ict_relacctrecord", 3));
        assertEquals("100|0|100|0|0", amounts(out, "ict_relacctrecord", 4));
        assertEquals("0|50|0|50|2", amounts(out, "ict_relcfrecord", 7));
        // Only the 101/202 account group writes a check record. Its three entries are records 1, 2
        // and 3, and checktype 1 marks an auto check.
        JsonNode check = out.path("store").path("ict_check_record");
        assertEquals(1, check.size());
        assertEquals("1|101|1|3", String.join("|", check.path(0).path("checktype").asText(), check.path(0).path("curorg").path("id").asText(),
                check.path(0).path("verifyscheme").asText(), String.valueOf(check.path(0).path("entryentity").size())));
        assertEquals(1, out.path("store").path("ict_cfcheck_record").size());
    }

    @Test
    void autoSkipsLockedSchemeAndRunsOthersPastABusinessError() throws Exception {
        // The held key is the one the first scheme needs, so that scheme is skipped and record 1
        // stays open. try-with-resources frees the key, which the stub keeps process-wide, for
        // later tests.
        try (DLock held = DLock.create("BOND_DEBT-101-202-1-1")) {
            held.tryLock();
            // The unknown type XX in the second scheme fails the result with its message. The
            // third scheme still verifies the cash flow pair.
            JsonNode out = run(null, DATA, auto("101,202,1,1,BOND_DEBT,x,1", "101,202,3,1,XX,x,1", "101,202,3,1,CASH_FLOW,x,1"));
            assertFalse(result(out, 0).path("success").asBoolean());
            assertEquals("不支持的交易类型：XX。", result(out, 0).path("message").asText());
            assertEquals("100|0|100|0|0", amounts(out, "ict_relacctrecord", 1));
            assertEquals("0|50|0|50|2", amounts(out, "ict_relcfrecord", 6));
        }
    }

    @Test
    void manualReconcilesPartThenRestWithOneCheckRecordEach() throws Exception {
        // All three operations act in one run. The first verifies 60 of record 1 against 60 of
        // record 3. The second takes record 1's remaining 40 plus record 2's 30 against 70 of
        // record 3, closing both. The third verifies 20 of the 50 on record 6.
        JsonNode out = run(null, DATA, manual("acct_type", "1:60", "3:60"), manual("acct_type", "1:40,2:30", "3:70"),
                manual("cf_type", "6:20", "7:20"));
        assertEquals("0|100|0|100|2", amounts(out, "ict_relacctrecord", 1));
        assertEquals("0|130|0|130|2", amounts(out, "ict_relacctrecord", 3));
        assertEquals("30|20|30|20|1", amounts(out, "ict_relcfrecord", 6));
        // 5000000008 is the first new id, so it is the check record of the first manual operation.
        // checktype 2 marks a manual check, and its entry shows 60 verified with 40 left on record
        // 1.
        JsonNode first = stored(out, "ict_check_record", 5000000008L);
        assertEquals("2|by hand|60|40", String.join("|", first.path("checktype").asText(), first.path("remark").asText(),
                first.path("entryentity").path(0).path("amtverify").asText(), first.path("entryentity").path(0).path("amtbal").asText()));
        // The second check record covers records 1, 2 and 3.
        assertEquals(3, stored(out, "ict_check_record", 5000000009L).path("entryentity").size());
        assertEquals(1, out.path("store").path("ict_cfcheck_record").size());
    }

    @Test
    void manualRefusesUnequalGoneZeroAndTooLargeAmountsAndChangesNothing() throws Exception {
        // In order, the five requests fail because 40 and 30 do not net to zero, own record 9 does
        // not exist, an amount is 0, 140 exceeds record 1's balance of 100, and opposite record 9
        // does not exist.
        JsonNode out = run(null, DATA, manual("acct_type", "1:40", "3:30"), manual("acct_type", "9:40", "3:40"),
                manual("acct_type", "1:40,2:0", "3:40"), manual("acct_type", "1:140", "3:140"), manual("acct_type", "1:40", "9:40"));
        String[] messages = {"本方与对方的勾稽金额按借贷方向合计不为0，不能勾稽。", "\u60a8\u52fe\u9009\u7684\u672c\u65b9\u5173\u8054\u4ea4\u6613\u51ed\u8bc1\u5df2\u88ab\u5220\u9664\uff0c\u8bf7\u5237\u65b0\u518d\u91cd\u8bd5\u3002",
                "勾稽金额不能为0。", "勾稽金额不能大于未勾稽余额。", "勾选的关联记录已被删除，请刷新再重试。"};
        // Message i belongs to operation i, and every one must fail.
        for (int i = 0; i < messages.length; i++) {
            assertFalse(result(out, i).path("success").asBoolean());
            assertEquals(messages[i], result(out, i).path("message").asText());
        }
        assertEquals("100|0|100|0|0", amounts(out, "ict_relacctrecord", 1));
        // No refused request may write even one check record.
        assertTrue(out.path("store").path("ict_check_record").isMissingNode());
    }

    @Test
    void manualOnAccountRecordsWaitsForTheirLockHolder() throws Exception {
        String key = "BOND_DEBT-101-1-202-1-1";
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.BOND_DEBT);
        // The share lock is held on the key the account form needs, and the cache holds the
        // holder's text under the same key. The operation reports that text and changes no
        // amounts.
        try (ShareLockResult held = ShareLockService.requireLock(key, true, 0)) {
            cache.put(key, "bob is cancelling");
            JsonNode out = run(null, DATA, manual("acct_type", "1:60", "3:60"));
            assertEquals("bob is cancelling|", errors(out, 0));
            // The operation must leave the holder's cache text in place. finally removes it
            // because the stub cache outlives the test.
            assertEquals("bob is cancelling", cache.get(key));
            assertEquals("100|0|100|0|0", amounts(out, "ict_relacctrecord", 1));
        } finally {
            cache.remove(key);
        }
    }

    @Test
    void manualLeavesRecordMutexOfAnotherCallerHeldAndFreesItsOwn() throws Exception {
        // The mutex on record 1 is taken on a separate thread, as a different caller from the
        // operation.
        ExecutorService other = Executors.newSingleThreadExecutor();
        Set<Long> held = Set.of(5000000001L);
        try {
            // An empty result from requireMutex is taken as the mutex having been granted.
            assertTrue(other.submit(() -> IctDataMutexUtil.requireMutex("ict_manualreconform", held)).get().isEmpty());
            JsonNode out = run(null, DATA, manual("acct_type", "1:60", "3:60"));
            assertFalse(result(out, 0).path("success").asBoolean());
            assertEquals("数据5000000001正在被其他操作处理，请稍后再试。", result(out, 0).path("message").asText());
            assertEquals("100|0|100|0|0", amounts(out, "ict_relacctrecord", 1));
            // Record 1's lock is still refused because the other caller holds it. Record 3's lock
            // can be taken, which shows the operation released its own mutex.
            try (DLock first = DLock.create("ict_manualreconform-5000000001"); DLock third = DLock.create("ict_manualreconform-5000000003")) {
                assertFalse(first.tryLock());
                assertTrue(third.tryLock());
            }
        } finally {
            // The release runs on the same thread that took the mutex, and runs even when an
            // assertion fails.
            other.submit(() -> IctDataMutexUtil.batchRelease("ict_manualreconform", held)).get();
            other.shutdown();
        }
    }

    @Test
    void manualThatThrowsFreesItsRecordsForTheNextOne() throws Exception {
        // While failure is set, the extension throws inside the manual operation, and the result
        // message is the exception's message.
        Throwing.failure = new IllegalStateException("extension down");
        try {
            assertEquals("extension down", result(run(null, DATA, manual("acct_type", "1:60", "3:60")), 0).path("message").asText());
        } finally {
            Throwing.failure = null;
        }
        // A new run starts again from DATA. The same request now verifies 60 of record 1, which
        // shows the failed run left no record mutex held.
        assertEquals("40|60|40|60|1", amounts(run(null, DATA, manual("acct_type", "1:60", "3:60")), "ict_relacctrecord", 1));
    }

    /** A registered extension validation that throws while failure is set. */
    public static class Throwing implements IAutoReconcValidate {

        /**
         * Static, so it is shared with the instance the operation calls; null means the validation
         * passes.
         */
        static RuntimeException failure;

        @Override
        public String noDiffManualAutoValidate(List<Long> bRecordIds, List<Long> dRecordIds, Map<String, Long> info) {
            if (failure != null) {
                throw failure;
            }
            // Returning null here lets the manual tests above succeed.
            return null;
        }
    }
}
