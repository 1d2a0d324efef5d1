package com.quanetix.android.utility;

/**
 * Stand-in for the DRM check behind UBActivity.testDRM (the decoder of resource 2). The real check
 * cannot be had and no working decoder is written here, so this stand-in always refuses.
 */
public class DanFish {

	public boolean isOK(byte[] src, byte[] dest, String deviceId, String key) {
		return false;
	}
}
