/*
 * Returns the probe entry currently in use. With no source it returns null, and with one entry it
 * returns entry 0. With several entries it reads the selected index from the transducer option
 * list found by key, and falls back to 0 when that node is missing or does not support indexed
 * selection.
 */
package app.probe;

public class ActiveResultReader extends BaseResultTask
{
    public ActiveResultReader(Config config)
    {
        super(config);
    }

    @Override
    public ProbeEntry currentResult()
    {
        if (source() == null)
        {
            return null;
        }
        else
        {
            int index = 0;

            if (source().entryCount() > 1)
            {
                OptionListParam transducer = (OptionListParam)
                        findNode(ProbeConstants.SystemKey.TRANSDUCER.toString());

                if (transducer != null && transducer instanceof IndexedSelection)
                {
                    index = ((IndexedSelection)transducer).selectedIndex();
                }
            }

            return source().entryAt(index);
        }
    }
}
