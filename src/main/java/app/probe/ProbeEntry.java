package app.probe;

import java.util.Collection;

/** One transducer of a probe: its configs (primary with the built-in PA, secondary without). */
public abstract class ProbeEntry {
    public abstract Collection getAliases();

    /**
     * The primary config has the built-in PA; the secondary one is without it.
     */
    public abstract ProbeConfig3 getPrimary();

    public abstract ProbeConfig3 getSecondary();

    public abstract String getDescription();

    public abstract String getLabel();
}
