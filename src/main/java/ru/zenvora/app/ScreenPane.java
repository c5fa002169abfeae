/*
 * Moves one edge of the {left, top, right, bottom} insets so content avoids the span
 * notice..panel, horizontally when sideBySide and vertically otherwise.
 */
package ru.zenvora.app;

final class ScreenPane {
    private ScreenPane() {
    }

    static int[] fit(
            int width,
            int height,
            int left,
            int top,
            int right,
            int bottom,
            boolean sideBySide,
            int notice,
            int panel) {
        int[] intrinsic = new int[] {left, top, right, bottom};
        int extent = sideBySide ? width : height;
        int before = sideBySide ? 0 : 1;
        int after = before + 2;
        int solidStart = intrinsic[before];
        int solidEnd = extent - intrinsic[after];
        if (panel < notice || notice >= solidEnd || panel <= solidStart) return intrinsic;

        // Grow the inset on whichever side the obstruction covers more of.
        int consumedBefore = Math.max(0, notice - solidStart);
        int consumedAfter = Math.max(0, solidEnd - panel);
        if (consumedBefore == 0 && consumedAfter == 0) return intrinsic;
        // Height 1,000 with top and bottom 50 gives solid 50..950; span 800..1,000 leaves 750
        // before and 0 after, so bottom becomes 200.
        if (consumedBefore >= consumedAfter) intrinsic[after] = extent - notice;
        else intrinsic[before] = panel;
        return intrinsic;
    }
}
