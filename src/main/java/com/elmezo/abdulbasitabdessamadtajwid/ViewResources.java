package com.elmezo.abdulbasitabdessamadtajwid;

/**
 * Styleable arrays read by the custom views of this package.
 */
final class ViewResources {
    private ViewResources() {
    }

    static final class Styleable {
        /** Index 0 is the insetForeground attribute, the scrim drawn over the system insets. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleable() {
        }
    }
}
