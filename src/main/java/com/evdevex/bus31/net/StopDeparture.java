/*
 * One predicted departure: a time or a headway depending on type, plus its request timestamp.
 */
package com.evdevex.bus31.net;

public class StopDeparture {
    public static final int TYPE_TIME = 0;
    public static final int TYPE_FREQUENCY = 1;

    public static final long NO_MORE_DEPARTURE = 0;

    public int type;
    public long time;
    public boolean realTime;
    public long requestTime;
}
