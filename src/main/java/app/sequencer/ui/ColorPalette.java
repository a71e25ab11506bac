/*
 * Holds five color groups, each in three shades, all read from resources once in the constructor,
 * and hands them out by group index and shade level. getColor is the only reader of the loaded
 * arrays, and any pair it cannot map yields 0.
 */
package app.sequencer.ui;

import android.content.Context;

import co.seqvence.seqvence2.free.R;

public class ColorPalette {
    /**
     * The array index is the group, 0 to 4. The three arrays hold the shades returned for levels
     * 0, 1 and 2 of getColor.
     */
    private int[] colors500 = new int[5];
    private int[] colors700 = new int[5];
    private int[] colors300 = new int[5];
    /**
     * Holds resource ids rather than resolved colors, in the same group order as colors500.
     */
    private int[] colorRes500 = new int[5];

    public ColorPalette(Context context) {
        colors500[0] = context.getResources().getColor(R.color.color1_500);
        colors500[1] = context.getResources().getColor(R.color.color2_500);
        colors500[2] = context.getResources().getColor(R.color.color3_500);
        colors500[3] = context.getResources().getColor(R.color.color4_500);
        colors500[4] = context.getResources().getColor(R.color.color5_500);

        colors700[0] = context.getResources().getColor(R.color.color1_700);
        colors700[1] = context.getResources().getColor(R.color.color2_700);
        colors700[2] = context.getResources().getColor(R.color.color3_700);
        colors700[3] = context.getResources().getColor(R.color.color4_700);
        colors700[4] = context.getResources().getColor(R.color.color5_700);

        colors300[0] = context.getResources().getColor(R.color.color1_300);
        colors300[1] = context.getResources().getColor(R.color.color2_300);
        colors300[2] = context.getResources().getColor(R.color.color3_300);
        colors300[3] = context.getResources().getColor(R.color.color4_300);
        colors300[4] = context.getResources().getColor(R.color.color5_300);

        colorRes500[0] = R.color.color1_500;
        colorRes500[1] = R.color.color2_500;
        colorRes500[2] = R.color.color3_500;
        colorRes500[3] = R.color.color4_500;
        colorRes500[4] = R.color.color5_500;
    }

    /**
     * Level 0 gives the 500 shade, level 1 the 700 shade and level 2 the 300 shade, so getColor(2,
     * 1) returns colors700[2]. A group outside 0 to 4, or any other level, leaves res at 0, and
     * callers receive 0 as the color value.
     */
    public int getColor(int group, int level) {
        int res = 0;
        if (group >= 0 && group < 5) {
            switch (level) {
                case 0:
                    res = colors500[group];
                    break;
                case 1:
                    res = colors700[group];
                    break;
                case 2:
                    res = colors300[group];
                    break;
            }
        }
        return res;
    }
}
