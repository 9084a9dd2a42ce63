package com.calnedex;

import android.app.Application;
import android.content.Context;

import com.b.a.a.a.b.c;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class HebrewApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader(getApplicationContext());
    }

    public static void initImageLoader(Context context) {
        // Configure the shared image loader
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.a(3);
        config.a();
        config.a(new c());
        config.b(0x3200000); // 50 MiB
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.b();

        //Initialize ImageLoader with configuration.
        ImageLoader.a().init(config.c());
    }
}
