package com.dalmelia.apdemo.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalmelia.apdemo.util.Utils;

import org.junit.Test;

import java.util.Arrays;

public class DataProcessTest {

    @Test
    public void framesRoundTripAndNonFramesAreNull() {
        byte[] frame = DataProcess.buildProtocol((byte) 8, (byte) 0xA0, (byte) 0x03, new byte[]{1, 2, 3});
        assertEquals("AA 55 00 0F 08 A0 03 00 00 00 01 02 03 00 C0", Utils.bytesToString(frame));
        // as received: the frame at the start of a 1024-byte buffer
        byte[] buffer = Arrays.copyOf(frame, 1024);
        assertArrayEquals(frame, DataProcess.getFullData(buffer));

        buffer[11] = 9; // damaged data: checksum no longer matches
        assertNull(DataProcess.getFullData(buffer));
        assertNull(DataProcess.getFullData(new byte[1024]));
        assertNull(DataProcess.getFullData(Arrays.copyOf(frame, 11)));
        byte[] longer = frame.clone();
        longer[3] = 40; // claims more bytes than it has
        assertNull(DataProcess.getFullData(longer));
    }
}
