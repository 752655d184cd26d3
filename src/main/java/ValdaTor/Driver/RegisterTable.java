/*
 * Holds the one-byte size of register addresses and values shared by the sensor register tables.
 */
package ValdaTor.Driver;

/**
 * Layout of the sensors' register tables: each register address and each value is one byte.
 */
public class RegisterTable {
    public static final int entrySize = 1;
}
