/*
 * Stand-in for the camera vendor's PlayM4 player SDK (not served by any registry): the display callback type.
 */
package org.MediaPlayer.PlayM4;

public class PlayerCallBack {
    public interface PlayerDisplayCB {
        void onDisplay(int nPort, byte[] pBuf, int size, int width, int height, int stamp, int type, int reserved);
    }
}
