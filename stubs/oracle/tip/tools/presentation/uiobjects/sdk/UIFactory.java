/* Stand-in for the integration platform's adapter SDK (UI objects), which no registry serves. */
package oracle.tip.tools.presentation.uiobjects.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Builds the controls of a wizard page; each control holds its value. */
public class UIFactory {

    /** One control: a text box, a select with its option values, a group or dialog of fields, a link, a label. */
    public static class Control implements IGroupObject, IPopupDialog, ILinkObject, ILabelObject, ISelectItem {
        private final String kind;
        private final String label;
        private String value;
        private final LinkedList<EditField> fields;
        private List<String> options;

        Control(String kind, String label, String value, LinkedList<EditField> fields) {
            this.kind = kind;
            this.label = label;
            this.value = value;
            this.fields = fields;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public LinkedList<EditField> getEditFields() {
            return fields;
        }

        @Override
        public String toString() {
            return kind + (null == label ? "" : " '" + label + "'") + (null == value ? "" : " " + value) + (null == options ? "" : " " + options);
        }
    }

    private static Control select(List<String> values, String selected) {
        Control control = new Control("select", null, selected, null);
        control.options = values;
        return control;
    }

    public static UIObject createSelectObject(String[] values, String[] labels, String selected, int size,
            Boolean required, Boolean filter, String filterText) {
        return select(Arrays.asList(values), selected);
    }

    public static UIObject createSelectObject(String[] values, String[] labels, String selected, int size,
            boolean required) {
        return select(Arrays.asList(values), selected);
    }

    public static UIObject createSelectObject(List<ISelectItem> items, boolean multiple, String selected,
            String description, boolean required, boolean filter, String filterText, UIObject link, String style) {
        List<String> values = new ArrayList<String>();
        for (ISelectItem item : items)
            values.add(item.getValue());
        return select(values, selected);
    }

    public static ISelectItem createSelectItem(String label, String value) {
        return new Control("item", label, value, null);
    }

    public static IGroupObject createGroupObject(LinkedList<EditField> fields, Set<IGroupObject.GroupBorder> borders) {
        return new Control("group", null, null, fields);
    }

    public static UIObject createSeparatorObject() {
        return new Control("separator", null, null, null);
    }

    public static UIObject createTextBox(String text) {
        return new Control("text", null, text, null);
    }

    public static UIObject createTextBox(String text, int size) {
        return createTextBox(text);
    }

    public static TextAreaObject createTextArea(String text, int columns, int rows, boolean readOnly) {
        return new TextAreaObject(text, columns, rows, readOnly);
    }

    public static UIObject createButtonObject(boolean enabled, String label) {
        return new Control("button", label, null, null);
    }

    public static UIObject createLabelObject(String name, String text, ILabelObject.Alignment alignment) {
        return new Control("label", text, null, null);
    }

    public static EditField createEditField(String name, String label, String desc, UIObject object) {
        return new EditField(name, label, object);
    }

    public static EditField createEditField(String name, String label, String desc, boolean required,
            boolean readOnly, UIObject object) {
        return new EditField(name, label, object);
    }

    public static EditField createEditField(String name, String label, String desc, boolean required,
            boolean readOnly, UIObject object, EditField.LabelFieldLayout layout) {
        return new EditField(name, label, object);
    }

    public static EditField createEditField(String name, String label, String desc, boolean required,
            boolean readOnly, UIObject object, EditField.LabelFieldLayout layout, String help,
            EditField.LabelFieldAlignment alignment) {
        return new EditField(name, label, object);
    }

    /** The value the user chose, or null where there is no such object. */
    public static String getStringValue(UIObject object) {
        return null == object ? null : object.getValue();
    }

    public static String getStringValue(Map<String, UIObject> objects, String name) {
        return getStringValue(objects.get(name));
    }
}
