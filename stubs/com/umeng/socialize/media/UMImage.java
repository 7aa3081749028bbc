package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stand-in for umeng socialize's UMImage: an image to share, given as a drawable resource; it
 * describes itself by the resource's name.
 */
public class UMImage {
    private final String mName;

    public UMImage(Context context, int resId) {
        mName = context.getResources().getResourceEntryName(resId);
    }

    @Override
    public String toString() {
        return mName;
    }
}
