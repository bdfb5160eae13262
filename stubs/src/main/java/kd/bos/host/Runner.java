/*
 * Host stand-in: the runner. It reads a run file (user, data, operations), loads the data into the
 * store, runs the operations in order through the engine and prints each result, then the store,
 * as JSON.
 */
package kd.bos.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Sets the request user from the run file, reloads the store, then runs each operation in order
 * and collects success, message and per-pk errors before adding a dump of the store.
 */
public final class Runner {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS).setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));

    private Runner() {
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        String runFile = Files.readString(Path.of(args[0]));
        System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(run(runFile)));
    }

    /** Runs a run file given as JSON text and answers the output. */
    @SuppressWarnings("unchecked")
    public static JsonNode run(String runFile) throws IOException, ReflectiveOperationException {
        Map<String, Object> file = MAPPER.readValue(runFile, Map.class);
        Map<String, Object> user = (Map<String, Object>) file.getOrDefault("user", Map.of());
        List<Number> orgs = (List<Number>) user.get("orgs");
        RequestContext.set(new RequestContext((String) user.getOrDefault("name", "administrator"),
                ((Number) user.getOrDefault("id", 1)).longValue(),
                orgs == null ? null : orgs.stream().map(Number::longValue).toList()));
        Store.clear();
        ((Map<String, List<Map<String, Object>>>) file.getOrDefault("data", Map.of()))
                .forEach((entity, rows) -> rows.forEach(row -> Store.put(Store.fromMap(entity, row))));
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> op : (List<Map<String, Object>>) file.getOrDefault("operations", List.of())) {
            Map<String, String> options = new LinkedHashMap<>();
            for (Map.Entry<String, Object> option : ((Map<String, Object>) op.getOrDefault("option", Map.of())).entrySet()) {
                Object value = option.getValue();
                // Non-string option values are passed on as their JSON text, so an option {'n':3}
                // reaches the plug-in as the string 3.
                options.put(option.getKey(), value instanceof String ? (String) value : MAPPER.writeValueAsString(value));
            }
            OperationResult result = Engine.execute((String) op.get("entity"), (String) op.get("operation"),
                    (List<String>) op.get("plugins"), options, (List<Object>) op.getOrDefault("ids", List.of()));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("operation", op.get("entity") + " " + op.get("operation"));
            out.put("success", result.isSuccess());
            out.put("message", result.getMessage());
            List<Object> errors = new ArrayList<>();
            for (OperateErrorInfo error : result.getAllErrorInfo()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("pk", String.valueOf(error.getPkValue()));
                item.put("message", error.getMessage());
                errors.add(item);
            }
            out.put("errors", errors);
            results.add(out);
        }
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("results", results);
        output.put("store", Store.dump());
        return MAPPER.valueToTree(output);
    }
}
