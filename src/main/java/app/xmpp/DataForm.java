/*
 * Models a data form carried as a packet: a list of fields, each with a type, values and options,
 * plus an optional form type, title, instructions, namespace, affiliation element and participant
 * map. Five static factories each preset a null-JID sender, a stanza kind and one mix of mode,
 * form type, namespace, element or fields, and callers fill in the rest with setters. Field and
 * form types are string-backed constants looked up by fromString, which returns null for an
 * unknown string, so callers must check the result. Participants are added one at a time and keyed
 * by their JID string.
 */
package app.xmpp;

import app.groupchat.Affiliation;
import app.groupchat.GroupChatParticipant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import sasl.Jid;

public class DataForm extends ContactPacket {
    private Affiliation element;
    private Map<String, GroupChatParticipant> entries;
    /**
     * Starts empty, so getFields never returns null unless setFields or createFormWithFields
     * stores null.
     */
    private List<Field2> fields = new ArrayList();
    private FormType formType;
    /**
     * Stays -1 until a factory or setMode sets it: createResultForm stores 0,
     * createFormWithElement 1, createFormWithTarget 2 and createFormWithNamespace 3.
     */
    private int mode = -1;
    private String instructions;
    private String namespace;
    private String title;

    /**
     * One form field whose option and value lists start empty; the setters store the caller's list
     * itself, so later changes to that list show up here.
     */
    public static final class Field2 {
        private String description;
        private String name;
        private List<Option> options = new ArrayList();
        private List<String> values = new ArrayList();
        private FieldType type;

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public FieldType getType() {
            return this.type;
        }

        public void setType(FieldType type) {
            this.type = type;
        }

        public String getDescription() {
            return this.description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public List<String> getValues() {
            return this.values;
        }

        public void setValues(List<String> values) {
            this.values = values;
        }

        public List<Option> getOptions() {
            return this.options;
        }

        public void setOptions(List<Option> options) {
            this.options = options;
        }
    }

    /**
     * Wraps each field type's wire string, which toString returns unchanged.
     */
    public static final class FieldType {
        public static FieldType BOOLEAN = new FieldType("boolean");
        public static FieldType FIXED = new FieldType("fixed");
        public static FieldType HIDDEN = new FieldType("hidden");
        public static FieldType JID_MULTI = new FieldType("jid-multi");
        public static FieldType JID_SINGLE = new FieldType("jid-single");
        public static FieldType TEXT_MULTI = new FieldType("text-multi");
        public static FieldType LIST_MULTI = new FieldType("list-multi");
        public static FieldType LIST_SINGLE = new FieldType("list-single");
        public static FieldType TEXT_PRIVATE = new FieldType("text-private");
        public static FieldType TEXT_SINGLE = new FieldType("text-single");
        private String value;

        public FieldType(String value) {
            this.value = value;
        }

        /**
         * Compares the argument with each constant's string in turn and returns the match; an
         * unknown name or null returns null, because String.equals is false for null. Example:
         * "list-multi" fails the first five checks and returns LIST_MULTI.
         */
        public static FieldType fromString(String name) {
            if (HIDDEN.value.equals(name)) {
                return HIDDEN;
            }
            if (FIXED.value.equals(name)) {
                return FIXED;
            }
            if (TEXT_SINGLE.value.equals(name)) {
                return TEXT_SINGLE;
            }
            if (BOOLEAN.value.equals(name)) {
                return BOOLEAN;
            }
            if (LIST_SINGLE.value.equals(name)) {
                return LIST_SINGLE;
            }
            if (LIST_MULTI.value.equals(name)) {
                return LIST_MULTI;
            }
            if (TEXT_PRIVATE.value.equals(name)) {
                return TEXT_PRIVATE;
            }
            if (JID_MULTI.value.equals(name)) {
                return JID_MULTI;
            }
            if (JID_SINGLE.value.equals(name)) {
                return JID_SINGLE;
            }
            if (TEXT_MULTI.value.equals(name)) {
                return TEXT_MULTI;
            }
            return null;
        }

