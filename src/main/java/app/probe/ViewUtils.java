package app.probe;

/** Makes the compounder for a scan mode. */
interface ViewUtils {
    /**
     * Gives one compounder per scan mode, named by its label.
     */
    Compounder create(String mode);
}
