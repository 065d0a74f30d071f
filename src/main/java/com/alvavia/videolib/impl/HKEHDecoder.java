/*
 * Hands the 40-byte fileHeaderCompact to openStream with a 2097152-byte (2 MiB) buffer pool, and
 * putHeader resends that same header through inputData.
 */
package com.alvavia.videolib.impl;

import android.util.Log;

/***********************
 * 海康设备高清小头
 *
 ****************************/

public class HKEHDecoder extends AbstractHKDecoder {

    @Override
    protected boolean openStreams() {
        Log.e("AbstractHKEHDecoder", "EHome");
        return openStream(mPort, fileHeaderCompact, 40,  2097152);
    }

    @Override
    public void putHeader() {
        inputData(fileHeaderCompact, 40, mPort, mSpeedListener);
    }
}
