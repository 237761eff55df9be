/*
 * Stand-in for a plain USB serial device (simulated), vendor-specific class (so only a probe
 * table that names its ids finds it), with bulk endpoints in and out: it keeps what the host
 * writes and sends what the world outside gives it.
 *
 * Host-facing members: received() (all the host wrote so far, then forgotten), send(bytes).
 */
package sim.usb;

import java.io.ByteArrayOutputStream;

public class VendorSerialPeer extends UsbPeer {

    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

    public VendorSerialPeer(int vendorId, int productId) {
        super("serial device", vendorId, productId, false);
    }

    public byte[] received() {
        synchronized (mReceived) {
            byte[] out = mReceived.toByteArray();
            mReceived.reset();
            return out;
        }
    }

    @Override
    public void send(byte[] bytes) {
        super.send(bytes);
    }

    @Override
    protected void onHostBytes(byte[] bytes) {
        synchronized (mReceived) {
            mReceived.write(bytes, 0, bytes.length);
        }
    }
}
