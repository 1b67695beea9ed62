package com.dalmelia.apdemo.data;

import com.dalmelia.apdemo.util.GlobalConfig;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Frames exchanged with the robot (UDP and TCP alike):
 * <pre>
 * index 0-1   AA 55
 * index 2-3   length of the whole frame, big-endian (at least PROTOCOL_MIN_LENGTH = 12)
 * index 4     type (robot type)
 * index 5     cmd1 (A0 in every reply)
 * index 6     cmd2
 * index 7-9   reserved, 00
 * index 10..  data (FILE_PROTOCOL_MIN_LENGTH; file frames start it with their two type bytes)
 * last 2      checksum: sum of bytes 2 .. length-3, low 16 bits, big-endian
 * </pre>
 */
public class DataProcess {

    public static byte[] buildProtocol(byte type, byte cmd1, byte cmd2, byte[] data) {
        int dataLength = data == null ? 0 : data.length;
        int length = GlobalConfig.PROTOCOL_MIN_LENGTH + dataLength;
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xAA;
        frame[1] = 0x55;
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) length;
        frame[4] = type;
        frame[5] = cmd1;
        frame[6] = cmd2;
        if (dataLength > 0) {
            System.arraycopy(data, 0, frame, GlobalConfig.FILE_PROTOCOL_MIN_LENGTH, dataLength);
        }
        int sum = checksum(frame, length);
        frame[length - 2] = (byte) (sum >> 8);
        frame[length - 1] = (byte) sum;
        return frame;
    }

    /**
     * 从接收缓冲区中截取一条完整数据，不是完整数据时返回null
     */
    public static byte[] getFullData(byte[] buffer) {
        if (buffer == null || buffer.length < GlobalConfig.PROTOCOL_MIN_LENGTH
                || buffer[0] != (byte) 0xAA || buffer[1] != 0x55) {
            return null;
        }
        int length = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
        if (length < GlobalConfig.PROTOCOL_MIN_LENGTH || length > buffer.length) {
            return null;
        }
        int sum = ((buffer[length - 2] & 0xFF) << 8) | (buffer[length - 1] & 0xFF);
        if (sum != checksum(buffer, length)) {
            return null;
        }
        return Arrays.copyOf(buffer, length);
    }

    /**
     * 从TCP流中读取一条完整数据，流结束时返回null
     */
    public static byte[] readFrame(InputStream in) throws IOException {
        DataInputStream input = new DataInputStream(in);
        byte[] head = new byte[4];
        try {
            input.readFully(head);
        } catch (java.io.EOFException e) {
            return null;
        }
        int length = ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
        byte[] frame = Arrays.copyOf(head, Math.max(length, head.length));
        input.readFully(frame, head.length, frame.length - head.length);
        byte[] full = getFullData(frame);
        if (full == null) {
            throw new IOException("bad frame");
        }
        return full;
    }

    private static int checksum(byte[] frame, int length) {
        int sum = 0;
        for (int i = 2; i < length - 2; i++) {
            sum += frame[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }
}
