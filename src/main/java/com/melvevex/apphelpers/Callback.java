package com.melvevex.apphelpers;

/**
 * A result or progress listener: obj carries the data, code the status or percent.
 */
public abstract class Callback {
    public abstract void onCallback(Object obj, int code);
}
