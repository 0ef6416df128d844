/*
 * Adds a frequency to the id; only the id is serialized.
 */
package com.evdevex.bus31.data;

public class Schedule extends JSONSerializable {
    public long frequency;
}
