/*
 * Tests run the verify scheme save and enable operations on scheme 9 against fixture accounts,
 * cash flow items and two stored schemes. Stored scheme 1 holds account 1122, and stored scheme 2
 * holds cash flow item 01. Helpers build the JSON. Account long numbers join levels with "_" and
 * cash flow items with "@", so acct() and cf() derive a child's parent from its first 4 or 2
 * characters. Each call to operate is a separate run on fresh data. The assertions check success,
 * error text and whether scheme 9 was stored with an account table or enabled.
 */
package kd.fi.ict.opplugin;

import static kd.fi.ict.Runs.errors;
import static kd.fi.ict.Runs.op;
import static kd.fi.ict.Runs.result;
import static kd.fi.ict.Runs.run;
import static kd.fi.ict.Runs.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.fi.ict.opplugin.verfischeme.VerifySchemeEnableOp;
import kd.fi.ict.opplugin.verfischeme.VerifySchemeSaveOp;

class VerifySchemeTest {

    /**
     * Accounts 1122 and 2202 each have one child, and 1001 has none. Cash flow item 01 has child
     * 0101, and item 02 has none. All are in org 101, and all accounts are in account table 1.
     */
    private static final String ACCOUNTS = "'bd_accountview':[" + account(11, "1122", "1122") + "," + account(12, "112201", "1122_112201")
            + "," + account(13, "2202", "2202") + "," + account(14, "220201", "2202_220201") + "," + account(15, "1001", "1001") + "],"
            + "'gl_cashflowitem':[" + item(21, "01", "01") + "," + item(22, "0101", "01@0101") + "," + item(23, "02", "02") + "]";

    private static String account(int id, String number, String longNumber) {
        return "{'id':" + id + ",'number':'" + number + "','name':'A" + number + "','longnumber':'" + longNumber
                + "','accounttable':{'id':1},'org':{'id':101}}";
    }

    private static String item(int id, String number, String longNumber) {
        return "{'id':" + id + ",'number':'" + number + "','name':'C" + number + "','longnumber':'" + longNumber + "','org':{'id':101}}";
    }

    private static String scheme(int id, String type, String... entries) {
        return "{'id':" + id + ",'org':{'id':101},'booktype':{'id':1},'transactiontype':'" + type + "','enable':'0','entryentity':["
                + String.join(",", entries) + "]}";
    }

    /** An account entry with optional common dimension numbers. */
    private static String acct(String number, String... dimensions) {
        StringBuilder grp = new StringBuilder();
        for (String dimension : dimensions) {
            grp.append(grp.length() == 0 ? "" : ",").append("{'fbasedataid':{'number':'").append(dimension).append("','valuetype':'0'}}");
        }
        // The id equals the number, so acct("220201") has id 220201 and long number "2202_220201",
        // not fixture id 14. Each dimension becomes one commonassgrp row with value type 0.
        return "{'e_accounttable':{'id':1},'account':{'id':" + number + ",'number':'" + number + "','name':'A" + number + "','longnumber':'"
                + (number.length() > 4 ? number.substring(0, 4) + "_" : "") + number + "'},'commonassgrp':[" + grp + "]}";
    }

    private static String cf(String number) {
        // parseInt drops leading zeros, so cf("0101") has id 101 and long number "01@0101".
        return "{'cashflowitem':{'id':" + Integer.parseInt(number) + ",'number':'" + number + "','name':'C" + number + "','longnumber':'"
                + (number.length() > 2 ? number.substring(0, 2) + "@" : "") + number + "'}}";
    }

    /** Stored schemes 1 (account 1122) and 2 (cash flow 01), and the new scheme 9 that the operation acts on. */
    private static JsonNode operate(String operation, String newScheme) throws Exception {
        // Any operation other than "save" uses the enable plugin.
        Class<?> plugin = "save".equals(operation) ? VerifySchemeSaveOp.class : VerifySchemeEnableOp.class;
        return run(null, ACCOUNTS + ",'ict_verifyscheme':[" + scheme(1, "BOND_DEBT", acct("1122")) + ","
                + scheme(2, "CASH_FLOW", cf("01")) + "," + newScheme + "]", op("ict_verifyscheme", operation, plugin, "[9]", ""));
    }

