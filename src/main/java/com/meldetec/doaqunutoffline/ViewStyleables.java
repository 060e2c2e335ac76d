package com.meldetec.doaqunutoffline;

/**
 * Attribute sets of the app's custom views.
 */
public final class ViewStyleables {

    private ViewStyleables() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /**
         * In the order AspectRatioImageView reads them: scale flags (1 width, 2 height), ancestor
         * id, width ratio, height ratio.
         */
        public static final int[] AspectRatioImageView = {
                R.attr.scaleBy,
                R.attr.parentId,
                R.attr.widthRatio,
                R.attr.heightRatio
        };
    }
}
