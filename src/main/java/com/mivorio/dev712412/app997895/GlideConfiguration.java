package com.mivorio.dev712412.app997895;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        //set default decoder to ARGB_8888
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