    @Test
    void saveStoresGoodSchemeWithAccountTableOfFirstEntry() throws Exception {
        // Two accounts share dimension "a", so the scheme is valid, and save sets its account
        // table from the first entry's e_accounttable.
        JsonNode out = operate("save", scheme(9, "BOND_DEBT", acct("2202", "a"), acct("1001", "a")));
        assertTrue(result(out, 0).path("success").asBoolean(), errors(out, 0));
        assertEquals(1, stored(out, "ict_verifyscheme", 9).path("accounttable").path("id").asInt());
    }

    @Test
    void saveRulesGiveTheirOneErrorAndStoreNothing() throws Exception {
        // In order, the cases are: no entries, the same account twice, the same cash flow item
        // twice, a parent and child in either order (the message names the second code),
        // dimensions a and b, account 112201 under stored scheme 1's 1122, item 0101 under stored
        // scheme 2's 01, and item 01 again. In the last case, substring(1) drops cf's opening
        // brace so that the account table field joins the same object.
        String[][] cases = {
                {scheme(9, "BOND_DEBT"), "分录行不能为空。"},
                {scheme(9, "BOND_DEBT", acct("2202"), acct("2202")), "分录存在重复的科目。"},
                {scheme(9, "CASH_FLOW", cf("02"), cf("02")), "分录存在重复的现金流量。"},
                {scheme(9, "BOND_DEBT", acct("2202"), acct("220201")), "存在重复编码[220201]的上下级。"},
                {scheme(9, "BOND_DEBT", acct("220201"), acct("2202")), "存在重复编码[2202]的上下级。"},
                {scheme(9, "BOND_DEBT", acct("2202", "a"), acct("1001", "b")), "“共同核算维度”的“值来源”必须相同。"},
                {scheme(9, "BOND_DEBT", acct("1001"), acct("112201")), "重复项“科目：A112201”"},
                {scheme(9, "CASH_FLOW", cf("0101")), "重复项“现金流量项目：C0101”"},
                {scheme(9, "CASH_FLOW", "{'e_accounttable':{'id':1}," + cf("01").substring(1)), "重复项“现金流量项目：C01”"},
        };
        for (String[] c : cases) {
            JsonNode out = operate("save", c[0]);
            assertFalse(result(out, 0).path("success").asBoolean(), c[1]);
            // Each rule must give exactly one error.
            assertEquals(1, result(out, 0).path("errors").size(), c[1]);
            assertTrue(errors(out, 0).contains(c[1]), errors(out, 0));
            // Scheme 9 keeps no account table, so save stored nothing.
            assertTrue(stored(out, "ict_verifyscheme", 9).path("accounttable").isMissingNode(), c[1]);
        }
    }

    @Test
    void enableStoresGoodSchemeAndRefusesOneThatHoldsAChildOfAnotherSchemesItem() throws Exception {
        // A scheme with account 2202 overlaps no stored scheme, so enable sets it to "1".
        JsonNode out = operate("enable", scheme(9, "BOND_DEBT", acct("2202")));
        assertEquals("1", stored(out, "ict_verifyscheme", 9).path("enable").asText());
        // Account 112201 falls under stored scheme 1's 1122, even though scheme 1 is itself not
        // enabled. Enable is refused and scheme 9 stays "0".
        out = operate("enable", scheme(9, "BOND_DEBT", acct("112201")));
        assertTrue(errors(out, 0).contains("重复项“科目：A112201”"), errors(out, 0));
        assertEquals("0", stored(out, "ict_verifyscheme", 9).path("enable").asText());
    }
}
