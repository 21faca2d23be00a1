/*
 * Serializes commands into little-endian byte arrays: a 4-byte command, then the fields that are
 * present in the fixed order device_name, vod_name, vod_url, vod_position, image_url, vod_id,
 * code, sequence. ByteBufferUtil.writeString writes each string as a 4-byte length plus its bytes,
 * and ints go in as 4 raw bytes. UdpServer.parseVodInfo reads fields at offsets derived from this
 * order, so the two must change together. buildVodPacket fills empty fields with placeholder
 * strings that the parser turns back into "".
 */
package com.selnofen.connect;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

public class PacketBuilder {

    /**
     * Manual little-endian encoding matching ByteBufferUtil.BYTE_ORDER; for example 16131 (0x3F03)
     * gives 03 3F 00 00.
     */
    public static byte[] intToBytes(int i) {
        byte[] result = new byte[4];
        result[0] = (byte) (i & 0xFF);
        result[1] = (byte) ((i & 0xFF00) >> 8);
        result[2] = (byte) ((i & 0xFF0000) >> 16);
        // The mask is a negative int and the shift is signed, but the byte cast keeps only the low
        // eight bits, so the top byte is still correct.
        result[3] = (byte) ((i & 0xFF000000) >> 24);
        return result;
    }

    /**
     * Build a vod data packet
     */
    public static byte[] buildVodPacket(int cmd, VodInfo vodInfo) {

        try {
            HashMap<String, Object> map = new HashMap<>();
            // vodInfo must be non-null; TextUtils.isEmpty treats null and "" alike, so both yield
            // the placeholder.
            if (!TextUtils.isEmpty(vodInfo.name)) {
                // URL encoding makes the text ASCII, so the length*2 sizing in buildPacket is
                // enough.
                String encodeName = URLEncoder.encode(vodInfo.name, "utf-8");
                map.put("vod_name", encodeName);
            } else {
                map.put("vod_name", "name_is_null");
            }

            if (!TextUtils.isEmpty(vodInfo.url)) {
                String encodeurl = URLEncoder.encode(vodInfo.url, "utf-8");
                map.put("vod_url", encodeurl);
            } else {
                map.put("vod_url", "vod_url_is_null");
            }

            if (!TextUtils.isEmpty(vodInfo.imageUrl)) {
                String encodeImageUrl = URLEncoder.encode(vodInfo.imageUrl, "utf-8");
                map.put("image_url", encodeImageUrl);
            } else {
                map.put("image_url", "image_url_is_null");
            }

            // id and productCode are not URL-encoded, so non-ASCII characters reach writeString
            // and get escaped, which is why buildPacket sizes them at six bytes per char.
            if (!TextUtils.isEmpty(vodInfo.id)) {
                map.put("vod_id", vodInfo.id);
            } else {
                map.put("vod_id", "vod_id_is_null");
            }

            if (!TextUtils.isEmpty(vodInfo.productCode)) {

                map.put("code", vodInfo.productCode);
            } else {
                map.put("code", "code_is_null");
            }

            map.put("vod_position", vodInfo.position);

            map.put("sequence", vodInfo.sequence);

            return buildPacket(cmd, map);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if UTF-8 is unsupported; UdpServer.SendThread sends nothing for a null
        // payload.
        return null;
    }

    /**
     * 构建 UDP 数据包
     */
    public static byte[] buildPacket(int msg, HashMap<String, Object> map) {
        Log.d(UdpServer.TAG, "[getSendPacket]");
        // 65507 bytes is the largest IPv4 UDP payload; fields beyond that make put throw
        // BufferOverflowException.
        ByteBuffer bb = ByteBuffer.allocate(65507).order(ByteBufferUtil.BYTE_ORDER);
        bb.putInt(msg);
        // With a null or empty map the result is just the 4-byte command.
        if (map != null && map.size() > 0) {
            if (map.containsKey("device_name")) {
                String deviceName = (String) map.get("device_name");
                // writeString needs 4 plus the escaped length, which for ASCII input is length+4;
                // for example "a+b" writes 7 bytes into a 10-byte array, and the copy below trims
                // to 7.
                byte[] payload = new byte[deviceName.length() * 2 + 4];
                int numBytes = ByteBufferUtil.writeString(payload, 0, deviceName);
                Log.d(UdpServer.TAG, "device name len:" + numBytes);
                byte[] array = Arrays.copyOfRange(payload, 0, numBytes);
                bb.put(array);
            }

            if (map.containsKey("vod_name")) {
                String vodName = (String) map.get("vod_name");
                byte[] payload = new byte[vodName.length() * 2 + 4];
                int numBytes = ByteBufferUtil.writeString(payload, 0, vodName);
                Log.d(UdpServer.TAG, "vod name len:" + numBytes);
                byte[] array = Arrays.copyOfRange(payload, 0, numBytes);
                bb.put(array);
            }

            if (map.containsKey("vod_url")) {
                String vodUrl = (String) map.get("vod_url");
                byte[] payload = new byte[vodUrl.length() * 2 + 4];
                int numBytes = ByteBufferUtil.writeString(payload, 0, vodUrl);
                Log.d(UdpServer.TAG, "vod url len:" + numBytes);
                byte[] array = Arrays.copyOfRange(payload, 0, numBytes);
                bb.put(array);
            }

            //The last viewing position
            if (map.containsKey("vod_position")) {
                int position = (int) map.get("vod_position");
                bb.put(intToBytes(position));
            }

            if (map.containsKey("image_url")) {
                String imageUrl = (String) map.get("image_url");
                byte[] payload = new byte[imageUrl.length() * 2 + 4];
                int numBytes = ByteBufferUtil.writeString(payload, 0, imageUrl);
                Log.d(UdpServer.TAG, "image_url len:" + numBytes);
                byte[] array = Arrays.copyOfRange(payload, 0, numBytes);
                bb.put(array);
            }

            if (map.containsKey("vod_id")) {
                String vodId = (String) map.get("vod_id");
                // Each non-ASCII char becomes six escape bytes; for example "é1" writes 4+7=11
                // bytes into a 16-byte array.
                byte[] payload = new byte[vodId.length() * 6 + 4];
                int numBytes = ByteBufferUtil.writeString(payload, 0, vodId);
                Log.d(UdpServer.TAG, "vod_id len:" + numBytes);
                byte[] array = Arrays.copyOfRange(payload, 0, numBytes);
                bb.put(array);
            }

            if (map.containsKey("code")) {
                String code = (String) map.get("code");
                byte[] payload = new byte[code.length() * 6 + 4];
                int numBytes = ByteBufferUtil.writeString(payload, 0, code);
                Log.d(UdpServer.TAG, "code:" + code);
                byte[] array = Arrays.copyOfRange(payload, 0, numBytes);
                bb.put(array);
            }

            if (map.containsKey("sequence")) {
                int sequence = (int) map.get("sequence");
                bb.put(intToBytes(sequence));
            }
        }
        // The position is the count of bytes written, so only that prefix of the 65507-byte
        // backing array is returned.
        int length = bb.position();
        byte[] bytes = new byte[length];
        bb.flip();
        System.arraycopy(bb.array(), 0, bytes, 0, bytes.length);
        bb.clear();
        return bytes;
    }
}
