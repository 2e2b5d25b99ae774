package io.almezo.common.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;

public class GlideConfigModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // maxMemory is the heap limit in bytes. For a 256 MB heap, the memory cache gets 64 MB
        // and the bitmap pool about 43 MB: together 5/12 of the heap, the rest left to the app.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        //设置内存缓存大小为最大内存的1/4
        int memoryCacheSize = maxMemory / 4;
        // 定义缓存大小和位置
        builder.setDiskCache(
                new InternalCacheDiskCacheFactory(context, "glide_cache", maxMemory));
        //定义内存缓存大小
        builder.setMemoryCache(new LruResourceCache(memoryCacheSize));
        //内存缓存中的Bitmap复用池的大小
        builder.setBitmapPool(new LruBitmapPool(memoryCacheSize * 2 / 3));
        // 设置图片解码格式
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * No custom components are registered.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {

    }
}
