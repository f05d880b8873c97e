package org.lorratec.impile;

/**
 * Each helper is one edge of a width by height rectangle. Types 1 to 4 are the top, right, bottom
 * and left edges, walking clockwise with y pointing down.
 */
final class TouchHelper {

    /**
     * Slot 0 is never checked by findIndex, and the scan stops at the first null. Helpers must
     * therefore fill the array from index 1 without gaps.
     */
    public static TouchHelper[] helpers = new TouchHelper[16];
    private static int width, height;
    private float startX, startY, endX, endY;
    private int type;
    private float ratio;
    private int mode;

    public TouchHelper(int type, int mode) {

        this.type = type;
        this.mode = mode;
        this.ratio = 0.5f;
        // Uses the shared size from the last setSize. Before that call every endpoint is the
        // origin.
        computeBounds();
    }

    // Returns the index of the first helper whose edge endpoints lie on opposite sides
    // of the given direction from the given point, or 0 if none matches.
    public static int findIndex(float pointX, float pointY, float dirX, float dirY) {

        for (int i = 1; i < helpers.length; i++) {

            TouchHelper helper = helpers[i];
            if (helper == null) {
                return 0;
            }

            float x = helper.startX - pointX;
            float y = helper.startY - pointY;

            // Cross product of the point-to-start vector with the direction (dirX, dirY). Only
            // a positive start and a negative end match; a zero on either end does not.
            float cross1 = x * dirY - y * dirX;

            x = helper.endX - pointX;
            y = helper.endY - pointY;

            float cross2 = x * dirY - y * dirX;
            if (cross1 > 0 && cross2 < 0)
                return i;
        }

        return 0;
    }

    /**
     * Any type other than 1 to 4 throws, including from the constructor.
     */
    private void computeBounds() {
        switch (type) {

            case 1:
                startX = 0;
                endX = width;
                startY = 0;
                endY = 0;
                break;
            case 2:
                startX = width;
                endX = width;
                startY = 0;
                endY = height;
                break;

            case 3:
                startX = width;
                endX = 0;
                startY = height;
                endY = height;
                break;

            case 4:
                startX = 0;
                endX = 0;
                startY = height;
                endY = 0;
                break;

            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * The size is static, so every registered helper is recomputed.
     */
    public static void setSize(int w, int h) {

        width = w;
        height = h;

        for(int i = 0; i< helpers.length; i++){

            TouchHelper helper = helpers[i];

            if(helper != null)
                helper.computeBounds();
        }
    }
}
