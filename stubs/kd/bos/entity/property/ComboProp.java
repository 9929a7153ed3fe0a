// Stand-in of the host platform (kd.bos): a combo (or multi-combo) field with its items. Not the real API.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComboProp extends FieldProp {
    private final Map<String, String> items = new LinkedHashMap<>();

    public void addItem(String value, String caption) {
        items.put(value, caption);
    }

    /** Caption of the item with that value; a comma-joined value gives the captions joined by ",". */
    public String getItemByName(String value) {
        StringBuilder sb = new StringBuilder();
        for (String v : value.split(",")) {
            if (!v.isEmpty()) {
                sb.append(sb.length() > 0 ? "," : "").append(items.containsKey(v) ? items.get(v) : v);
            }
        }
        return sb.toString();
    }
}
