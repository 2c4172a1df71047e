/*
 * Command-line entry point that reads one NIfTI-1 file named by an /IN:path argument, prints its
 * header facts, scans the voxel volume and writes it back out. main hands the arguments to
 * parseArgs, which stores the path in the shared static inFile, and then passes that file to
 * readFile. readFile builds a Nifti1File, checks its Nifti1Hdr and, for files without extensions
 * and of a handled data type, loads the voxels as a typed 3D array, reports their range and a MASK
 * or IMAGE verdict, and exports a new Nifti1File to testout.nii.gz. showUsage ends the process, so
 * every error path in argument handling stops the run there.
 */
package Lantedex;

import java.io.File;
import java.nio.ByteBuffer;

public class NewMain {
    /**
     * Path from the last /IN argument, since each later one overwrites it; stays null when none
     * was given.
     */
    private static File inFile = null;
    private static ByteBuffer imgBuffer = null;

    /**
     * showUsage exits the JVM, so readFile is reached only with a non-null inFile whose existence
     * parseArgs has already checked.
     */
    public static void main(String[] args) {
        if (args.length < 1)
            showUsage();
        else
            parseArgs(args);
        // inFile is set only by an /IN argument; without one only the usage text is printed.
        if (inFile == null)
            showUsage();
        readFile(inFile);
    }

    /**
     * This method parses the available program arguments
     * @param args
     *          Program arguments
     */
    private static void parseArgs(String[] args) {

        // Each argument must have the form KEY:VALUE. Only the first colon separates key and
        // value. An argument without a colon goes to showUsage and ends the run.
        for (String arg : args) {
            // The limit of 2 keeps any further colons in the value, so /in:C:\data\a.nii gives key
            // /IN and value C:\data\a.nii.
            String[] paramStr = arg.split(":", 2);
            String key = paramStr[0].toUpperCase();
            // A bare flag such as -h has no colon, so it lands in the else branch and still shows
            // the usage; -h: with an empty value reaches the switch instead.
            if (paramStr.length == 2) {
                // only the key is case-insensitive; the file path keeps its case
                String value = paramStr[1];
                // Keys other than /IN, -H and -HELP that do contain a colon match no case and are
                // passed over without a message.
                switch (key) {
                    case "/IN":
                        inFile = new File(value);
                        // A missing file prints the error and exits through showUsage, before any
                        // later arguments are looked at.
                        if (!inFile.exists()) {
                            System.out.println(String.format("Error! Input file [%s] not found. Try again!.\n", value));
                            showUsage();
                        }
                        break;
                    case "-H":  // fall through
                    case "-HELP":
                        showUsage();
                        break;

                }   // end switch
            } else {
                showUsage();
            }   // end if
        }   // end for
    }   // end parseArgs

    /**
     * Method for outputting program usage information
     */
    private static void showUsage() {
        StringBuilder sb = new StringBuilder();

        sb.append("USAGE lantedex /in:<infile>\n" );
        sb.append("   where <input> specified the input NIFTI v1 file to read.\n");
        sb.append("         -H, -HELP shows this screen.\n");

        System.out.println(sb.toString());
        // Exit status 0 is used for help requests and for argument errors alike, and no code after
        // a showUsage call runs.
        System.exit(0);
    }   // end showUsage

