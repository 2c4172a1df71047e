package brivaNex;

import brivaNex.geom.coords3D;

import javafx.geometry.Point3D;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * One detected object (lesion): its values cropped to its extents, where it
 * lies in the full volume, and the statistics, texture and detector values
 * that analyze() computes from them. Voxels of the cropped volume that are 0
 * lie outside the object.
 *
 * @see VOIObjVector
 */
public class VOIObject {

    private final double[][][] voi;
    private final coords3D origin;
    private final Point3D vDims;
    private final double[][][] source;
    private short[][][] glcm;
    private TextureSettings textureSettings;

    private boolean useInAssembly = true;
    private String voiClass = "Unclassified";

    private int count = 0;
    private double max = 0d, mean = 0d, meanSD = 0d, skew = 0d, kurtosis = 0d, cv = 0d, tlg = 0d;
    private double asm = Double.NaN, idm = Double.NaN, energy = Double.NaN, entropy = Double.NaN;
    private int clusters = 1;

    /**
     * Until setDetectorParams is called, analyze() takes the detector value from the object
     * voxel at the detector coordinate (the seed it was grown from).
     */
    private boolean detectorSet = false;
    private double detectorValue = Double.NaN;
    private double detectorSD = 0d;
    private int detectorCount = 0;
    private coords3D detectorCoord = new coords3D();

    /**
     * @param voi object values cropped to the object's extents
     * @param origin upper-left corner of the extents in the full volume
     * @param vDims voxel size in mm
     * @param source full-size source volume
     * @param glcm full-size quantised grey-level volume used for texture, or null
     * @param ts texture settings
     */
    public VOIObject(double[][][] voi, coords3D origin, Point3D vDims, double[][][] source,
            short[][][] glcm, TextureSettings ts) {
        this.voi = voi;
        this.origin = origin;
        this.vDims = vDims;
        this.source = source;
        this.glcm = glcm;
        this.textureSettings = ts;
    }

    public boolean getUseInAssembly() {
        return useInAssembly;
    }

    public void setUseInAssembly(boolean use) {
        useInAssembly = use;
    }

    public String getVOIClass() {
        return voiClass;
    }

    public void setVOIClass(String _voiClass) {
        voiClass = _voiClass;
    }

    /**
     * Writes the object values into a full-size volume at the object's position.
     */
    public double[][][] insertVOI(double[][][] target) {
        for (int z = 0; z < voi.length; z++) {
            for (int y = 0; y < voi[0].length; y++) {
                for (int x = 0; x < voi[0][0].length; x++) {
                    if (voi[z][y][x] != 0d) {
                        target[z + origin.getZ()][y + origin.getY()][x + origin.getX()] = voi[z][y][x];
                    }
                }
            }
        }
        return target;
    }

    /**
     * Marks the object voxels in a full-size mask.
     */
    public boolean[][][] insertMask(boolean[][][] target) {
        for (int z = 0; z < voi.length; z++) {
            for (int y = 0; y < voi[0].length; y++) {
                for (int x = 0; x < voi[0][0].length; x++) {
                    if (voi[z][y][x] != 0d) {
                        target[z + origin.getZ()][y + origin.getY()][x + origin.getX()] = true;
                    }
                }
            }
        }
        return target;
    }

    /**
     * Marks the in-plane contour of the object in a full-size mask. MatrixOps.contour pads y and
     * x by one voxel, so its cell [z][y][x] lies at [z][y-1][x-1] of the object.
     */
    public boolean[][][] insertContour(boolean[][][] target) {
        boolean[][][] contours = MatrixOps.contour(MatrixOps.mask(voi));
        for (int z = 0; z < contours.length; z++) {
            for (int y = 0; y < contours[0].length; y++) {
                for (int x = 0; x < contours[0][0].length; x++) {
                    int tz = z + origin.getZ(), ty = y - 1 + origin.getY(), tx = x - 1 + origin.getX();
                    if (contours[z][y][x] && ty >= 0 && tx >= 0
                            && ty < target[0].length && tx < target[0][0].length) {
                        target[tz][ty][tx] = true;
                    }
                }
            }
        }
        return target;
    }

