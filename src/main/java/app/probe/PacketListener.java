/*
 * Callback interface that receives raw packet bytes together with an integer origin.
 */
package app.probe;

interface PacketListener {
    public void onPacket(byte[] packetData, int origin);
}
