/*
 * Holds one object, which may be null, fixed at construction and read back through getValue.
 */
package app.ui;

public class ObjectWrapper {
    private final Object value;

    public ObjectWrapper(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
