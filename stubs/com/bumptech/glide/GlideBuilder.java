// Stand-in for the image loader's builder: holds the options a configuration sets. Called members only.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat decodeFormat;
}
