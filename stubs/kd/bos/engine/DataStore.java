/*
 * Stand-in for the host platform's database: entity name -> records, held in memory and read from
 * and written to a JSON data file. In the file a nested object is a reference, an array is an entry
 * collection, whole numbers are longs and "yyyy-MM-dd[ HH:mm:ss]" strings are dates.
 */
package kd.bos.engine;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private static Map<String, List<DynamicObject>> entities = new LinkedHashMap<>();

    public static void load(Path file) throws IOException {
        read(Files.readString(file, StandardCharsets.UTF_8));
    }

    /** Replaces the whole store with the entities of a JSON object. */
    public static void read(String json) {
        entities = new LinkedHashMap<>();
        JsonParser.parseString(json).getAsJsonObject().entrySet().forEach(entry ->
                entities.put(entry.getKey(), new ArrayList<>((DynamicObjectCollection) fromJson(entry.getValue()))));
    }

    public static void write(Path file) throws IOException {
        JsonObject root = new JsonObject();
        entities.forEach((name, records) -> root.add(name, toJson(records)));
        String json = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root);
        Files.writeString(file, json + System.lineSeparator(), StandardCharsets.UTF_8);
    }

    /** Bills as an open form holds them: a JSON array of records. */
    public static DynamicObject[] readBills(Path file) throws IOException {
        JsonElement bills = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        return ((DynamicObjectCollection) fromJson(bills)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] query(String entity, QFilter[] filters) {
        return entities.getOrDefault(entity, List.of()).stream()
                .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)))
                .map(record -> (DynamicObject) copy(record))
                .toArray(DynamicObject[]::new);
    }

    public static void save(String entity, DynamicObject[] records) {
        List<DynamicObject> stored = entities.computeIfAbsent(entity, name -> new ArrayList<>());
        for (DynamicObject record : records) {
            if (record.getLong("id") == 0) {
                // In this stub a record whose id reads 0 gets one more than the largest id held in
                // any entity, so ids 4 in one entity and 9 in another give 10, rather than an id
                // generated by the platform.
                record.set("id", entities.values().stream().flatMap(List::stream).mapToLong(item -> item.getLong("id")).max().orElse(0) + 1);
            }
            long id = record.getLong("id");
            DynamicObject copy = (DynamicObject) copy(record);
            stored.stream().filter(item -> item.getLong("id") == id).findFirst()
                    .ifPresentOrElse(item -> stored.set(stored.indexOf(item), copy), () -> stored.add(copy));
        }
    }

    public static Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> snapshot = new LinkedHashMap<>();
        entities.forEach((name, records) -> snapshot.put(name, new ArrayList<>(Arrays.asList(query(name, new QFilter[0])))));
        return snapshot;
    }

    public static void restore(Map<String, List<DynamicObject>> snapshot) {
        // This stub rolls back by putting back the whole in-memory store copied by snapshot, the
        // records of every entity, instead of undoing a database transaction.
        entities = snapshot;
    }

    private static Object copy(Object value) {
        if (value instanceof DynamicObjectCollection rows) {
            DynamicObjectCollection copy = new DynamicObjectCollection();
            rows.forEach(row -> copy.add((DynamicObject) copy(row)));
            return copy;
        }
        if (value instanceof DynamicObject record) {
            DynamicObject copy = new DynamicObject();
            record.getValues().forEach((name, item) -> copy.set(name, copy(item)));
            return copy;
        }
        return value instanceof Date date ? new Date(date.getTime()) : value;
    }

    private static Object fromJson(JsonElement element) {
        if (element.isJsonArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            element.getAsJsonArray().forEach(item -> rows.add((DynamicObject) fromJson(item)));
            return rows;
        }
        if (element.isJsonObject()) {
            DynamicObject record = new DynamicObject();
            element.getAsJsonObject().entrySet().forEach(entry -> record.set(entry.getKey(), fromJson(entry.getValue())));
            return record;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            return number.stripTrailingZeros().scale() <= 0 ? (Object) number.longValueExact() : number;
        }
        String text = primitive.getAsString();
        if (!DATE.matcher(text).matches()) {
            return text;
        }
        try {
            return new SimpleDateFormat(DATE_TIME.substring(0, text.length())).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    private static JsonElement toJson(Object value) {
        if (value instanceof List<?> rows) {
            JsonArray array = new JsonArray();
            rows.forEach(row -> array.add(toJson(row)));
            return array;
        }
        if (value instanceof DynamicObject record) {
            JsonObject object = new JsonObject();
            record.getValues().forEach((name, item) -> object.add(name, toJson(item)));
            return object;
        }
        if (value instanceof Date date) {
            return new JsonPrimitive(new SimpleDateFormat(DATE_TIME).format(date));
        }
        if (value instanceof Number number) {
            return new JsonPrimitive(number);
        }
        if (value instanceof Boolean bool) {
            return new JsonPrimitive(bool);
        }
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value.toString());
    }
}
