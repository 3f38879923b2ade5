package com.mivorio.dev453956.app993481;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Only this one builder field is set; every other builder setting is left at its default.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
