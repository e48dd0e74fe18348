package com.PrilaTo.TheBestOf.NFRealMusic;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(final f_2 requestOptions) {
        // Ask for full-colour ARGB_8888 decoding instead of a lower-precision format.
        requestOptions.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
