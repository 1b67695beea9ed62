package com.dalmelia.apdemo.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class DataProcessTest {

    @Test
    public void framesRoundTripAndNonFramesAreNull() {
        byte[] frame = DataProcess.buildProtocol((byte) 8, (byte) 0xA0, (byte) 0x03, new byte[]{1, 2, 3});
        assertEquals(15, frame.length);
        assertEquals((byte) 0xAA, frame[0]);
        assertEquals(0x55, frame[1]);
        assertEquals((byte) 0xA0, frame[5]);
        assertEquals(0x03, frame[6]);
        assertEquals(1, frame[10]);
        assertEquals(2, frame[11]);
        // as received: the frame at the start of a 1024-byte buffer
        byte[] buffer = Arrays.copyOf(frame, 1024);
        assertArrayEquals(frame, DataProcess.getFullData(buffer));
        assertEquals(12, DataProcess.getFullData(Arrays.copyOf(
                DataProcess.buildProtocol((byte) 0, (byte) 0xC0, (byte) 0, null), 1024)).length);

        buffer[11] = 9; // damaged data: checksum no longer matches
        assertNull(DataProcess.getFullData(buffer));
        assertNull(DataProcess.getFullData(new byte[1024]));
        assertNull(DataProcess.getFullData(Arrays.copyOf(frame, 11)));
        byte[] longer = frame.clone();
        longer[3] = 40; // claims more bytes than it has
        assertNull(DataProcess.getFullData(longer));
    }
}
