/*
 * Stand-in for the terminal driver's key-update request (a device structure): source and
 * destination key regions and the attributes and bytes of the key. The constructor fills every
 * part, with room for a 32-byte key.
 */
package com.obmelio.ddiinterface.struct;

public class KeyCipherInfo {
    public KeyRegion src;
    public KeyRegion dest;
    public KeyAttr keyattr;

    public KeyCipherInfo() {
        src = new KeyRegion();
        dest = new KeyRegion();
        keyattr = new KeyAttr();
    }

    /** A key slot: region and key number. */
    public static class KeyRegion {
        public int regionid;
        public int keyid;
    }

    /** Key attributes and the key bytes. */
    public static class KeyAttr {
        public byte keyarch;
        public byte algid;
        public byte purpose;
        public byte reserved;
        public int keylen;
        public byte[] keydata = new byte[32];
    }
}
