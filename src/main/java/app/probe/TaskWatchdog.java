/*
 * Counts task events against a limit, 5 by default, and latches exceeded once the count passes it;
 * reset and update clear both. update also records whether the level is above 3. Counting carries
 * over only while consecutive updates both report a level above 3.
 */
package app.probe;

public class TaskWatchdog extends ProbeNode
{
    private int limit = 5;
    private boolean exceeded;
    private int count;
    private boolean flag;

    public TaskWatchdog()
    {
        this.type = ProbeConstants.PowerKey.PW_SINGLE_TASK.toString();
    }

    public void increment()
    {
        ++this.count;

        // Strictly greater: with limit 5, the sixth increment sets exceeded.
        if (this.count > this.limit)
        {
            this.exceeded = true;
        }
    }

    public boolean isFlagged()
    {
        return this.flag;
    }

    public boolean isExceeded()
    {
        return this.exceeded;
    }

    public void reset()
    {
        this.exceeded = false;
        this.count = 0;
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    public void update(int level)
    {
        // Any level of 3 or less, or the first level above 3 after such a level, starts the count
        // from zero.
        if (level <= 3 || !this.flag)
        {
            this.exceeded = false;
            this.count = 0;
        }

        this.flag = level > 3;
    }
}
