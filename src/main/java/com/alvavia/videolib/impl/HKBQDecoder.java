/*
 * Hands the 40-byte fileHeaderLarge to openStream with a 2097152-byte (2 MiB) buffer pool, and
 * putHeader resends that same header through inputData.
 */
package com.alvavia.videolib.impl;

import android.util.Log;

/******************
 *海康设备--标清大头
 ****************************/

public class HKBQDecoder extends AbstractHKDecoder {

    @Override
    public  void putHeader()
    {
        super.inputData(fileHeaderLarge, 40, mPort, mSpeedListener);
    }

    @Override
    protected boolean openStreams() {
        Log.e("AbstractHKDecoder", "标清");
        return super.openStream(mPort, fileHeaderLarge, 40,  2 * 1048576);
    }

}
