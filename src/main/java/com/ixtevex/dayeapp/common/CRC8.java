package com.ixtevex.dayeapp.common;

/**
 * CRC-8/SMBUS: polynomial 0x07, initial value 0x00, no reflection, no final xor (the check value
 * of "123456789" is 0xF4).
 */
public class CRC8 {

    public static byte calcCrc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }
}
