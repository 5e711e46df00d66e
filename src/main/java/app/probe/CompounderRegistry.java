/*
 * Holds filter banks keyed by imaging mode, plus one master bank under a reserved key, and sends
 * each compound request to the bank for its mode or, failing that, to the master. Banks must be
 * registered before compounding. With nothing registered, both compound methods return the input
 * array unchanged.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

public class CompounderRegistry implements Compounder
{
    Map compounders = new HashMap();

    // Uses the filter bank registered for the mode, else the master one.
    @Override
    public byte[] compound(byte[] data, float gain, int index, String mode)
    {
        ChannelFilterBank bank = compounders.containsKey(mode) ?
                (ChannelFilterBank) compounders.get(mode) : (ChannelFilterBank) compounders
                .get("_master_compounder");

        // Reached when the mode was registered with a null bank; retrying the master key keeps a
        // null entry from skipping the master.
        if (bank == null)
        {
            bank = (ChannelFilterBank) compounders.get("_master_compounder");
        }

        return (bank == null) ? data : bank.filter(data, gain, index, mode);
    }

    @Override
    public byte[] compoundAdvanced(byte[] data, float gain, int index, String mode, boolean firstOption,
            boolean secondOption, float lowerBound, float upperBound)
    {
        ChannelFilterBank bank = compounders.containsKey(mode) ?
                (ChannelFilterBank) compounders.get(mode) : (ChannelFilterBank) compounders
                .get("_master_compounder");

        if (bank == null)
        {
            bank = (ChannelFilterBank) compounders.get("_master_compounder");
        }

        // Same lookup as compound; only the filter call differs, passing the two flags and the two
        // bounds through.
        return (bank == null) ? data : bank
                .filterWithFlags(data, gain, index, mode, firstOption, secondOption, lowerBound, upperBound);
    }

    public void register(ChannelFilterBank bank, String mode)
    {
        // A later registration for the same mode replaces the earlier bank, and registering under
        // the reserved master key string replaces the master.
        compounders.put(mode, bank);
    }

    public void registerMaster(ChannelFilterBank bank)
    {
        compounders.put("_master_compounder", bank);
    }
}
