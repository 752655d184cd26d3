/*
 * Two static flags; the chained assignment sets both to false.
 */
package com.lanrifen.bitel.config;

public abstract class SharedFlags {
    public static Boolean sensorBusy;
    public static Boolean sensorReady = (sensorBusy=false);
}
