/*
 * Loads the native ZyImgLib on first class use and exposes its raw-to-WSQ conversion.
 */
package com.zy.img.lib;

public class ZyImgLib {
	static{
		System.loadLibrary("ZyImgLib");
	}
	
	public native byte[] raw2wsq(byte[] rawimage,float factor, int width, int height, int segment_top, int segment_bottom);
}
