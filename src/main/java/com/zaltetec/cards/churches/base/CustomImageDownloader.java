package com.zaltetec.cards.churches.base;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class CustomImageDownloader extends BaseImageDownloader {
    public CustomImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }
}
