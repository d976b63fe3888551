// Stand-in for the image loader's bitmap decode formats. Called members only.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
