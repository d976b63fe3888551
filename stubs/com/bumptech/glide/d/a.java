// Stand-in for the image loader's configuration hook, in the mangled form the app calls; the
// image loader itself is not part of this code. Called members only.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
