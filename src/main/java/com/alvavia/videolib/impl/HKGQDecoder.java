/*
 * Hands the 40-byte fileHeaderStandard to openStream with a 2097152-byte (2 MiB) buffer pool, and
 * putHeader resends that same header through inputData.
 */
package com.alvavia.videolib.impl;

import android.util.Log;

/*************************
 *海康设备高清大头
 *
 *****************************/

public class HKGQDecoder extends AbstractHKDecoder {

    @Override
    protected  void putHeader()
    {
        inputData(fileHeaderStandard, 40, mPort, mSpeedListener);
    }

    @Override
    protected boolean openStreams() {
        Log.e("AbstractHKDecoder", "高清");
       return openStream(mPort, fileHeaderStandard, 40,  2 * 1048576);
    }

}
