/*
 * Stand-in for the template making and matching inside the native 4F engine library
 * libffid_dynamic (cannot be had), used by FourFEngine. A template is "4FT1" followed, for each
 * captured print, by its print code (FourFUIInterface.printToCapture) and a GRID x GRID grid of
 * mean luminance over the full frame the camera sent. Two templates are compared print by print
 * by the correlation of their grids.
 */
package com.drateria.sdk.stubs.fourf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class FourFTemplates {

    static final int GRID = 16;
    private static final int PRINT = 1 + GRID * GRID;
    private static final byte[] MAGIC = {'4', 'F', 'T', '1'};
    /** Least score at which bioMatch authorizes. */
    static final float THRESHOLD = 0.9f;

    private FourFTemplates() {
    }

    /**
     * The luminance grid of a picture (JPEG or PNG bytes), or null when the bytes are no picture
     * of at least GRID x GRID pixels.
     */
    static byte[] grid(byte[] picture) {
        BufferedImage image;
        try {
            image = picture == null ? null : ImageIO.read(new ByteArrayInputStream(picture));
        } catch (IOException e) {
            return null;
        }
        if (image == null || image.getWidth() < GRID || image.getHeight() < GRID) {
            return null;
        }
        int w = image.getWidth(), h = image.getHeight();
        // at most about 256 x 256 samples, however large the frame
        int step = Math.max(1, Math.min(w, h) / 256);
        long[] sum = new long[GRID * GRID];
        int[] count = new int[GRID * GRID];
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                int rgb = image.getRGB(x, y);
                int cell = (y * GRID / h) * GRID + x * GRID / w;
                sum[cell] += (299 * ((rgb >> 16) & 255) + 587 * ((rgb >> 8) & 255) + 114 * (rgb & 255)) / 1000;
                count[cell]++;
            }
        }
        byte[] grid = new byte[GRID * GRID];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = (byte) (sum[i] / count[i]);
        }
        return grid;
    }

    /** A template of the given prints, grids[i] being the grid of prints[i]. */
    static byte[] template(int[] prints, byte[][] grids) {
        byte[] t = Arrays.copyOf(MAGIC, MAGIC.length + prints.length * PRINT);
        for (int i = 0; i < prints.length; i++) {
            t[MAGIC.length + i * PRINT] = (byte) prints[i];
            System.arraycopy(grids[i], 0, t, MAGIC.length + i * PRINT + 1, GRID * GRID);
        }
        return t;
    }

    /** The print codes of a template, or null when the bytes are no template. */
    static int[] prints(byte[] template) {
        if (template == null || template.length <= MAGIC.length
                || (template.length - MAGIC.length) % PRINT != 0
                || !Arrays.equals(Arrays.copyOf(template, MAGIC.length), MAGIC)) {
            return null;
        }
        int[] prints = new int[(template.length - MAGIC.length) / PRINT];
        for (int i = 0; i < prints.length; i++) {
            prints[i] = template[MAGIC.length + i * PRINT];
        }
        return prints;
    }

    /**
     * The mean correlation of the grids of the prints both templates hold (0 when they share
     * none), or -1 when either is no template.
     */
    static float compare(byte[] probe, byte[] gallery) {
        int[] p = prints(probe), g = prints(gallery);
        if (p == null || g == null) {
            return -1;
        }
        float sum = 0;
        int shared = 0;
        for (int i = 0; i < p.length; i++) {
            for (int j = 0; j < g.length; j++) {
                if (p[i] == g[j]) {
                    sum += correlation(probe, MAGIC.length + i * PRINT + 1, gallery, MAGIC.length + j * PRINT + 1);
                    shared++;
                }
            }
        }
        return shared == 0 ? 0 : sum / shared;
    }

    /** The gallery with each print moved a quarter of the way to the probe's same print. */
    static byte[] adapt(byte[] gallery, byte[] probe) {
        int[] p = prints(probe), g = prints(gallery);
        byte[] adapted = gallery.clone();
        for (int i = 0; i < p.length; i++) {
            for (int j = 0; j < g.length; j++) {
                if (p[i] == g[j]) {
                    int from = MAGIC.length + i * PRINT + 1, to = MAGIC.length + j * PRINT + 1;
                    for (int k = 0; k < GRID * GRID; k++) {
                        adapted[to + k] = (byte) ((3 * (gallery[to + k] & 255) + (probe[from + k] & 255) + 2) / 4);
                    }
                }
            }
        }
        return adapted;
    }

    /** Pearson correlation of two grids, clamped to 0..1; flat grids correlate only when equal. */
    private static float correlation(byte[] a, int offA, byte[] b, int offB) {
        int n = GRID * GRID;
        double meanA = 0, meanB = 0;
        for (int k = 0; k < n; k++) {
            meanA += a[offA + k] & 255;
            meanB += b[offB + k] & 255;
        }
        meanA /= n;
        meanB /= n;
        double ab = 0, aa = 0, bb = 0;
        for (int k = 0; k < n; k++) {
            double da = (a[offA + k] & 255) - meanA, db = (b[offB + k] & 255) - meanB;
            ab += da * db;
            aa += da * da;
            bb += db * db;
        }
        if (aa == 0 || bb == 0) {
            return Arrays.equals(Arrays.copyOfRange(a, offA, offA + n), Arrays.copyOfRange(b, offB, offB + n)) ? 1 : 0;
        }
        return (float) Math.max(0, ab / Math.sqrt(aa * bb));
    }
}
