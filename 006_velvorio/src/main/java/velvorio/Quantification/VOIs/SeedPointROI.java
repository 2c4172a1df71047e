package velvorio.Quantification.VOIs;

import Dicom.DicomSeries;

import velvorio.Quantification.TissueClassification.TissueClassFamily;

import brivaNex.geom.coords3D;

import javafx.geometry.Point3D;

/**
 * ROI grown from a seed voxel: it keeps the voxels connected to the seed, at or
 * above a fraction (threshold) of the seed's value, within radius of the seed.
 */
public class SeedPointROI extends threshSphereROI {

    public SeedPointROI(DicomSeries _primary, DicomSeries _secondary, TissueClassFamily _tcf,
            Point3D _seed, int roi_number, double _radius, double _threshold) {
        super(_primary, _secondary, _tcf, _seed, roi_number, _radius, _threshold);
    }

    /**
     * The seed is the voxel at the center.
     */
    @Override
    protected coords3D getSeedVoxel(float[][][] src) {
        coords3D grid = getGridOrigin();
        return new coords3D((int) center.getX() - grid.getX(),
                (int) center.getY() - grid.getY(),
                (int) center.getZ() - grid.getZ());
    }

    @Override
    protected String getTypeName() {
        return "SeedPointROI";
    }
}
