-- Tables of the DICOM database that File > Load and Load Anatomy browse (velvorio.Dialogs.SQLDBbuilder).
-- Columns follow SQLDBbuilder's tblDef* arrays. Links: DICOMPatients.PatientID -> DICOMStudies.PatientID,
-- DICOMStudies.StudyInsta -> DICOMSeries.StudyInsta, DICOMSeries.SeriesInst -> DICOMImages.SeriesInst.
-- DICOMImages.ObjectFile is a file name relative to the image folder chosen in the dialog.
-- Load into a database (catalog) of your choice, e.g.:  mysql -u USER -p CATALOG < schema.sql

CREATE TABLE IF NOT EXISTS DICOMPatients (
    PatientID  VARCHAR(64),
    PatientNam VARCHAR(64) NOT NULL,
    PatientSex VARCHAR(16)
);

CREATE TABLE IF NOT EXISTS DICOMStudies (
    StudyInsta VARCHAR(64),
    StudyDate  CHAR(8),
    StudyTime  VARCHAR(16),
    StudyDescr VARCHAR(64),
    PatientID  VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS DICOMSeries (
    SeriesInst VARCHAR(64),
    SeriesDate CHAR(8),
    SeriesTime VARCHAR(16),
    Modality   VARCHAR(16),
    SeriesDesc VARCHAR(64),
    StudyInsta VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS DICOMImages (
    SeriesInst VARCHAR(64),
    ObjectFile VARCHAR(254)
);
