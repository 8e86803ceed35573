/*
 * Builds BitmapDrawables from a file path, a stream or an existing bitmap. Only the file-path
 * variant checks the file size and downsamples large files while decoding.
 */
package com.zaldanix.clusbsync.controls;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.InputStream;

public class ClxBitmapDrawable{

    /**
     * Files larger than 10,000,000 bytes are decoded with a reduced sample size.
     */
	@SuppressWarnings("deprecation")
	public static BitmapDrawable getBitmapDrawable(Resources res, String strFilename) {
		BitmapDrawable imgResult = null;
		
		File f = new File(strFilename);
		long lSize = f.length();
		// File.length returns 0 for a missing file, so that case goes to the plain constructor
		// branch.
		if(lSize > 10000000) {
		    // Long division first, then the square root truncated, then times four. Example:
		    // 40,000,000 bytes gives 4, root 2, sample size 8; 15,000,000 bytes gives 1, so sample
		    // size 4.
		    int iSampleSize = (int)Math.sqrt(lSize/10000000) * 4;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = iSampleSize;
			Bitmap bitmap = BitmapFactory.decodeFile(strFilename, opts);
			imgResult = new BitmapDrawable(res, bitmap);
			// Targets the display density so the decoded bitmap scales to the screen, as in the
			// other branch.
			imgResult.setTargetDensity(res.getDisplayMetrics());
		} else {
			imgResult = new BitmapDrawable(res, strFilename);
			imgResult.setTargetDensity(res.getDisplayMetrics());
		}

		return imgResult;
	}
	
	@SuppressWarnings("deprecation")
	public static BitmapDrawable getBitmapDrawable(Resources res, InputStream stream) {
		BitmapDrawable imgResult = null;
    
		// Unlike the file-path variant, no size check is made and no target density is set.
		imgResult = new BitmapDrawable(res, stream);
		
		return imgResult;
	}
	
	@SuppressWarnings("deprecation")
	public static BitmapDrawable getBitmapDrawable(Resources res, Bitmap bitmap) {
		BitmapDrawable imgResult = null;
    
		imgResult = new BitmapDrawable(res, bitmap);
		
		return imgResult;
	}
}
