// Stand-in for TextDrawable's ColorGenerator (com.amulyakhare.textdrawable.util), which is not
// served by Maven Central: picks a stable colour for a key from a fixed palette.
package com.amulyakhare.textdrawable.util;

import java.util.Arrays;
import java.util.List;

/** Maps any key to one colour of its palette by the key's hash, so a key always gets the same colour. */
public class ColorGenerator {

    /** Light Material design tones. */
    public static final ColorGenerator MATERIAL = new ColorGenerator(Arrays.asList(
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6,
            0xFF4FC3F7, 0xFF4DD0E1, 0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFF8A65,
            0xFFD4E157, 0xFFFFD54F, 0xFFFFB74D, 0xFFA1887F, 0xFF90A4AE));

    private final List<Integer> mColors;

    private ColorGenerator(List<Integer> colors) {
        mColors = colors;
    }

    /** The colour for key; a null key gets the first colour. */
    public int getColor(Object key) {
        int hash = key == null ? 0 : key.hashCode();
        return mColors.get((hash & 0x7fffffff) % mColors.size());
    }
}