    /**
     * Nifti1File reads the file and everything below queries its header; a file with extensions
     * only gets a one-line note, while the voxel scan and the export happen only for files without
     * them.
     */
    private static void readFile(File in) {
        // first create NITFI1 file
        Nifti1File nf = new Nifti1File(in);
        Nifti1Hdr hdr = nf.getHeader();
        // Is it a valid file?
        if (hdr.isValid()) {
            // Does file have extension?
            System.out.println("Valid File!");
            if (hdr.hasExtensions()) {
                System.out.println("File contains extensions!");
            } else {
                System.out.println("File does not contain extensions.");
                // The voxel offset is a float in the header and is cast to int to fit the %d
                // format.
                System.out.println(String.format("Size of Header: %d, Voxel offset: %d", hdr.getSizeOf_Hdr(), (int) hdr.getVox_Offset()));
                System.out.println(String.format("Image Data size [X=%d, Y=%d, Z=%d]", hdr.getDimX(), hdr.getDimY(), hdr.getDimZ()));
                System.out.println(String.format("DATA TYPE: %s, Supported: %b", hdr.getDATA_TYPE().name(), hdr.isDataTypeValid()));
                // Bytes per voxel come from bitpix divided by 8, so 16 bits give 2.
                System.out.println(String.format("   Data Type Code: %d, Data Type Size: %d (bytes)", hdr.getDataType(), hdr.getBitPix() / 8));
                System.out.println(String.format("Voxel Scalars: Slope = %f, Intercept = %f", hdr.getScl_Slope(), hdr.getScl_Inter()));
                // Maps the header's units byte to a DATA_UNITS constant for the exported file; a
                // byte that matches none of the listed codes becomes NU_UNKNOWN.
                Nifti1DataTypes.DATA_UNITS units = Nifti1DataTypes.DATA_UNITS.setValue(hdr.getXYZT_Units());

                // Stays null unless one of the five handled data types is loaded, and a null value
                // skips the export below.
                Nifti1File outNII = null;
                // From here we need to get the data and process according to its type
                if (hdr.isValid() && hdr.isDataTypeValid())
                {
                    int dimX = hdr.getDimX();
                    int dimY = hdr.getDimY();
                    int dimZ = hdr.getDimZ();
                    float rSlope = hdr.getScl_Slope();
                    float rInter = hdr.getScl_Inter();
                    double voxelD;
                    // Becomes true as soon as scaling changes any voxel: with slope 1 and
                    // intercept 0 every value is unchanged and the volume is called MASK, while
                    // slope 2 turns 3 into 6 and makes it IMAGE. A voxel of 0 with intercept 0
                    // never changes under a finite slope, so an all-zero volume stays MASK.
                    boolean isImage = false;
                    short voxelS;
                    int voxelB;
                    int voxelI;
                    float voxelF;
                    double voxel;
                    String imgType;
                    // now parse the data
                    switch (hdr.getDATA_TYPE()) {
                        // Voxels are held in signed Java bytes and read back unsigned (0..255)
                        // for the min and max below.
                        case DT_UINT8:
                            // Arrays are indexed [z][y][x], matching the nesting of the loops
                            // below.
                            byte[][][] img = nf.getDataAsByte();
                            int minVoxel, maxVoxel;
                            // Starting at the ends of the unsigned range lets the first voxel
                            // replace both; if any dimension is 0 the loops never run and 255 and
                            // 0 are printed as min and max.
                            minVoxel = 255;
                            maxVoxel = 0;

                            for (int z=0; z<dimZ; z++) {
                                for (int y=0; y<dimY; y++) {
                                    for (int x=0; x < dimX; x++) {
                                        // Masking with 0xFF turns a stored byte of -1 into 255.
                                        voxelB = img[z][y][x] & 0xFF;
                                        voxelD = voxelB * rSlope + rInter;
                                        isImage = isImage || (voxelD != voxelB);
                                        minVoxel = Math.min(voxelB, minVoxel);
                                        maxVoxel = Math.max(voxelB, maxVoxel);
                                    }   // end 'for' x
                                }   // end 'for' y
                            }   // end 'for' z
                            imgType = isImage ? "IMAGE" : "MASK";
                            System.out.println(String.format("Image Volume Loaded! Data is of type: %s", imgType));
                            System.out.println(String.format("Image min = %d, max = %d", minVoxel, maxVoxel));
                            // Pixdim elements 1 to 3 are printed as the x, y and z spacing and are
                            // passed again to the output file.
                            System.out.println(String.format("Voxel Dimensions: [x=%f, y=%f, z=%f]", hdr.getPixDim()[1], hdr.getPixDim()[2], hdr.getPixDim()[3]));
                            System.out.println(String.format("Image units: %s (code: %d)", hdr.getXYZT_Units(hdr.getXYZT_Units()), hdr.getXYZT_Units()));
                            // The output keeps the source byte order; slope and intercept are not
                            // among the arguments.
                            outNII = new Nifti1File(img, hdr.getPixDim()[1], hdr.getPixDim()[2], hdr.getPixDim()[3], units, hdr.getByteOrder());
                            break;
                        case DT_INT16:
                            short[][][] img_s = nf.getDataAsShort();
                            short minVoxel_s, maxVoxel_s;
                            minVoxel_s = Short.MAX_VALUE;
                            maxVoxel_s = Short.MIN_VALUE;

                            for (int z=0; z<dimZ; z++) {
                                for (int y=0; y<dimY; y++) {
                                    for (int x=0; x<dimX; x++) {
                                        voxelS = img_s[z][y][x];
                                        // Every short fits a float exactly, so with slope 1 and
                                        // intercept 0 each voxelD equals voxelS and the volume
                                        // stays MASK.
                                        voxelD = voxelS * rSlope + rInter;
                                        isImage = isImage || (voxelD != voxelS);
                                        // The casts back to short lose nothing, because the min or
                                        // max of two shorts is itself a short value.
                                        minVoxel_s = (short) Math.min(voxelS, minVoxel_s);
                                        maxVoxel_s = (short) Math.max(voxelS, maxVoxel_s);
                                    }   // end 'for' x
                                }   // end 'for' y
                            }   // end 'for' z
                            imgType = isImage ? "IMAGE" : "MASK";
                            System.out.println(String.format("Image Volume Loaded! Data is of type: %s", imgType));
                            System.out.println(String.format("Image min = %d, max = %d", minVoxel_s, maxVoxel_s));
                            System.out.println(String.format("Voxel Dimensions: [x=%f, y=%f, z=%f]", hdr.getPixDim()[1], hdr.getPixDim()[2], hdr.getPixDim()[3]));
                            System.out.println(String.format("Image units: %s (code: %d)", hdr.getXYZT_Units(hdr.getXYZT_Units()), hdr.getXYZT_Units()));
                            outNII = new Nifti1File(img_s, hdr.getPixDim()[1], hdr.getPixDim()[2], hdr.getPixDim()[3], units, hdr.getByteOrder());
                            break;
                        case DT_INT32:
                            int[][][] img_i = nf.getDataAsInt();
                            int minVoxel_i, maxVoxel_i;
                            // Starting at the int extremes lets any stored value replace them on
                            // the first voxel.
                            minVoxel_i = Integer.MAX_VALUE;
                            maxVoxel_i = Integer.MIN_VALUE;
                            for (int z = 0; z < dimZ; z++) {
                                for (int y = 0; y < dimY; y++) {
                                    for (int x = 0; x < dimX; x++) {
                                        voxelI = img_i[z][y][x];
                                        voxelD = voxelI * rSlope + rInter;
                                        isImage = isImage || (voxelD != voxelI);
                                        minVoxel_i = Math.min(voxelI, minVoxel_i);
                                        maxVoxel_i = Math.max(voxelI, maxVoxel_i);
                                    }   // end 'for' x
                                }   // end 'for' y
                            }   // end 'for' z
                            imgType = isImage ? "IMAGE" : "MASK";
                            System.out.println(String.format("Image Volume Loaded! Data is of type: %s", imgType));
                            System.out.println(String.format("Image min = %d, max = %d", minVoxel_i, maxVoxel_i));
                            System.out.println(String.format("Voxel Dimensions: [x=%f, y=%f, z=%f]", hdr.getPixDim()[1], hdr.getPixDim()[2], hdr.getPixDim()[3]));
                            System.out.println(String.format("Image units: %s (code: %d)", hdr.getXYZT_Units(hdr.getXYZT_Units()), hdr.getXYZT_Units()));
                            outNII = new Nifti1File(img_i, hdr.getPixDim()[1], hdr.getPixDim()[2], hdr.getPixDim()[3], units, hdr.getByteOrder());
                            break;
                        case DT_FLOAT32:
                            float[][][] img_f = nf.getDataAsFloat();
                            float minVoxel_f, maxVoxel_f;
                            minVoxel_f = Float.MAX_VALUE;
                            // Float.MIN_VALUE is the smallest positive float, so the max starts at
                            // -Float.MAX_VALUE to accept negative voxels.
                            maxVoxel_f = -Float.MAX_VALUE;
                            // This case nests x outermost, unlike the integer cases, but still
                            // indexes [z][y][x] and so visits each voxel once.
                            for (int x = 0; x < dimX; x++) {
                                for (int y = 0; y < dimY; y++) {
                                    for (int z = 0; z < dimZ; z++) {
                                        voxelF = img_f[z][y][x];
                                        voxelD = voxelF * rSlope + rInter;
                                        isImage = isImage || (voxelD != voxelF);
                                        // Math.min and Math.max return NaN once any voxel is NaN,
                                        // and a NaN voxel also marks the volume IMAGE because NaN
                                        // never equals itself.
                                        minVoxel_f = Math.min(voxelF, minVoxel_f);
                                        maxVoxel_f = Math.max(voxelF, maxVoxel_f);
                                    }   // end 'for' z
                                }   // end 'for' y
                            }   // end 'for' x
                            imgType = isImage ? "IMAGE" : "MASK";
                            System.out.println(String.format("Image Volume Loaded! Data is of type: %s", imgType));
                            System.out.println(String.format("Image min = %f, max = %f", minVoxel_f, maxVoxel_f));
                            System.out.println(String.format("Voxel Dimensions: [x=%f, y=%f, z=%f]", hdr.getPixDim()[1], hdr.getPixDim()[2], hdr.getPixDim()[3]));
                            System.out.println(String.format("Image units: %s (code: %d)", hdr.getXYZT_Units(hdr.getXYZT_Units()), hdr.getXYZT_Units()));
                            outNII = new Nifti1File(img_f, hdr.getPixDim()[1], hdr.getPixDim()[2], hdr.getPixDim()[3], units, hdr.getByteOrder());
                            break;
                        case DT_FLOAT64:
                            double[][][] imd = nf.getDataAsDouble();
                            // The double range is tracked in double variables.
                            double min, max;
                            min = Double.MAX_VALUE;
                            max = -Double.MAX_VALUE;
                            for (int x = 0; x < dimX; x++) {
                                for (int y = 0; y < dimY; y++) {
                                    for (int z = 0; z < dimZ; z++) {
                                        voxel = imd[z][y][x];
                                        // Slope and intercept are widened to double first, so the
                                        // whole scaling is computed in double precision.
                                        voxelD = voxel * (double) rSlope + (double) rInter;
                                        isImage = isImage || (voxelD != voxel);
                                        min = Math.min(voxel, min);
                                        max = Math.max(voxel, max);
                                    }   // end 'for' z
                                }   // end 'for' y
                            }   // end 'for' x
                            imgType = isImage ? "IMAGE" : "MASK";
                            System.out.println(String.format("Image Volume Loaded! Data is of type: %s", imgType));
                            System.out.println(String.format("Image min = %f, max = %f", min, max));
                            System.out.println(String.format("Voxel Dimensions: [x=%f, y=%f, z=%f]", hdr.getPixDim()[1], hdr.getPixDim()[2], hdr.getPixDim()[3]));
                            System.out.println(String.format("Image units: %s (code: %d)", hdr.getXYZT_Units(hdr.getXYZT_Units()), hdr.getXYZT_Units()));
                            outNII = new Nifti1File(imd, hdr.getPixDim()[1], hdr.getPixDim()[2], hdr.getPixDim()[3], units, hdr.getByteOrder());
                            break;
                        default:
                            outNII = null;
                            break;
                    }   // end 'switch'
                }   // end if
                if (outNII != null) {
                    // The name is fixed and relative, so the file goes to the current working
                    // directory.
                    String outFilename = "testout.nii.gz";
                    // exportNifti1File reports success as a boolean; a false result is only
                    // printed and the run still ends normally.
                    if (outNII.exportNifti1File(new File(outFilename))) {
                        System.out.println(String.format("File: %s written!", outFilename));
                    } else {
                        System.out.println(String.format("File: %s NOT written!", outFilename));
                    }
                }
            }
        } else {    // invalid file
            System.out.println("Invalid file!");
            // The magic bytes are printed as signed decimal values separated by spaces, the same
            // form as the MAGIC_ constants in Nifti1DataTypes.
            byte[] _magic = hdr.getMagic();
            System.out.print("Magic sequence: ");
            for (int i = 0; i < _magic.length; i++) {
                System.out.print(String.format("%d ", _magic[i]));
            }
            System.out.println(" found.\n");
        }

    }   // end readFile
}
