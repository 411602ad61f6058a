package net.cp.locator;

import java.math.BigInteger;
import java.util.BitSet;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * A Universally Unique Identifier, following the layout used by DCE.  The
 * <code>toString()</code> value will be formatted accordingly.
 * <p>
 * The format goes like this:
 * </p>
 * <p>
 * The top level structure is 128 bits in length containing at least umteen
 * billion unique identifiers.  The data is as follows:
 * </p>
 * <p>
 * The first 60 bits contain a time stamp.
 * <br>
 * The next 4 bits contain the version number (which is 0001).
 * <br>
 * The next 14 bits contain a clock sequence.
 * <br>
 * The next 2 bits (which follow the above clock sequence) are reserved.
 * <br>
 * The final 48 bits contain a unique "node" identifier.
 * </p>
 */
class UUID {
    
    private static final int[] uuidOctetGroups = new int[] {4, 2, 2, 2, 6};
    /**
     * The fields below are shared by all instances and changed in the constructor. getInstance()
     * is synchronized on the class and is the only way to construct, so their updates are
     * serialized.
     */
    private static long lastNumTimeIntervals = -1;
    private static BigInteger clockSequence = null;
    private static BigInteger node47Bits = null;
    
    /**
     * 128-bit UUID.  See the BitSet doc for details on how bits are
     * represented and manipulated.
     */
    private BitSet uuidBits = new BitSet(128);
    
    
    /**
     * Initializes a 128-bit UUID.
     */
    private UUID() {
        // Order matters. The first timestamp sees lastNumTimeIntervals as -1, so it never bumps
        // the still-null clockSequence, which is created in the next step.
        setTimeAndVersionFields();
        setClockSeqAndReservedFields();
        setNodeField();
    }
    
    /**
     * Sets the time and version fields of the UUID.
     */
    private void setTimeAndVersionFields() {
        BigInteger timeStamp =
            new BigInteger(String.valueOf(getNumTimeIntervals()));
        // Only the low 60 bits of the timestamp are kept. Bit 63 sets the 1 in the version nibble.
        for (int i = 0; i < 60; i++) if (timeStamp.testBit(i)) uuidBits.set(i);
        uuidBits.set(63);
    }
    
    /**
     * Sets the reserved and clock sequence fields of the UUID.
     */
    private void setClockSeqAndReservedFields() {
        BigInteger clockSeq = getClockSequence();
        for (int i = 0; i < 14; i++) {
            // The clock sequence occupies bits 64 to 77, and bit 79 is set as the reserved marker.
            if (clockSeq.testBit(i)) uuidBits.set(i+64);
        }
        uuidBits.set(79);
    }
    
    /**
     * Sets the node field of the UUID.
     */
    private void setNodeField() {
        BigInteger n = getNode47Bits();
        // The 47 random bits go to 80 to 126, and bit 127 completes the 48-bit node field.
        for (int i = 0; i < 47; i++) if (n.testBit(i)) uuidBits.set(i+80);
        uuidBits.set(127);
    }
    
    /**
     * Gets the number of tenth-of-a-millisecond time intervals since the
     * start of the Gregorian calendar.  Bumps the clock sequence if the
     * value has not advanced since the last call.
     * @return the number of time intervals since 15 Oct 1582.
     */
    private long getNumTimeIntervals() {
        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar then = new GregorianCalendar(1582, 9, 15); // 15 Oct 1582 = beginning of the Gregorian calendar
        // Milliseconds are multiplied by 10, so a 1 ms difference gives 10 intervals.
        long numTimeIntervals = (long)10 * (now.getTime().getTime()-then.getTime().getTime());
        // A repeated or earlier time bumps the clock sequence, so the next identifier still
        // differs.
        if (numTimeIntervals <= lastNumTimeIntervals) clockSequence = clockSequence.add(BigInteger.ONE);
        lastNumTimeIntervals = numTimeIntervals;
        return numTimeIntervals;
    }
    
    /**
     * Gets a randomly generated 14-bit clock sequence.  If the clock sequence
     * hasn't been randomly generated yet, randomly generates it.
     * @return a randomly generated 14-bit clock sequence.
     */
    private static BigInteger getClockSequence() {
        if (clockSequence==null) clockSequence = new BigInteger(14, new Random());
        // Wraps back to zero on overflow, e.g. 16383 + 1 = 16384 has 15 bits and becomes 0.
        if (clockSequence.bitLength()>14) clockSequence = BigInteger.ZERO;
        return clockSequence;
    }
    
    /**
     * Gets a randomly generated 47-bit node identifier.  If the node identifier
     * hasn't been randomly generated yet, randomly generates it.
     * @return a randomly generated 47-bit identifier.
     */
    private static BigInteger getNode47Bits() {
        // Generated once per class load, so all identifiers from this run share a node value.
        if (node47Bits==null) node47Bits = new BigInteger(47, new Random());
        return node47Bits;
    }
    
    /**
     * Gets the string representation of the UUID.
     * @return the string representation of the UUID.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(40);
        int idx = 0;
        // The 16 octets are written in groups of 4-2-2-2-6 as two hex digits each, giving 36
        // characters. The first bit of each octet is its most significant digit.
        for (int i = 0; i < uuidOctetGroups.length; i++) {
            if (idx>0) sb.append("-");
            for (int j = 0; j < uuidOctetGroups[i]; j++) {
                StringBuffer sbBinary = new StringBuffer(8);
                for (int k = 0; k < 8; k++) sbBinary.append(uuidBits.get(idx++)?"1":"0");
                long decimalOctet = Long.parseLong(sbBinary.toString(), 2);
                String hexOctetStr = Long.toHexString(decimalOctet);
                // Pads single-digit values, e.g. 0xa becomes "0a".
                sb.append((hexOctetStr.length()==2)?hexOctetStr:"0"+hexOctetStr);
            }
        }
        return sb.toString();
    }
    
    /**
     * Tests for equality with another UUID based upon the bits in the UUID.
     * @return true if 2 UUIDs are equal; false otherwise.
     */
    public boolean equals(Object obj) {
        if (obj instanceof UUID) {
            UUID uuid = (UUID)obj;
            for (int i = 0; i < 128; i++) if (uuidBits.get(i)!=uuid.uuidBits.get(i)) return false;
            return true;
        }
        return false;
    }
    
    
    /**
     * Gets an instance of a UUID.
     * @return an instance of a UUID.
     */
    public synchronized static UUID getInstance() {
        return new UUID();
    }
    
}
