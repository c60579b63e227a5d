package com.calroren.paintbynumber;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The numbered regions: four ints per entry (x, y, size, colour index), in bitmap pixels. size is
 * the radius of the free area around the point; 0 means unknown (old centers.dat).
 */
public class Fragments {

    private int[] mData = new int[64];
    private int mCount = 0;

    public void clear() {
        mCount = 0;
    }

    public void addFragment(int x, int y, int size, int index) {
        if (mCount * 4 == mData.length) {
            mData = Arrays.copyOf(mData, mData.length * 2);
        }
        int i = mCount * 4;
        mData[i] = x;
        mData[i + 1] = y;
        mData[i + 2] = size;
        mData[i + 3] = index;
        mCount++;
    }

    /**********************************************************/
    public void drawNumbers(Canvas canvas, Context context) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(48, 48, 48));
        p.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < mCount * 4; i += 4) {
            // The text fits the free circle: 1.2 times its radius, from 6 to 48 pixels; 12 when
            // the size is unknown.
            int size = mData[i + 2];
            p.setTextSize(size > 0 ? Math.max(6.0f, Math.min(48.0f, size * 1.2f)) : 12.0f);
            Paint.FontMetrics fm = p.getFontMetrics();
            // Shifts the baseline so the glyphs' middle sits on the point.
            float y = mData[i + 1] - (fm.ascent + fm.descent) / 2.0f;
            canvas.drawText(Integer.toString(mData[i + 3] + 1), mData[i], y, p);
        }
    }

    /**********************************************************/
    public void save(DataOutputStream stream) throws IOException {
        // Layout: the fragment count, then x, y, size, index for each.
        stream.writeInt(mCount);
        for (int i = 0; i < mCount * 4; i++) {
            stream.writeInt(mData[i]);
        }
    }

    public void read(DataInputStream stream) throws IOException {
        clear();
        int n = stream.readInt();
        for (int i = 0; i < n; i++) {
            int x = stream.readInt();
            int y = stream.readInt();
            int size = stream.readInt();
            addFragment(x, y, size, stream.readInt());
        }
    }
}
