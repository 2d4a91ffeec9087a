package com.elvabex.tini;

/**
 * The styleable attribute sets of the app's custom views.
 */
final class StyleableIds {
    static final class Attrs {
        /**
         * SlidingPanel's attributes; index 0 is its fade duration.
         */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
