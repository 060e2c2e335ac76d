// Stand-in for Glide's builder com.bumptech.glide.f_2 (ProGuard-renamed GlideBuilder), written
// here: g is the decode format; DecodeFormat is the real class from Glide 3.7.0.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {

    public DecodeFormat g = DecodeFormat.DEFAULT;
}
