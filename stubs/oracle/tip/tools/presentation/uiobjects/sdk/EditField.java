/* Stand-in for the integration platform's adapter SDK (UI objects), which no registry serves. */
package oracle.tip.tools.presentation.uiobjects.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named, labelled control on a wizard page. */
public class EditField {
    public enum LabelFieldLayout { ONE_ROW_LAYOUT, TWO_ROW_LAYOUT }

    public enum LabelFieldAlignment { LEFT_LEFT }

    private final String name;
    private final String label;
    private final UIObject object;

    EditField(String name, String label, UIObject object) {
        this.name = name;
        this.label = label;
        this.object = object;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public UIObject getObject() {
        return object;
    }

    public static Map<String, EditField> getFieldMap(EditField[] fields) {
        Map<String, EditField> map = new LinkedHashMap<String, EditField>();
        for (EditField field : fields)
            map.put(field.name, field);
        return map;
    }

    public static Map<String, UIObject> getObjectMap(EditField[] fields) {
        Map<String, UIObject> map = new LinkedHashMap<String, UIObject>();
        for (EditField field : fields)
            map.put(field.name, field.object);
        return map;
    }
}
