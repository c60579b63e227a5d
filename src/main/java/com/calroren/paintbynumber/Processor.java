package com.calroren.paintbynumber;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.calroren.pbnlib.Convert;

import java.util.Arrays;
import java.util.Random;

/**
 * Turns the initial picture into palette, converted image, bounds and numbers for Document;
 * stage[0] tells the progress dialog which of the four steps runs.
 */
class Processor {

    /** Offsets (dx, dy) and costs of the backward chamfer pass; the forward pass negates them. */
    private static final int[][] CHAMFER = {{1, 0, 3}, {0, 1, 3}, {1, 1, 4}, {-1, 1, 4}};

    static void convert(Activity activity, int[] stage, int numColors) {
        Document doc = Document.getInstance();
        Bitmap src = doc.getBitmap(Document.WHAT_VIEW.VIEW_INITIAL);
        int w = src.getWidth();
        int h = src.getHeight();
        int n = w * h;
        int[] pix = new int[n];
        src.getPixels(pix, 0, w, 0, 0, w, h);

        stage[0] = 1;
        int[] pal = palette(pix, Math.max(1, numColors));

        stage[0] = 2;
        int[] idx = new int[n];
        for (int i = 0; i < n; i++) {
            idx[i] = nearest(pal, pix[i]);
        }

        // A region below 1/5000 of the picture (at least 16 pixels) has no room for a number.
        stage[0] = 3;
        merge(idx, w, Math.max(16, n / 5000));

        // Colours left without pixels are dropped; one within 3 per channel of a kept colour
        // (fillColor could not tell them apart) joins it.
        stage[0] = 4;
        int[] map = new int[pal.length / 3];
        for (int i = 0; i < n; i++) {
            map[idx[i]] = 1;
        }
        int m = 0;
        for (int i = 0; i < map.length; i++) {
            int j = 0;
            while (j < m && (Math.abs(pal[j * 3] - pal[i * 3]) > 3 || Math.abs(pal[j * 3 + 1] - pal[i * 3 + 1]) > 3
                    || Math.abs(pal[j * 3 + 2] - pal[i * 3 + 2]) > 3)) {
                j++;
            }
            if (map[i] != 0 && j == m) {
                System.arraycopy(pal, i * 3, pal, m++ * 3, 3);
            }
            map[i] = j;
        }
        pal = Arrays.copyOf(pal, m * 3);
        for (int i = 0; i < n; i++) {
            idx[i] = map[idx[i]];
            pix[i] = Color.rgb(pal[idx[i] * 3], pal[idx[i] * 3 + 1], pal[idx[i] * 3 + 2]);
        }
        Bitmap converted = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        converted.setPixels(pix, 0, w, 0, 0, w, h);
        Bitmap bounds = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Convert().correctBounds(converted, bounds, Color.red(Prefs.getBorderColor(activity)));
        Fragments fragments = place(idx, w);

        doc.setPalette(pal);
        doc.setBitmap(converted, Document.WHAT_VIEW.VIEW_CONVERTED);
        doc.setBitmap(bounds, Document.WHAT_VIEW.VIEW_BOUNDS);
        doc.setCenters(fragments);
    }

    /**
     * Ten k-means rounds on about 20000 sampled pixels, seeded by k-means++ with a fixed seed.
     * Returns r,g,b triples, at most k, all different; a centre may end up with no pixels.
     */
    private static int[] palette(int[] pix, int k) {
        int step = Math.max(1, pix.length / 20000);
        int s = pix.length / step;
        int[] cen = new int[k * 3];
        int[] dist = new int[s];
        Arrays.fill(dist, Integer.MAX_VALUE);
        Random rnd = new Random(1);
        int pick = rnd.nextInt(s);
        int nc = 0;
        long sum = 1;
        // Stops at k centres, or when every sample already equals a centre.
        while (nc < k && sum > 0) {
            int c = pix[pick * step];
            cen[nc * 3] = Color.red(c);
            cen[nc * 3 + 1] = Color.green(c);
            cen[nc * 3 + 2] = Color.blue(c);
            nc++;
            sum = 0;
            for (int i = 0; i < s; i++) {
                dist[i] = Math.min(dist[i], dist(pix[i * step], cen, nc - 1));
                sum += dist[i];
            }
            long t = (long) (rnd.nextDouble() * sum);
            for (pick = 0; pick < s - 1 && (t -= dist[pick]) >= 0; pick++) {
            }
        }
        cen = Arrays.copyOf(cen, nc * 3);
        for (int it = 0; it < 10; it++) {
            long[] acc = new long[nc * 4];
            for (int i = 0; i < s; i++) {
                int c = pix[i * step];
                int a = nearest(cen, c) * 4;
                acc[a] += Color.red(c);
                acc[a + 1] += Color.green(c);
                acc[a + 2] += Color.blue(c);
                acc[a + 3]++;
            }
            for (int j = 0; j < nc * 3; j++) {
                long cnt = acc[j / 3 * 4 + 3];
                if (cnt > 0) {
                    cen[j] = (int) ((acc[j / 3 * 4 + j % 3] + cnt / 2) / cnt);
                }
            }
        }
        return cen;
    }

    private static int dist(int c, int[] pal, int i) {
        int dr = Color.red(c) - pal[i * 3];
        int dg = Color.green(c) - pal[i * 3 + 1];
        int db = Color.blue(c) - pal[i * 3 + 2];
        return dr * dr + dg * dg + db * db;
    }

