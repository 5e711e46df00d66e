package app.probe;

/** A probe model: its name, vendor and transducer entries. */
public abstract class ProbeBase extends Labeled {
    /**
     * Entries are indexed from 0 to getTransducerCount() minus one.
     */
    public abstract int getTransducerCount();

    public abstract ProbeEntry getEntry(int index);

    public abstract String getName();

    public abstract String getVendor();
}
