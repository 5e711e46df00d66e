/*
 * A parameter node typed with the BM line key that stores a line count. When the count is set
 * after the node is ready, not suppressed and owned, the node reports itself to its owner.
 */
package app.probe;

public class LineCountSetting extends ProbeNode
{
    private int lineCount;

    public LineCountSetting(int lineCount)
    {
        this.type = ProbeConstants.SystemKey.BM_LINE.toString();
        this.lineCount = lineCount;
    }

    public int getLineCount()
    {
        return this.lineCount;
    }

    public void setLineCount(int lineCount)
    {
        this.lineCount = lineCount;

        if (this.ready && !this.suppressed && this.owner != null)
        {
            this.owner.onResult(this);
        }
    }
}
