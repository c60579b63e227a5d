/*
 * Builds a named palette from one of several fixed color sets and names arbitrary RGB colors by
 * their nearest match in CIE Lab space. The constructor stores the activity and then fills mColors
 * with the chosen init method. Each Color computes its Lab value through tolab when it is
 * constructed. getColorsNames expands every palette entry into itself plus three mixes with white,
 * then gives each input triple the name of the candidate with the smallest squared Lab distance.
 * The RAL set is handed to RALColors, which receives this instance.
 */
package com.calroren.paintbynumber;

import android.app.Activity;

import java.util.ArrayList;

public class ColorsNames {

    public enum COLORS_SET{
        COLORS_1,
        COLORS_12,
        COLORS_24,
        COLORS_48,
        COLORS_RAL
    }


    /**
     * An inner, non-static class, so its resource-id constructor can read the enclosing mActivity
     * to resolve names.
     */
    public class Color{
        public Color(int NameId, int nocolor, int r, int g, int b)
        {
            mName = mActivity.getString(NameId);
            mr = r;
            mg = g;
            mb = b;
            tolab(mr, mg, mb, mLab);
        }

        /**
         * Takes a ready-made name, so getColorsNames can build tint entries with suffixed names
         * and no resource lookup.
         */
        public Color(String Name, int r, int g, int b)
        {
            mName = Name;
            mr = r;
            mg = g;
            mb = b;
            tolab(mr, mg, mb, mLab);
        }

        int mr;
        int mg;
        int mb;
        /**
         * Filled once at construction with L scaled to 0..255 and a, b unscaled.
         */
        int[] mLab = new int[3];
        String mName;
    }

    Activity mActivity;
    /**
     * Holds base colors only; the white-mixed tints are built fresh on each getColorsNames call.
     */
    ArrayList<Color> mColors;

    public ColorsNames(Activity activity, COLORS_SET colorsSet)
    {
        // Must be assigned before the init methods run, because Color's resource-id constructor
        // calls mActivity.getString.
        mActivity = activity;
        mColors = new ArrayList<Color>();

        switch (colorsSet)
        {
            case COLORS_1:
                init_1();
                break;
            case COLORS_12:
                init_12();
                break;
            case COLORS_24:
                init_24();
                break;
            case COLORS_48:
                init_48();
                break;
            case COLORS_RAL:
                init_RAL(activity);
                break;

        }
    }

    /**
     * Two-entry palette, so matching reduces to white, black and their tints.
     */
    private void init_1() {
        mColors.add(new Color(R.string.White,0, 253, 253, 253));
        mColors.add(new Color(R.string.Black,0, 0, 0, 0));
    }

    private void init_24() {
        mColors.add(new Color(R.string.White,0, 255, 255, 255));
        mColors.add(new Color(R.string.Light_Blue,0, 102, 153, 204));
        mColors.add(new Color(R.string.Light_Yellow,0, 228, 243, 55));
        mColors.add(new Color(R.string.Dark_Blue,0, 72, 71, 150));
        mColors.add(new Color(R.string.Orange,0, 237, 129, 26));
        mColors.add(new Color(R.string.Light_Green,0, 94, 200, 89));
        mColors.add(new Color(R.string.Cherry_Red,0, 240, 33, 10));
        mColors.add(new Color(R.string.Dark_Green,0, 0, 115, 72));
        mColors.add(new Color(R.string.Cyclamen,0, 169, 93, 181));
        mColors.add(new Color(R.string.Medium_Brown,0, 139, 85, 0));
        mColors.add(new Color(R.string.Pink,0, 241, 172, 130));
        mColors.add(new Color(R.string.Black,0, 0, 0, 0));
        mColors.add(new Color(R.string.Dark_Yellow,0, 228, 230, 0));
        mColors.add(new Color(R.string.Turquoise,0, 56, 171, 158));
        mColors.add(new Color(R.string.Vermilion,0, 238, 113, 37));
        mColors.add(new Color(R.string.Emerald_Green,0, 28, 170, 123));
        mColors.add(new Color(R.string.Carmine,0, 242, 37, 63));
        mColors.add(new Color(R.string.Light_Brown,0, 79, 135, 48));
        mColors.add(new Color(R.string.Pink,0, 247, 130, 195));
        mColors.add(new Color(R.string.Dark_Brown,0, 87, 24, 19));
        mColors.add(new Color(R.string.Violet,0, 81, 11, 149));
        mColors.add(new Color(R.string.Sky_Blue,0, 123, 198, 222));
        mColors.add(new Color(R.string.Ultramarine,0, 79, 49, 157));
    }

