/*
 * Value holder pairing an integer kind and a payload, both fixed at construction, with a label
 * that can be set later.
 */
package unnamed;

public class TaggedValue {
    /**
     * Null until setLabel is called.
     */
    private String label;
    private int kind;
    private Object payload;

    public TaggedValue(int kind, Object value) {
        this.kind = kind;
        this.payload = value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getKind() {
        return kind;
    }

    public Object getPayload() {
        return payload;
    }

}