    /** The palette index nearest to c by squared RGB distance. */
    private static int nearest(int[] pal, int c) {
        int best = 0;
        int bestD = Integer.MAX_VALUE;
        for (int i = 0; i < pal.length / 3; i++) {
            int d = dist(c, pal, i);
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    /** The 4-neighbour of pixel p in direction d (left, right, up, down), or -1 off the picture. */
    private static int nb(int p, int d, int w, int n) {
        int x = p % w;
        int q = d == 0 ? (x > 0 ? p - 1 : -1) : d == 1 ? (x < w - 1 ? p + 1 : -1) : d == 2 ? p - w : p + w;
        return q < n ? q : -1;
    }

    /** Gives each 4-connected area of equal idx a label 0..count-1; returns the count. */
    private static int label(int[] idx, int w, int[] lab, int[] stack) {
        int n = idx.length;
        Arrays.fill(lab, -1);
        int count = 0;
        for (int s = 0; s < n; s++) {
            if (lab[s] >= 0) {
                continue;
            }
            int top = 0;
            stack[top++] = s;
            lab[s] = count;
            while (top > 0) {
                int p = stack[--top];
                for (int d = 0; d < 4; d++) {
                    int q = nb(p, d, w, n);
                    if (q >= 0 && lab[q] < 0 && idx[q] == idx[s]) {
                        lab[q] = count;
                        stack[top++] = q;
                    }
                }
            }
            count++;
        }
        return count;
    }

    private static int find(int[] parent, int r) {
        while (parent[r] != r) {
            parent[r] = parent[parent[r]];
            r = parent[r];
        }
        return r;
    }

    /**
     * Regions under minArea, smallest first, join the neighbour region they share most edges with;
     * idx then takes each joined region's colour.
     */
    private static void merge(int[] idx, int w, int minArea) {
        int n = idx.length;
        int[] lab = new int[n];
        int[] list = new int[n];
        int m = label(idx, w, lab, list);
        int[] area = new int[m];
        int[] start = new int[m + 1];
        int[] parent = new int[m];
        int[] votes = new int[m];
        int[] seen = new int[m];
        for (int p = 0; p < n; p++) {
            area[lab[p]]++;
        }
        // Pixels sorted by label: region r owns list[start[r]] .. list[start[r + 1] - 1].
        long[] order = new long[m];
        int ns = 0;
        for (int r = 0; r < m; r++) {
            start[r + 1] = start[r] + area[r];
            parent[r] = r;
            if (area[r] < minArea) {
                order[ns++] = ((long) area[r] << 32) | r;
            }
        }
        int[] fill = Arrays.copyOf(start, m);
        for (int p = 0; p < n; p++) {
            list[fill[lab[p]]++] = p;
        }
        Arrays.sort(order, 0, ns);
        for (int o = 0; o < ns; o++) {
            int r = (int) order[o];
            if (area[r] >= minArea) {
                continue;
            }
            int best = -1;
            int nt = 0;
            for (int i = start[r]; i < start[r + 1]; i++) {
                for (int d = 0; d < 4; d++) {
                    int q = nb(list[i], d, w, n);
                    int t = q < 0 ? r : find(parent, lab[q]);
                    if (t != r) {
                        if (votes[t]++ == 0) {
                            seen[nt++] = t;
                        }
                        if (best < 0 || votes[t] > votes[best]) {
                            best = t;
                        }
                    }
                }
            }
            for (int i = 0; i < nt; i++) {
                votes[seen[i]] = 0;
            }
            if (best >= 0) {
                parent[r] = best;
                area[best] += area[r];
            }
        }
        // Each pixel takes the colour of its region's root, read before any pixel changes.
        int[] col = new int[m];
        for (int p = 0; p < n; p++) {
            col[lab[p]] = idx[p];
        }
        for (int p = 0; p < n; p++) {
            idx[p] = col[find(parent, lab[p])];
        }
    }

    /**
     * One fragment per region at its pixel farthest from any region or picture edge, by a
     * two-pass 3-4 chamfer distance; size is that distance in pixels.
     */
    private static Fragments place(int[] idx, int w) {
        int n = idx.length;
        int[] lab = new int[n];
        int[] d = new int[n];
        int m = label(idx, w, lab, d);
        for (int p = 0; p < n; p++) {
            d[p] = Integer.MAX_VALUE / 2;
            for (int k = 0; k < 4; k++) {
                int q = nb(p, k, w, n);
                if (q < 0 || lab[q] != lab[p]) {
                    d[p] = 3;
                }
            }
        }
        // Forward pass looks left and up, backward pass right and down.
        int h = n / w;
        for (int p = 0; p < 2 * n; p++) {
            int q = p < n ? p : 2 * n - 1 - p;
            int sg = p < n ? -1 : 1;
            for (int[] o : CHAMFER) {
                int x = q % w + sg * o[0];
                int y = q / w + sg * o[1];
                if (x >= 0 && x < w && y >= 0 && y < h) {
                    d[q] = Math.min(d[q], d[y * w + x] + o[2]);
                }
            }
        }
        int[] best = new int[m];
        Arrays.fill(best, -1);
        for (int p = 0; p < n; p++) {
            if (best[lab[p]] < 0 || d[p] > d[best[lab[p]]]) {
                best[lab[p]] = p;
            }
        }
        Fragments fragments = new Fragments();
        for (int p : best) {
            fragments.addFragment(p % w, p / w, d[p] / 3, idx[p]);
        }
        return fragments;
    }
}
