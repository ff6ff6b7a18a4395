/*
 * Callback contract that delivers a loaded bitmap together with the image view it belongs to.
 */
package com.briledor.bt.daisy.album;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImgCallBack {
	void resultImgCall(ImageView iv, Bitmap bm);
}
