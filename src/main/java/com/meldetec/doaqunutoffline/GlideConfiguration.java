package com.meldetec.doaqunutoffline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 paramGlideBuilder) {
        paramGlideBuilder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
