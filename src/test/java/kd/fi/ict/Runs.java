package kd.fi.ict;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.host.Runner;

/**
 * Builds run files the way a user writes them (single quotes stand for double quotes) and runs
 * them through the host runner.
 */
public final class Runs {

    public static final String PERIOD = "{'id':1,'number':'2026-12','periodyear':2026,'begindate':'2026-12-01'}";

    private Runs() {
    }

    /** Runs data (the members of "data") and operations as user alice, with the given orgs or all. */
    public static JsonNode run(String orgs, String data, String... operations) throws Exception {
        String user = orgs == null ? "{'name':'alice'}" : "{'name':'alice','orgs':" + orgs + "}";
        String file = "{'user':" + user + ",'data':{" + data + "},'operations':[" + String.join(",", operations) + "]}";
        return Runner.run(file.replace('\'', '"'));
    }

    public static String op(String entity, String operation, Class<?> plugin, String ids, String option) {
        return "{'entity':'" + entity + "','operation':'" + operation + "','plugins':['" + plugin.getName()
                + "'],'ids':" + ids + ",'option':{" + option + "}}";
    }

    /** A relation record 5000000000 + n of org, opposite org and scheme, with its balance in both amount pairs. */
    public static String record(int n, int org, int oporg, int scheme, String dc, String amount) {
        return "{'id':" + (5000000000L + n) + ",'org':{'id':" + org + ",'number':'O" + org + "'},'oporg':{'id':" + oporg
                + ",'number':'O" + oporg + "'},'booktype':{'id':1},'reconscheme':" + scheme + ",'currency':{'id':1},'period':"
                + PERIOD + ",'ori_period':" + PERIOD + ",'billstatus':'A','status':'0','voucherid':" + (700 + n) + ",'dc':'" + dc
                + "','amt':" + amount + ",'amtbal':" + amount + ",'amtverify':0,'amtloc':" + amount + ",'amtballoc':" + amount
                + ",'amtverifyloc':0,'convertamt':" + amount + ",'convertamtbal':" + amount + ",'convertamtverify':0}";
    }

    /** The stored object of that entity and id, or a missing node. */
    public static JsonNode stored(JsonNode out, String entity, long id) {
        for (JsonNode row : out.path("store").path(entity)) {
            if (row.path("id").asLong() == id) {
                return row;
            }
        }
        return out.path("none");
    }

    public static JsonNode result(JsonNode out, int index) {
        return out.path("results").path(index);
    }

    /** The messages of a result's errors, joined. */
    public static String errors(JsonNode out, int index) {
        StringBuilder messages = new StringBuilder();
        result(out, index).path("errors").forEach(error -> messages.append(error.path("message").asText()).append('|'));
        return messages.toString();
    }
}