    private void init_12() {
        mColors.add(new Color(R.string.White,0, 253, 253, 253));
        mColors.add(new Color(R.string.Black,0, 0, 0, 0));
        mColors.add(new Color(R.string.Yellow,0, 251, 247, 9 ));
        mColors.add(new Color(R.string.Orange,0, 255, 94, 0 ));
        mColors.add(new Color(R.string.Red,0, 212, 1, 57 ));
        mColors.add(new Color(R.string.Carmine,0, 196, 59, 142 ));
        mColors.add(new Color(R.string.Blue,0, 30, 17, 123 ));
        mColors.add(new Color(R.string.Light_blue,0, 0, 160, 232 ));
        mColors.add(new Color(R.string.Light_green,0, 0, 189, 39 ));
        mColors.add(new Color(R.string.Dark_green,0, 0, 88, 74 ));
        mColors.add(new Color(R.string.Ochre,0, 201, 159, 5 ));
        mColors.add(new Color(R.string.Sienna,0, 177, 68, 30 ));
    }

    private void init_48() {
        mColors = new ArrayList<Color>();
        mColors.add(new Color(R.string.Indigo_Blue,0,0, 46, 100));
        mColors.add(new Color(R.string.True_Blue,0, 0, 138, 212));
        mColors.add(new Color(R.string.Light_Blue,0, 43, 167, 227));
        mColors.add(new Color(R.string.Dark_Green,0, 0, 91, 53));
        mColors.add(new Color(R.string.Grass_Green,0, 0, 148, 58));
        mColors.add(new Color(R.string.True_Green,0, 19, 142, 84));
        mColors.add(new Color(R.string.Apple_Green,0, 113, 178, 71));
        mColors.add(new Color(R.string.Canary_Yellow,0, 113, 178, 71));
        mColors.add(new Color(R.string.Orange,0, 241, 91, 20));
        mColors.add(new Color(R.string.Scarlet_Lake,0, 223, 9, 26));
        mColors.add(new Color(R.string.Crimson_Red,0, 190, 9, 15));
        mColors.add(new Color(R.string.Pink,0, 240, 108, 142));
        mColors.add(new Color(R.string.Violet,0, 46, 39, 96));
        mColors.add(new Color(R.string.Violet_Blue,0, 0, 26, 89));
        mColors.add(new Color(R.string.Black,0, 5, 1, 2));
        mColors.add(new Color(R.string.Tuscan_Red,0, 80, 16, 20));
        mColors.add(new Color(R.string.White,0, 255, 255, 255));
        mColors.add(new Color(R.string.Peach,0, 247, 151, 102));
        mColors.add(new Color(R.string.Sienna_Brown,0, 142, 85, 42));
        mColors.add(new Color(R.string.Dark_Brown,0, 74, 72, 59));
        mColors.add(new Color(R.string.Mulberry,0, 147, 17, 132));
        mColors.add(new Color(R.string.Spanish_Orange,0, 255, 186, 1));
        mColors.add(new Color(R.string.Parma_Violet,0, 110, 108, 178));
        mColors.add(new Color(R.string.Goldenrod,0, 242, 175, 24));
        mColors.add(new Color(R.string.Ultramarine_Blue,0, 0, 66, 157));
        mColors.add(new Color(R.string.Aquamarine,0, 0, 120, 120));
        mColors.add(new Color(R.string.Peacock_Green,0, 0, 102, 108));
        mColors.add(new Color(R.string.Olive_Green,0, 0, 114, 63));
        mColors.add(new Color(R.string.Spring_Green,0, 143, 197, 35));
        mColors.add(new Color(R.string.Cream,0, 255, 251, 216));
        mColors.add(new Color(R.string.Lemon_Yellow,0, 255, 241, 1));
        mColors.add(new Color(R.string.Non_Photo_Blue,0, 49, 192, 222));
        mColors.add(new Color(R.string.Pale_Vermillion,0, 244, 114, 12));
        mColors.add(new Color(R.string.Carmine_Red,0, 239, 66, 62));
        mColors.add(new Color(R.string.Light_Flesh,0, 252, 213, 189));
        mColors.add(new Color(R.string.Blush_Pink,0, 249, 176, 169));
        mColors.add(new Color(R.string.Magenta,0, 207, 1, 120));
        mColors.add(new Color(R.string.Yellow_Ochre,0, 245, 193, 66));
        mColors.add(new Color(R.string.Burnt_Ochre,0, 167, 96, 54));
        mColors.add(new Color(R.string.Terra_Cotta,0, 140, 54, 12));
        mColors.add(new Color(R.string.Burnt_Umber,0, 29, 24, 19));
        mColors.add(new Color(R.string.Silver,0, 173, 176, 184));
        mColors.add(new Color(R.string.Gold,0, 173, 146, 96));
        mColors.add(new Color(R.string.Lilac,0, 152, 115, 148));
        mColors.add(new Color(R.string.Chartreuse,0, 192, 194, 24));
        mColors.add(new Color(R.string.Process_Red,0, 184, 1, 123));
        mColors.add(new Color(R.string.Yellowed_Orange,0, 255, 216, 1));
        mColors.add(new Color(R.string.Peacock_Blue,0, 0, 104, 155));
    }


