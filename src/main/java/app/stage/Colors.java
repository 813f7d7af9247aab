/*
 * A two-entry table of packed color ints, exposed as a public static array.
 */
package app.stage;

public final class Colors {
    public static final int[] indicatorColors = new int[]{16711680, 65280};
}
