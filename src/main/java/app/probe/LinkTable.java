package app.probe;

/** Holds one parameter network per transducer, named by LinkKind. */
public abstract class LinkTable extends DeviceRegistry {
    /**
     * One constant for each transducer network the table holds.
     */
    public enum LinkKind {
        TRANS_DEFAULT, TRANS_A, TRANS_B, TRANS_C, TRANS_D, TRANS_E, TRANS_F, TRANS_G, TRANS_H
    }
}
