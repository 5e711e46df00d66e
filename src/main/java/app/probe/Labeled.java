/*
 * Abstract base requiring each subclass to supply a label through getLabel.
 */
package app.probe;

public abstract class Labeled {

    public abstract String getLabel();

}
