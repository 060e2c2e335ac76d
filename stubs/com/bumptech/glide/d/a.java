// Stand-in for Glide's module interface com.bumptech.glide.d.a (ProGuard-renamed GlideModule),
// written here: a(builder) lets the app change Glide's builder options.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {

    void a(f_2 builder);
}
