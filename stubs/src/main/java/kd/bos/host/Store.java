/*
 * Host stand-in: the platform's data store, in memory. Entity name -> objects by id. Loading hands
 * out copies; changes reach the store only through the save, update and delete helpers.
 */
package kd.bos.host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Tables map entity name to objects by id in insertion order; queries, finds and puts go through a
 * deep copy, so callers must put an object back for their changes to be kept.
 */
public final class Store {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();

    private static long lastId = 1L << 32;

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        lastId = 1L << 32;
    }

    public static synchronized long nextId() {
        return ++lastId;
    }

    public static long toId(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString());
    }

    public static synchronized List<DynamicObject> query(String entity, Predicate<DynamicObject> filter) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : TABLES.getOrDefault(entity, Map.of()).values()) {
            if (filter.test(obj)) {
                found.add(copy(obj));
            }
        }
        return found;
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject obj = TABLES.getOrDefault(entity, Map.of()).get(toId(pk));
        return obj == null ? null : copy(obj);
    }

    /** Stores a copy of the object, giving it a new id when it has none. */
    public static synchronized void put(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", nextId());
        }
        long id = obj.getLong("id");
        // Raising lastId past loaded ids keeps nextId from reusing them; ids start at 2^32, so
        // with no larger id loaded the first new id is 4294967297.
        lastId = Math.max(lastId, id);
        TABLES.computeIfAbsent(obj.getDynamicObjectType().getName(), x -> new LinkedHashMap<>()).put(id, copy(obj));
    }

    public static synchronized void remove(String entity, Object pk) {
        TABLES.getOrDefault(entity, new LinkedHashMap<>()).remove(toId(pk));
    }

    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        obj.getValues().forEach((name, value) -> copy.set(name, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row)));
            return rows;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    /** A data object from parsed JSON: maps become objects, lists of maps entry rows. */
    @SuppressWarnings("unchecked")
    public static DynamicObject fromMap(String entity, Map<String, Object> map) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        map.forEach((name, value) -> obj.set(name, fromJson(name, value)));
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static Object fromJson(String name, Object value) {
        if (value instanceof Map) {
            return fromMap(name, (Map<String, Object>) value);
        }
        if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof Map) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((List<Map<String, Object>>) value).forEach(row -> rows.add(fromMap(name, row)));
            return rows;
        }
        // Jackson yields Integer for JSON whole numbers that fit one, and widening keeps those
        // values as Long.
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    public static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((name, v) -> map.put(name, toJson(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(toJson(v)));
            return list;
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : value;
    }

    public static synchronized Map<String, Object> dump() {
        Map<String, Object> dump = new LinkedHashMap<>();
        TABLES.forEach((entity, rows) -> dump.put(entity, toJson(new ArrayList<>(rows.values()))));
        return dump;
    }
}
