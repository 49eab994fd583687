/*
 * Lazily builds one Picasso instance from the first caller's context and returns that instance
 * afterwards.
 */
package com.sellenor.afriquelive.utils;

import android.content.Context;

import com.squareup.picasso.Picasso;

public class ImageHandler {

    private static Picasso instance;

    public static Picasso getSharedInstance(Context context){
        if(instance == null){
            instance = new Picasso.Builder(context)
                    .build();
        }
        return instance;
    }
}
