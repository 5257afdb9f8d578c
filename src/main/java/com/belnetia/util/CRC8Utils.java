package com.belnetia.util;

/**
 * 串口帧校验: CRC-8 (CRC-8/SMBUS): polynomial 0x07, initial value 0x00, most significant bit
 * first, no reflection, no final XOR; "123456789" gives 0xF4.
 */
public class CRC8Utils {

    /**
     * @param bytes  数据
     * @param length 参与校验的字节数, 从 bytes[0] 开始
     * @return 校验字节
     */
    public static byte calculateCRC8(byte[] bytes, int length) {
        int crc = 0x00;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x80) != 0) {
                    crc = ((crc << 1) ^ 0x07) & 0xFF;
                } else {
                    crc = (crc << 1) & 0xFF;
                }
            }
        }
        return (byte) crc;
    }
}