    /**
     * Appends a palette entry by string resource id; its Lab value is computed on the spot, like
     * the built-in entries.
     */
    public void addColor(int NameId, int nocolor,int r, int g, int b)
    {
        mColors.add(new Color(NameId, nocolor, r, g, b));
    }

    private void init_RAL(Activity activity)
    {
        mColors = new ArrayList<Color>();
        // The new RALColors object is not stored; it is given the activity and this instance.
        new RALColors(activity, this);
    }

    //0 <= r, g, b <= 255
    public static void tolab(int r, int g, int b, int[] lab)
    {
        // Converts sRGB to CIE Lab under a D50 white: channels are first scaled to 0..1, e.g. 255
        // becomes 1.0.
        float sRGB_r = r/255f;
        float sRGB_g = g/255f;
        float sRGB_b = b/255f;

        // Inverse sRGB companding: a linear segment up to 0.04045, otherwise the 2.4 power curve.
        // For 1.0 the result is (1.055/1.055)^2.4 = 1.
        float sRGB_Lr = (sRGB_r <= 0.04045) ? (sRGB_r / 12.92f) : (float)Math.pow((sRGB_r + 0.055) / 1.055, 2.4);
        float sRGB_Lg = (sRGB_g <= 0.04045) ? (sRGB_g / 12.92f) : (float)Math.pow((sRGB_g + 0.055) / 1.055, 2.4);
        float sRGB_Lb = (sRGB_b <= 0.04045) ? (sRGB_b / 12.92f) : (float)Math.pow((sRGB_b + 0.055) / 1.055, 2.4);

        // Linear RGB to XYZ, divided by the reference white. Each row sums to its divisor
        // (0.4360+0.3851+0.1431 ≈ 0.9642), so white gives X = Y = Z ≈ 1.
        float XYZ_X = (0.436052025f * sRGB_Lr + 0.385081593f * sRGB_Lg + 0.143087414f * sRGB_Lb)/0.964221f ;
        float XYZ_Y = (0.222491598f * sRGB_Lr + 0.716886060f * sRGB_Lg + 0.060621486f * sRGB_Lb)/1.0f ;
        float XYZ_Z = (0.013929122f * sRGB_Lr + 0.097097002f * sRGB_Lg + 0.714185470f * sRGB_Lb)/0.825211f ;

        // Lab's f function: a cube root above 0.008856, otherwise the linear form (903.2963·t +
        // 16)/116, which meets the cube root at that threshold.
        float fx = (XYZ_X> 0.008856452f) ? (float)Math.pow(XYZ_X,1.0/3.0f) : (float)((XYZ_X * 903.2963f + 16.0) / 116.0);
        float fy = (XYZ_Y> 0.008856452f) ? (float)Math.pow(XYZ_Y,1.0/3.0f) : (float)((XYZ_Y * 903.2963f + 16.0) / 116.0);
        float fz = (XYZ_Z> 0.008856452f) ? (float)Math.pow(XYZ_Z,1.0/3.0f) : (float)((XYZ_Z * 903.2963f + 16.0) / 116.0);


        float CIE_a = 500*(fx-fy);
        float CIE_b = 200*(fy-fz);
        // L runs 0..100; for white fy = 1, so L = 116 − 16 = 100, and equal fx, fy, fz give a = b
        // = 0.
        float CIE_L = 116*fy - 16;

        // L is stretched by 2.55 to 0..255 while a and b keep their scale, so lightness weighs
        // more in the distances. White (255,255,255) ends as {255, 0, 0}.
        lab[0] = (int)(CIE_L*2.55 + 0.5);
        lab[1] =(int)(CIE_a + 0.5);
        lab[2] = (int)(CIE_b+0.5);
    }

