// Stand-in of the host platform (kd.bos): StandInDb, the in-memory database read from the JSON data file. Not the real API.
package kd.bos.orm;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import kd.bos.orm.query.StandInOrm;

/**
 * The entities and the request context of the data file, a JSON object:
 * <pre>
 * { "context": { "userId": 1, "orgId": 100 },
 *   "entities": {
 *     "bos_org": [ { "id": 100, "name": "Org A", "number": "01" } ],
 *     "tctb_tjsjb": [ { "id": 1, "org": { "id": 100, "name": "Org A" }, "skssqq": "2026-01-01",
 *                       "sjsj": 12.50, "entryentity": [ { "djtjkdate": "2026-02-10" } ] } ] } }
 * </pre>
 * "context" is what RequestContext answers (user and org). "entities" maps each entity to a list
 * of rows, one object each. Text yyyy-MM-dd[ HH:mm:ss] becomes Date, whole numbers Long, other
 * numbers BigDecimal at the scale written. A reference is an object with its id and the fields
 * read through it: the stand-in ORM reads "org.name" from that object, not from the rows of the
 * referenced entity. A list of objects is an entry collection (entry rows).
 */
public final class StandInDb {

    private static Map<String, List<Map<String, Object>>> entities = new LinkedHashMap<>();
    private static Map<String, Object> context = new LinkedHashMap<>();

    private StandInDb() {
    }

    /** Reads the data file; replaces everything loaded before. */
    @SuppressWarnings("unchecked")
    public static void load(String path) {
        JsonNode root;
        try {
            root = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
                    .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true)).readTree(new File(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, List<Map<String, Object>>> loaded = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> e : root.path("entities").properties()) {
            loaded.put(e.getKey(), (List<Map<String, Object>>) convert(e.getValue()));
        }
        entities = loaded;
        context = root.has("context") ? (Map<String, Object>) convert(root.get("context")) : new LinkedHashMap<>();
    }

    /** The live rows of an entity (an empty list if unknown). */
    public static List<Map<String, Object>> rows(String entity) {
        List<Map<String, Object>> rows = entities.get(entity);
        return rows == null ? new ArrayList<>() : rows;
    }

    /** The context block (userId, orgId). */
    public static Map<String, Object> context() {
        return context;
    }

    private static Object convert(JsonNode n) {
        if (n.isObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonNode> e : n.properties()) {
                m.put(e.getKey(), convert(e.getValue()));
            }
            return m;
        }
        if (n.isArray()) {
            List<Object> list = new ArrayList<>();
            n.forEach(x -> list.add(convert(x)));
            return list;
        }
        if (n.isIntegralNumber()) {
            return n.asLong();
        }
        if (n.isNumber()) {
            return n.decimalValue();
        }
        if (n.isBoolean()) {
            return n.asBoolean();
        }
        if (n.isTextual()) {
            String s = n.asText();
            return s.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?") ? StandInOrm.toDate(s) : s;
        }
        return null;
    }
}
