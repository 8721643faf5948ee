package com.melvevex.apphelpers;

/**
 * A stopwatch: start() marks the time, current() and getExecTime() tell the milliseconds since.
 */
public class CalcExec {
    private long mStart = System.currentTimeMillis();

    public static CalcExec newInstance() {
        return new CalcExec();
    }

    public CalcExec start() {
        mStart = System.currentTimeMillis();
        return this;
    }

    public long getExecTime() {
        return System.currentTimeMillis() - mStart;
    }

    /** The elapsed time, also written to the log. */
    public long current() {
        long time = getExecTime();
        MyLog.log("exec time: " + time + " ms");
        return time;
    }
}
