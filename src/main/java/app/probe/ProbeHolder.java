/*
 * Pairs a session's packet listener with a public readiness flag.
 */
package app.probe;

class ProbeHolder {
    PacketListener session;
    public boolean ready;
}