        public String toString() {
            return this.value;
        }

        /**
         * Equality is by wrapped string, so new FieldType("boolean") equals BOOLEAN even though it
         * is a different instance.
         */
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof FieldType)) {
                return false;
            }
            if (this.value.equals(((FieldType) obj).value)) {
                return true;
            }
            return false;
        }
    }

    public static final class FormType {
        public static FormType FORM = new FormType("form");
        public static FormType SUBMIT = new FormType("submit");
        private String value;

        public FormType(String value) {
            this.value = value;
        }

        /**
         * Returns FORM for "form", SUBMIT for "submit", and null for anything else, including
         * null.
         */
        public static FormType fromString(String name) {
            if (FORM.value.equals(name)) {
                return FORM;
            }
            if (SUBMIT.value.equals(name)) {
                return SUBMIT;
            }
            return null;
        }

        public String toString() {
            return this.value;
        }

        /**
         * Equal when the wrapped strings match, as in FieldType.
         */
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof FormType)) {
                return false;
            }
            if (this.value.equals(((FormType) obj).value)) {
                return true;
            }
            return false;
        }
    }

    /**
     * A label and value pair kept in a field's option list.
     */
    public static final class Option {
        private String label;
        private String value;

        public String getLabel() {
            return this.label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getValue() {
            return this.value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public DataForm(Jid from, String id, Jid to, StanzaKind kind, boolean hasChildren) {
        super(from, id, to, kind, hasChildren);
    }

    /**
     * Builds a GET form addressed to a JID parsed from the given string, with mode 2.
     */
    public static DataForm createFormWithTarget(String id, String to) {
        DataForm form = new DataForm(Jid.nullJid(), id, new Jid(to), StanzaKind.GET, true);
        form.setMode(2);
        return form;
    }

    /**
     * SET form with mode 0 and the default empty field list.
     */
    public static DataForm createResultForm(String id, Jid to) {
        DataForm IQ = new DataForm(Jid.nullJid(), id, to, StanzaKind.SET, true);
        IQ.mode = 0;
        return IQ;
    }

    /**
     * Marks the form as submitted and keeps the given list itself as the field list, so later
     * changes to that list change the form.
     */
    public static DataForm createFormWithFields(String id, Jid to, List<Field2> fields) {
        DataForm form = new DataForm(Jid.nullJid(), id, to, StanzaKind.SET, true);
        form.formType = FormType.SUBMIT;
        form.fields = fields;
        return form;
    }

    /**
     * SET form with mode 3 that carries the given namespace string.
     */
    public static DataForm createFormWithNamespace(String id, Jid to, String namespace) {
        DataForm form = new DataForm(Jid.nullJid(), id, to, StanzaKind.SET, true);
        form.mode = 3;
        form.namespace = namespace;
        return form;
    }

    /**
     * GET form with mode 1 that carries the given affiliation as its element.
     */
    public static DataForm createFormWithElement(String id, Jid to, Affiliation element) {
        DataForm form = new DataForm(Jid.nullJid(), id, to, StanzaKind.GET, true);
        form.mode = 1;
        form.element = element;
        return form;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public void setFormType(FormType type) {
        this.formType = type;
    }

    public void setFields(List<Field2> fields) {
        this.fields = fields;
    }

    public FormType getFormType() {
        return this.formType;
    }

    public List<Field2> getFields() {
        return this.fields;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }

    public void setElement(Affiliation element) {
        this.element = element;
    }

    public Affiliation getElement() {
        return this.element;
    }

    public String getNamespace() {
        return this.namespace;
    }

    /**
     * Creates the map on the first entry, so getEntries returns null until then; an entry whose
     * JID string matches an earlier one replaces it.
     */
    public void addEntry(GroupChatParticipant entry) {
        if (this.entries == null) {
            this.entries = new HashMap();
        }
        this.entries.put(entry.getJid().toString(), entry);
    }

    public Map<String, GroupChatParticipant> getEntries() {
        return this.entries;
    }
}
