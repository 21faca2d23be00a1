/*
 * Writes length-prefixed strings into byte arrays and reads 4-byte little-endian ints, both
 * through one shared scratch buffer that each call fills, flips, reads and clears. Both methods
 * are synchronized on the class because of that sharing. readInt hands its value back through the
 * static lastRead, so callers read lastRead right after the call.
 */
package com.selnofen.connect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

class ByteBufferUtil {

    private static Charset CHARSET = Charset.forName("UTF-8");
    /**
     * PacketBuilder also uses this order, so packet ints and string prefixes share one byte order.
     */
    public static ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;
    private static int BUFFER_SIZE = 1024;
    private static ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE).order(BYTE_ORDER);
    public static int lastRead;

    /**
     * Write the string into the byte array at pos, preceded by its
     * byte length as a 4-byte int. Non-ASCII characters are written
     * as Java-style unicode escapes.
     *
     * @param dest  The array to write into
     * @param pos   The offset in dest
     * @param value The string to write
     * @return the number of bytes written
     */
    public static synchronized int writeString(byte[] dest, int pos, String value) {
        StringBuilder builder = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c >= 0x80) {
                builder.append("\\u").append(String.format("%04X", (int) c));
            } else {
                builder.append(c);
            }
        }

        byte[] stringBytes = builder.toString().getBytes(CHARSET);
        int size = stringBytes.length;
        buffer.putInt(size);
        buffer.flip();
        System.arraycopy(buffer.array(), 0, dest, pos, 4);
        System.arraycopy(stringBytes, 0, dest, pos + 4, size);

        buffer.clear();
        return 4 + size;
    }

    /**
     * 读取 pos 处的 4 字节 int，结果存入 lastRead
     *
     * @return 读取的字节数
     */
    public static synchronized int readInt(int pos, byte[] src) {
        buffer.put(src, pos, 4);
        buffer.flip();
        lastRead = buffer.getInt();
        buffer.clear();

        return 4;
    }
}
