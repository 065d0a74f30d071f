/*
 * Builds a new decoder for a device-type code from "1" to "5"; any other code throws a
 * RuntimeException that names it.
 */
package com.alvavia.videolib.impl;

/***************
 * 解码器实例构造
 */
public class DecoderFactory {

   AbstractDecoder createDecoder(String deviceType)
    {
        // A null deviceType throws NullPointerException from the string switch.
        switch (deviceType)
        {
            case "1":
                return new HKBQDecoder();	//海康标清
            case "2":
                return new HKGQDecoder();	//海康高清
            case "3":
                return new HKEHDecoder();	//海康Ehome高清
            case "4":
                return new SonyDecoder();	//SONY
            case "5":
                return new DHDecoder();	//大华
        }
        throw new RuntimeException("不支持设备：" + deviceType + "，没有对应的解码器");
    }
}