    /**
     * rgb is a flat array of r,g,b triples; length/3 names come back in input order, and one or
     * two leftover values are ignored. With an empty palette and any input, combinations.get(0)
     * throws.
     */
    String[] getColorsNames(int[] rgb)
    {
        int num_colors = rgb.length/3;
        String[] names = new String[num_colors];
        ArrayList<Color> combinations = new ArrayList<Color>();
        int size = mColors.size();
        // each base color plus its tints mixed with white
        for(int i = 0; i< size; i++) {
            Color color = mColors.get(i);
            combinations.add(new Color(color.mName, color.mr, color.mg, color.mb));
            // The percentage is the share of the base color, the rest being white, with integer
            // division. Example: a channel of 0 at 25% gives (0 + 19125)/100 = 191, and 255 stays
            // 255 at every level.
            combinations.add(new Color(color.mName + " (25%)", (color.mr * 25 + 255 * 75) / 100, (color.mg * 25 + 255 * 75) / 100, (color.mb * 25 + 255 * 75) / 100));
            combinations.add(new Color(color.mName + " (50%)", (color.mr * 50 + 255 * 50) / 100, (color.mg * 50 + 255 * 50) / 100, (color.mb * 50 + 255 * 50) / 100));
            combinations.add(new Color(color.mName + " (75%)", (color.mr * 75 + 255 * 25) / 100, (color.mg * 75 + 255 * 25) / 100, (color.mb * 75 + 255 * 25) / 100));
        }
        // Four candidates per base color, e.g. 48 for the twelve-color set.
        int size_combination = combinations.size();
        int[] lab =new int[3];
        for (int i = 0; i< num_colors; i++)
        {
            int baseindex = i*3;
            //cie lab
            tolab(rgb[baseindex], rgb[baseindex+1], rgb[baseindex+2], lab);
            // Only a strictly smaller distance replaces the best, so on ties the earlier candidate
            // wins: a base color before its tints, and earlier palette entries before later ones.
            int min_d = Integer.MAX_VALUE;
            int min_index = 0;
            for (int j=0; j< size_combination; j++)
            {
                int d = 0;
                for(int k = 0; k<3; k++)
                {
                    // Squared Euclidean distance over the three scaled Lab components; no square
                    // root is needed, because it is only compared.
                    d += (lab[k]-combinations.get(j).mLab[k])*(lab[k]-combinations.get(j).mLab[k]);
                }
                if (d<min_d)
                {
                    min_index = j;
                    min_d = d;
                }
            }
            // When a tint wins, the returned name carries its suffix, e.g. "Red (25%)".
            names[i] = combinations.get(min_index).mName;
        }
        return names;
    }
}