    public DefaultMutableTreeNode getAsTreeNode(int idx) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(String.format("#%04d", idx));
        node.add(new DefaultMutableTreeNode("Class: " + voiClass));
        node.add(new DefaultMutableTreeNode(String.format("Detector: %.3f", detectorValue)));
        node.add(new DefaultMutableTreeNode(String.format("Max: %.3f", max)));
        node.add(new DefaultMutableTreeNode(String.format("Mean: %.3f", mean)));
        node.add(new DefaultMutableTreeNode(String.format("SD: %.3f", meanSD)));
        node.add(new DefaultMutableTreeNode(String.format("Count: %d", count)));
        node.add(new DefaultMutableTreeNode(String.format("TLG: %.3f", tlg)));
        return node;
    }

    /**
     * Computes the statistics, detector values, texture values and sub-cluster count. Each
     * object only writes its own fields, so objects may be analysed on separate threads.
     */
    public synchronized void analyze() {
        double sum = 0d, maxValue = -Double.MAX_VALUE;
        coords3D maxCoord = new coords3D();
        int n = 0;
        for (int z = 0; z < voi.length; z++) {
            for (int y = 0; y < voi[0].length; y++) {
                for (int x = 0; x < voi[0][0].length; x++) {
                    double v = voi[z][y][x];
                    if (v != 0d) {
                        n++;
                        sum += v;
                        if (v > maxValue) {
                            maxValue = v;
                            maxCoord = new coords3D(x + origin.getX(), y + origin.getY(), z + origin.getZ());
                        }
                    }
                }
            }
        }
        count = n;
        if (n == 0) {
            return;
        }
        max = maxValue;
        mean = sum / n;
        // Population central moments for SD, skew and (excess) kurtosis.
        double m2 = 0d, m3 = 0d, m4 = 0d;
        for (double[][] plane : voi) {
            for (double[] row : plane) {
                for (double v : row) {
                    if (v != 0d) {
                        double d = v - mean;
                        m2 += d * d;
                        m3 += d * d * d;
                        m4 += d * d * d * d;
                    }
                }
            }
        }
        m2 /= n;
        m3 /= n;
        m4 /= n;
        meanSD = Math.sqrt(m2);
        skew = m2 > 0d ? m3 / Math.pow(m2, 1.5) : 0d;
        kurtosis = m2 > 0d ? m4 / (m2 * m2) - 3d : 0d;
        cv = meanSD / mean;
        // Voxel size in mm³ over 1000 gives cc.
        double ccPerVoxel = vDims.getX() * vDims.getY() * vDims.getZ() / 1000d;
        tlg = mean * n * ccPerVoxel;

        if (!detectorSet) {
            if (!contains(detectorCoord)) {
                detectorCoord = maxCoord;
            }
            detectorValue = voi[detectorCoord.getZ() - origin.getZ()][detectorCoord.getY() - origin.getY()][detectorCoord.getX() - origin.getX()];
            detectorSD = 0d;
            detectorCount = 1;
        }

        if (glcm != null) {
            analyzeTexture();
        }
        clusters = countClusters();
    }

    /**
     * True when the full-volume coordinate lies on an object voxel.
     */
    private boolean contains(coords3D c) {
        if (c == null || !c.areValid()) {
            return false;
        }
        int z = c.getZ() - origin.getZ(), y = c.getY() - origin.getY(), x = c.getX() - origin.getX();
        return z >= 0 && y >= 0 && x >= 0 && z < voi.length && y < voi[0].length && x < voi[0][0].length
                && voi[z][y][x] != 0d;
    }

    /**
     * Grey-level co-occurrence of the object voxels with their neighbours in all 26 directions at
     * distance theta (1..theta when theta is inclusive), read from the quantised volume. With
     * limitCOtoVOI only neighbours inside the object count; with forced symmetry every pair is
     * also counted in reverse.
     */
    private void analyzeTexture() {
        TextureSettings ts = textureSettings != null ? textureSettings : new TextureSettings();
        int theta = Math.max(1, ts.getTheta());
        int dMin = ts.isThetaInclusive() ? 1 : theta;
        // The matrix needs as many levels as the highest grey level around the object.
        int levels = 0;
        for (int z = Math.max(0, origin.getZ() - theta); z < Math.min(glcm.length, origin.getZ() + voi.length + theta); z++) {
            for (int y = Math.max(0, origin.getY() - theta); y < Math.min(glcm[0].length, origin.getY() + voi[0].length + theta); y++) {
                for (int x = Math.max(0, origin.getX() - theta); x < Math.min(glcm[0][0].length, origin.getX() + voi[0][0].length + theta); x++) {
                    levels = Math.max(levels, glcm[z][y][x] + 1);
                }
            }
        }
        double[][] co = new double[levels][levels];
        double total = 0d;
        for (int z = 0; z < voi.length; z++) {
            for (int y = 0; y < voi[0].length; y++) {
                for (int x = 0; x < voi[0][0].length; x++) {
                    if (voi[z][y][x] == 0d) {
                        continue;
                    }
                    int gz = z + origin.getZ(), gy = y + origin.getY(), gx = x + origin.getX();
                    for (int d = dMin; d <= theta; d++) {
                        for (int dz = -d; dz <= d; dz += d) {
                            for (int dy = -d; dy <= d; dy += d) {
                                for (int dx = -d; dx <= d; dx += d) {
                                    int nz = gz + dz, ny = gy + dy, nx = gx + dx;
                                    if ((dz == 0 && dy == 0 && dx == 0)
                                            || nz < 0 || ny < 0 || nx < 0 || nz >= glcm.length
                                            || ny >= glcm[0].length || nx >= glcm[0][0].length
                                            || (ts.isCOlimitedToVOI() && !contains(new coords3D(nx, ny, nz)))) {
                                        continue;
                                    }
                                    int i = glcm[gz][gy][gx], j = glcm[nz][ny][nx];
                                    co[i][j]++;
                                    total++;
                                    if (ts.isSymmetryForced()) {
                                        co[j][i]++;
                                        total++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        double _asm = 0d, _idm = 0d, _entropy = 0d;
        if (total > 0d) {
            for (int i = 0; i < levels; i++) {
                for (int j = 0; j < levels; j++) {
                    double p = co[i][j] / total;
                    if (p > 0d) {
                        _asm += p * p;
                        _idm += p / (1d + (i - j) * (i - j));
                        _entropy -= p * Math.log(p) / Math.log(2d);
                    }
                }
            }
        }
        asm = _asm;
        energy = Math.sqrt(_asm);
        idm = _idm;
        entropy = _entropy;
    }

    /**
     * Number of 26-connected parts left after eroding the object by its face-connected edge; an
     * object that erodes away entirely counts as one cluster.
     */
    private int countClusters() {
        boolean[][][] rest = MatrixOps.mask(MatrixOps.erode(voi, 0d, 1));
        boolean[][][] part = new boolean[rest.length][rest[0].length][rest[0][0].length];
        int parts = 0;
        for (int z = 0; z < rest.length; z++) {
            for (int y = 0; y < rest[0].length; y++) {
                for (int x = 0; x < rest[0][0].length; x++) {
                    if (rest[z][y][x]) {
                        MatrixOps.growFromPoint(rest, part, z, y, x, 3);
                        for (int pz = 0; pz < rest.length; pz++) {
                            for (int py = 0; py < rest[0].length; py++) {
                                for (int px = 0; px < rest[0][0].length; px++) {
                                    rest[pz][py][px] &= !part[pz][py][px];
                                }
                            }
                        }
                        parts++;
                    }
                }
            }
        }
        return Math.max(1, parts);
    }

    public void setTextureSettings(short[][][] _glcm, TextureSettings ts) {
        glcm = _glcm;
        textureSettings = ts;
    }

    public double getMax() {
        return max;
    }

    public double getMean() {
        return mean;
    }

    public double getMeanSD() {
        return meanSD;
    }

    public double getSkew() {
        return skew;
    }

    public double getKurtosis() {
        return kurtosis;
    }

    public double getCV() {
        return cv;
    }

    /**
     * Total lesion glycolysis: mean times volume in cc.
     */
    public double getTLG() {
        return tlg;
    }

    public int getCount() {
        return count;
    }

    public double getASM() {
        return asm;
    }

    public double getIDM() {
        return idm;
    }

    public double getEnergy() {
        return energy;
    }

    public double getEntropy() {
        return entropy;
    }

    public double getDetectorValue() {
        return detectorValue;
    }

    public double getDetectorSD() {
        return detectorSD;
    }

    public int getDetectorCount() {
        return detectorCount;
    }

    public coords3D getDetectorCoord() {
        return detectorCoord;
    }

    public void setDetectorParams(double value, double sd, int _count, coords3D coord) {
        detectorValue = value;
        detectorSD = sd;
        detectorCount = _count;
        detectorCoord = coord;
        detectorSet = true;
    }

    public void setDetectorCoord(coords3D coord) {
        detectorCoord = coord;
    }

    public Point3D getVDimensions() {
        return vDims;
    }

    public double[][][] getSource() {
        return source;
    }

    public short[][][] getGLCM() {
        return glcm;
    }

    public TextureSettings getTextureSettings() {
        return textureSettings;
    }

    public int getClusters() {
        return clusters;
    }
}
