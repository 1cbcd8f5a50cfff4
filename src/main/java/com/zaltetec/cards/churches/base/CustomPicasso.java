package com.zaltetec.cards.churches.base;

import android.content.Context;

import com.squareup.picasso.Picasso;

public class CustomPicasso {
    private static Picasso instance;

    public static synchronized Picasso getInstance(Context context) {
        if (instance == null) {
            instance = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return instance;
    }
}
