/*
 * Tests pulling voucher entries into relation records, both by manual pull with an intelligent
 * execution scheme and by the auto pull operations. The seed data holds accounts and a cash flow
 * item with long numbers, verify schemes per org and transaction type, and vouchers whose entries
 * each test one rule. It also holds execution schemes with their logs and the auto pull rows.
 * Assertions compare the sorted entry ids stored in the relation record entities.
 */
package kd.fi.ict.opplugin;

import static kd.fi.ict.Runs.op;
import static kd.fi.ict.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.fi.ict.opplugin.syndata.AutoPullVchEntryOp;
import kd.fi.ict.opplugin.syndata.VchEntryPullDataOp;

class PullTest {

    /**
     * ISO date of daysAgo days before today, so the data moves with the run date.
     */
    private static String day(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).toString();
    }

    /**
     * A named reference to a base-data row of the given org in account table 1, which doubles as a
     * stored row through body.
     */
    private static String item(String field, int id, String number, String longNumber, int org) {
        return "'" + field + "':{'id':" + id + ",'number':'" + number + "','longnumber':'" + longNumber + "','org':{'id':" + org
                + "},'accounttable':{'id':1}}";
    }

    /**
     * 112201 lies under 1122 through the underscore long number; 2202 belongs to org 202, and cash
     * flow item 01 to org 101.
     */
    private static final String A1122 = item("account", 11, "1122", "1122", 101);
    private static final String A112201 = item("account", 12, "112201", "1122_112201", 101);
    private static final String A6001 = item("account", 13, "6001", "6001", 101);
    private static final String A2202 = item("account", 14, "2202", "2202", 202);
    private static final String CF01 = item("cashflowitem", 21, "01", "01", 101);

    /**
     * Strips the field name: "'account':{...}" gives "{...}".
     */
    private static String body(String ref) {
        return ref.substring(ref.indexOf(':') + 1);
    }

    /**
     * Debit entries carry 100 original and 700 local on the debit side, and credit entries the
     * same on the credit side; oporg 0 leaves the opposite org out.
     */
    private static String entry(int id, String items, int oporg, boolean debit) {
        return "{'id':" + id + "," + items + ",'currency':{'id':1},'debitori':" + (debit ? 100 : 0) + ",'creditori':" + (debit ? 0 : 100)
                + ",'debitlocal':" + (debit ? 700 : 0) + ",'creditlocal':" + (debit ? 0 : 700) + (oporg == 0 ? "" : ",'oporg':{'id':" + oporg + "}") + "}";
    }

    /**
     * A voucher of book type 1 and period 1, booked daysAgo days before today.
     */
    private static String voucher(int id, int org, int daysAgo, String... entries) {
        return "{'id':" + id + ",'org':{'id':" + org + "},'booktype':{'id':1},'period':{'id':1},'bookeddate':'" + day(daysAgo)
                + "','entries':[" + String.join(",", entries) + "]}";
    }

    /**
     * An enabled scheme with one entry row in account table 1 holding the given references.
     */
    private static String scheme(int id, int org, String type, String items) {
        return "{'id':" + id + ",'org':{'id':" + org + "},'booktype':{'id':1},'transactiontype':'" + type + "','enable':'1','entryentity':[{'e_accounttable':{'id':1}," + items + "}]}";
    }

    /** Local amount 30 alone on the debit side, as an exchange difference. */
    private static final String LOCAL_ONLY = "{'id':716," + A1122 + ",'currency':{'id':1},'debitori':0,'creditori':0,'debitlocal':30,'creditlocal':0,'oporg':{'id':202}}";

    /** Entry 711 (1122), 712 (below 1122), 713 (in no scheme), 714 (no oporg), 715 (cash flow), 716 (local only), 721 (org 202), 731 (5 days ago). */
    private static final String DATA = "'bos_org':[{'id':101,'fisaccounting':true},{'id':202,'fisaccounting':true},{'id':303}],"
            + "'bd_accountbookstype':[{'id':1,'ismainbook':true},{'id':2,'ismainbook':false}],"
            + "'bd_accountview':[" + body(A1122) + "," + body(A112201) + "," + body(A6001) + "," + body(A2202) + "],'gl_cashflowitem':[" + body(CF01) + "],"
            + "'ict_verifyscheme':[" + scheme(1, 101, "BOND_DEBT", A1122) + "," + scheme(2, 202, "BOND_DEBT", A2202) + ","
            + scheme(3, 101, "CASH_FLOW", CF01) + "," + scheme(4, 101, "BOND_DEBT", A6001).replace("'1','entryentity'", "'0','entryentity'") + "],"
            + "'gl_voucher':[" + voucher(71, 101, 0, entry(711, A1122, 202, true), entry(712, A112201, 202, true), entry(713, A6001, 202, true),
            entry(714, A112201, 0, true), entry(715, A6001 + "," + CF01, 202, false), LOCAL_ONLY) + "," + voucher(72, 202, 0, entry(721, A2202, 101, false))
            + "," + voucher(73, 101, 5, entry(731, A1122, 202, true)) + "],"
            + "'gl_intellexecschema':[{'id':61},{'id':62,'orgentryentity':[{'orgid':{'id':202}}]},{'id':63}],"
            + "'gl_intelschemasumlog':[{'id':1,'intelschemaid':61,'execstatus':'2','execenddate':'" + day(30) + "'},"
            + "{'id':2,'intelschemaid':61,'execstatus':'2','execenddate':'" + day(7) + "'},{'id':3,'intelschemaid':61,'execstatus':'1','execenddate':'" + day(1) + "'}],"
            + "'ict_autopulldata':[{'id':81,'org':{'id':101},'bookstype':{'id':1}},{'id':82,'org':{'id':202},'bookstype':{'id':1}}]";

    /** The entry ids of the stored records, sorted: an entry pulled twice shows twice. */
    private static List<Integer> entryIds(JsonNode out, String entity) {
        List<Integer> ids = new ArrayList<>();
        out.path("store").path(entity).forEach(record -> ids.add(record.path("entryid").asInt()));
        // sort(null) uses natural Integer order.
        ids.sort(null);
        return ids;
    }

    private static String pull(String entity, String scheme) {
        // Pull gets no ids; without a scheme the option is left empty.
        return op(entity, "pull", VchEntryPullDataOp.class, "[]", scheme == null ? "" : "'gl_intellexecschema':'" + scheme + "'");
    }

    private static String autoPull(String operation, String scheme) {
        return op("ict_autopulldata", operation, AutoPullVchEntryOp.class, "[81,82]", "'gl_intellexecschema':'" + scheme + "'");
    }

    /**
     * Orgs 101 and 303 are permitted, and 303 is not an accounting org. Entry 713 sits only in the
     * disabled scheme 4, and 714 has no opposite org. Entry 715 is taken on the cash flow side
     * instead.
     */
    @Test
    void intelligentSchemePullsViewableAccountingOrgsOfMainBookTypes() throws Exception {
        JsonNode out = run("[101,303]", DATA, pull("ict_relacctrecord", "61"));
        assertEquals(List.of(711, 712, 716, 731), entryIds(out, "ict_relacctrecord"));
        JsonNode record = out.path("store").path("ict_relacctrecord").path(0);
        // Entry 711 is a debit of 100 original and 700 local with nothing verified, scheme 1 and
        // bill status A.
        assertEquals("1|100|100|0|700|700|0|1|A", String.join("|", record.path("dc").asText(), record.path("amt").asText(),
                record.path("amtbal").asText(), record.path("status").asText(), record.path("amtloc").asText(),
                record.path("amtballoc").asText(), record.path("amtverify").asText(), record.path("reconscheme").asText(),
                record.path("billstatus").asText()));
        // The third stored record is expected to be entry 716: debit, no original amount, and
        // local 30 as both amount and balance.
        JsonNode localOnly = out.path("store").path("ict_relacctrecord").path(2);
        assertEquals("1|0|30|30", String.join("|", localOnly.path("dc").asText(), localOnly.path("amt").asText(),
                localOnly.path("amtloc").asText(), localOnly.path("amtballoc").asText()));
    }

    @Test
    void intelligentSchemeWithOrgsPullsThemAndWithoutOptionNothing() throws Exception {
        // Scheme 62 lists org 202, so its entry 721 is pulled even though the user is given only
        // org 101.
        assertEquals(List.of(721), entryIds(run("[101]", DATA, pull("ict_relacctrecord", "62")), "ict_relacctrecord"));
        assertEquals(List.of(), entryIds(run(null, DATA, pull("ict_relacctrecord", null)), "ict_relacctrecord"));
    }

    /**
     * The third operation repeats the first, and the unchanged list shows no entry is pulled
     * twice. Scheme 61's last finished run ended 7 days ago, later ones being unfinished, so entry
     * 731 booked 5 days ago is inside the window.
     */
    @Test
    void autoPullTakesRowsFromLastFinishedExecutionAndPullsEachEntryOnce() throws Exception {
        JsonNode out = run(null, DATA, autoPull("pullacct", "61"), autoPull("pullcf", "61"), autoPull("pullacct", "61"));
        assertEquals(List.of(711, 712, 716, 721, 731), entryIds(out, "ict_relacctrecord"));
        assertEquals(List.of(715), entryIds(out, "ict_relcfrecord"));
        JsonNode cf = out.path("store").path("ict_relcfrecord").path(0);
        // Entry 715 is a credit, so dc is -1, with 100 original balance, 700 converted balance and
        // cash flow scheme 3.
        assertEquals("-1|100|700|3", String.join("|", cf.path("dc").asText(), cf.path("amtbal").asText(),
                cf.path("convertamtbal").asText(), cf.path("reconscheme").asText()));
    }

    @Test
    void autoPullKeepsToPermittedOrgsAndTwoDaysWithoutExecutionLog() throws Exception {
        // Scheme 63 has no execution log, so only the last two days count and entry 731, booked 5
        // days ago, drops out. With only org 303 permitted, which is not an accounting org,
        // nothing is pulled.
        assertEquals(List.of(711, 712, 716), entryIds(run("[101]", DATA, autoPull("pullacct", "63")), "ict_relacctrecord"));
        assertEquals(List.of(), entryIds(run("[303]", DATA, autoPull("pullacct", "61")), "ict_relacctrecord"));
    }
}
