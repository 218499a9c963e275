/*
 * Stand-in for the Baidu PCS client SDK, which no registry serves; see BaiduPCSClient.
 */
package com.baidu.pcs;

/**
 * Told of a transfer's progress; the transfer stops once toContinue answers false.
 */
public abstract class BaiduPCSStatusListener {

    /** Bytes moved so far of the total. */
    public abstract void onProgress(long bytes, long total);

    /** The least time, in milliseconds, between two onProgress calls. */
    public abstract long progressInterval();

    public boolean toContinue() {
        return true;
    }
}
