package com.quatalor.songs.zahrahits;

/**
 * Attribute sets that the custom views read with obtainStyledAttributes, each in the order of the
 * indices the view reads.
 */
final class ViewAttrs {

    static final class Styleable {
        /** 0 scale flags (width=1, height=2), 1 parent height ratio, 2 parent id, 3 parent width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
