/*
 * Computes the MD5 digest of a string or byte array and returns it as 32 lowercase hex characters.
 * The string overload converts to bytes and delegates to the byte overload, and both return null
 * instead of throwing when anything fails.
 */
package com.velvivo.booming.tiktokapi;

import java.security.MessageDigest;

public class MD5 {
  private static final char hexDigits[] = {'0', '1', '2', '3', '4', '5',
          '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * 获取字符串的md5值
     */
    public static String hexdigest(String sourStr) {
        String result = "";
        try {
            // getBytes() uses the platform default charset, so the digest of non-ASCII text
            // depends on that charset.
            result = hexdigest(sourStr.getBytes());
        } catch (Exception e) {
            // Any exception, such as a null input, turns into a null result rather than an empty
            // string.
            result = null;
        }
        return result;
    }

    /**
     * 获取字节数组的md5值
     */
    public static String hexdigest(byte[] source) {
        MessageDigest md;
        String result = "";
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(source);
            byte tmp[] = md.digest();          // MD5 的计算结果是一个 128 位的长整数，
            // 用字节表示就是 16 个字节
            char str[] = new char[16 * 2];   // 每个字节用 16 进制表示的话，使用两个字符，
            // 所以表示成 16 进制需要 32 个字符
            int k = 0;                                // 表示转换结果中对应的字符位置
            for (int i = 0; i < 16; i++) {          // 从第一个字节开始，对 MD5 的每一个字节
                // 转换成 16 进制字符的转换
                byte byte0 = tmp[i];                 // 取第 i 个字节
                // Worked example: byte 0xAB is -85, which widens to int 0xFFFFFFAB; >>> 4 gives
                // 0x0FFFFFFA and & 0xf leaves 0xA, so the output is 'a'. The low nibble 0xB then
                // gives 'b'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];  // 取字节中高 4 位的数字转换,
                // >>>为逻辑右移，将符号位一起右移
                str[k++] = hexDigits[byte0 & 0xf];            // 取字节中低 4 位的数字转换

            }
            result = new String(str);                 // 换后的结果转换为字符串

        } catch (Exception e) {
            // A failure to get the MD5 instance or to digest the bytes yields null for the whole
            // result.
            result = null;
        }
        return result;
    }
}
