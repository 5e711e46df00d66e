/*
 * Callback that receives a single integer index through onIndex.
 */
package app.probe;

interface IndexListener {
    void onIndex(int i);
}
