/*
 * Answers DICOM data dictionary queries about a Tag: its description, retired flag, allowed value
 * representations and value multiplicity. A static TreeMap keyed by Tag is filled lazily from a
 * comma-separated resource on the first lookup. Each query goes through GetDDElement, which checks
 * that map first and then falls back to GetSpecialDDElement for tags defined by ranges or
 * repeating groups. When neither source knows a tag, each public query applies its own fallback
 * rules, mostly based on whether the element is 0000 (group length) or the group is odd (private).
 * Every query has a Tag form and a group/element form that builds the Tag and delegates to it.
 */
package Dicom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class to store hard coded Dicom data field information
 */
public final class DataDictionary {
    
    private static final Logger LOGGER = Logger.getLogger(DataDictionary.class.getName());
    /**
     * Null until the first query calls LoadDictionary; after that it holds every entry read from
     * the resource, keyed and ordered by Tag, and it is shared by all the static methods.
     */
    private static TreeMap<Tag,DDElement> mapByTag = null;

    /**
     * Class.getResourceAsStream resolves this path relative to the Dicom package, because it has
     * no leading slash.
     */
    private static final String RESOURCE = "Resources/DICOMDICT.txt";
        
    /**
     * Replaces the map with a fresh one, then reads the resource line by line and turns each
     * non-comment line into one DDElement. The fields, in order, are hex group, hex element,
     * description, retired flag, colon-separated VRs, and a min:max multiplicity. Missing trailing
     * fields keep the defaults set below. A later line with the same Tag overwrites an earlier
     * one, because put replaces the existing value.
     */
    private static void LoadDictionary(){
        mapByTag = new TreeMap<>();
        
        // Load dictionary file
        BufferedReader br = new BufferedReader(new InputStreamReader(DataDictionary.class.getResourceAsStream(RESOURCE)));
        
        // Try-with-resources closes the reader, and with it the resource stream, whether the loop
        // ends normally or through an exception.
        try (br) {
            String buf;
            while ((buf = br.readLine()) != null) {
                // Lines that start with %% are comments and are skipped.
                if(!buf.startsWith("%%")) {
                    String[] tokens = buf.split(",");
                // Create data key
                    Tag aTag = null;
                    if(tokens.length > 1) {
                        // The value is parsed as an int and then narrowed, because
                        // Short.parseShort would reject hex values above 7FFF. For example, FFFE
                        // parses to 65534 and casts to the short -2, which keeps the same 16 bits.
                        int groupInt = Integer.parseInt(tokens[0], 16);
                        short g = (short) groupInt;

                        int elementInt = Integer.parseInt(tokens[1], 16);
                        short e = (short) elementInt;

                        aTag = new Tag(g,e);
                    }

                    // Without a third field, the entry is described as UNDEFINED.
                    String description = "UNDEFINED";
                    if(tokens.length > 2) {
                        description = tokens[2];
                    }
                        
                    boolean retired = false;
                    if(tokens.length > 3) {
                        // Boolean.valueOf gives true only for the text true in any letter case;
                        // any other text, including true with surrounding spaces, gives false.
                        retired = Boolean.valueOf(tokens[3]);
                    }
                    
                    // This stays null when the line has no VR field, and ValidVRs replaces that
                    // null with a single empty string.
                    String[] myVRs = null;
                    if(tokens.length >= 5) {
                        // Allowed VRs are separated by colons, so OB:OW gives two entries, and the
                        // first entry is what DefaultVR returns.
                        myVRs = tokens[4].split(":");
                    }
                    
                    // Without a multiplicity field, an entry takes exactly one value with a step
                    // of one.
                    int aMinSize = 1;
                    int aMaxSize = 1;
                    int aIncSize = 1;
                    if(tokens.length > 5) {
                        String[] size = tokens[5].split(":");
                        aMinSize = Integer.parseInt(size[0]);
                        // A max containing N means unbounded, and any digits before the N become
                        // the step. For 1:2N, min is 1, max is Integer.MAX_VALUE and the step is
                        // 2. For 1:N, the length check fails and the step stays 1.
                        if(size[1].toUpperCase().contains("N")) {
                            aMaxSize = Integer.MAX_VALUE;
                            if(size[1].length() > 1) {
                                aIncSize = Integer.parseInt(size[1].substring(0, size[1].length() - 1));
                            }
                        }
                        else {
                            // A plain number, such as the second 2 in 2:2, gives a fixed upper
                            // bound.
                            aMaxSize = Integer.parseInt(size[1]);
                        }
                    }

                    DDElement dde = new DDElement(aTag,description,retired,myVRs,aMinSize,aMaxSize,aIncSize);
                    mapByTag.put(aTag, dde);
                }
            }
        } catch(IOException ioe) {
            // On a read failure the error is logged and loading stops. The map keeps the entries
            // read so far and is no longer null, so later calls do not retry the load.
            LOGGER.log(Level.SEVERE, null, ioe);
        }
    }

    /**
     * Lists only the tags read from the resource, in the map's Tag order; tags served by
     * GetSpecialDDElement are not included. It triggers the lazy load just as GetDDElement does.
     */
    public static Tag[] SupportedFields(){
        if(mapByTag == null) {
            LoadDictionary();
        }
        return mapByTag.keySet().toArray(new Tag[0]);
    }
    
    /**
     * Formats a value as a zero padded 4 digit upper case hex string
     */
    private static String GetAsHexString(int value){
        // For example, 40 (0x28) gives 0028. A short above 7FFF widens to a negative int and
        // formats as eight digits starting with FFFF.
        return String.format("%04X", value);
    }

    /**
     * These tags are defined as a range of values and so do not load
     * directly from the dictionary
     */
    private static DDElement GetSpecialDDElement(Tag key){
        // Elements 31xx of group 0020 map to SourceImageIDs. Element 0000 is left to the
        // callers' group-length handling.
        if((key.Group() == 0x0020) && ((key.Element() & 0xFF00) == 0x3100)) {
            // The mask keeps only the high byte, so every element from 3100 to 31FF, such as 3105,
            // maps here. Like every branch in this method, it builds a new DDElement on each call,
            // and none of them are added to the map.
            return new DDElement(key,"SourceImageIDs",true,new String[]{"CS"},1,Integer.MAX_VALUE,1);
        }
        else if(key.Group() == 0x0028) {
            // Group 0028 elements are matched on their hex digits. The first digit must be 0, the
            // second selects the 04x? or 08x? family, the last selects the field, and the third is
            // ignored. For example, element 0411 gives the digits 0,4,1,1 and returns
            // ColumnsForNthOrderCoefficients.
            char[] elementAsHex = GetAsHexString(key.Element()).toCharArray();
            if(elementAsHex[0] == '0') {
                switch(elementAsHex[1]) {
                    case '4': {
                        switch(elementAsHex[3]) {
                            case '0': {
                                return new DDElement(key,"RowsForNthOrderCoefficients",true,new String[]{"US"},1,1,1);
                            }
                            case '1': {
                                return new DDElement(key,"ColumnsForNthOrderCoefficients",true,new String[]{"US"},1,1,1);
                            }
                            case '2': {
                                return new DDElement(key,"CoefficientCoding",true,new String[]{"LO"},1,Integer.MAX_VALUE,1);
                            }
                            case '3': {
                                return new DDElement(key,"CoefficientCodingPointers",true,new String[]{"AT"},1,Integer.MAX_VALUE,1);
                            }
                        }
                        // Reached when the last digit matches no case; the break leaves the outer
                        // switch, and the method ends at return null.
                        break;
                    }
                    case '8': {
                        // For example, 0802 gives NumberOfTables, while a last digit of 1 has no
                        // case and so returns null.
                        switch(elementAsHex[3]) {
                            case '0': {
                                return new DDElement(key,"CodeLabel",true,new String[]{"CS"},1,Integer.MAX_VALUE,1);
                            }
                            case '2': {
                                return new DDElement(key,"NumberOfTables",true,new String[]{"US"},1,1,1);
                            }
                            case '3': {
                                return new DDElement(key,"CodeTableLocation",true,new String[]{"AT"},1,Integer.MAX_VALUE,1);
                            }
                            case '4': {
                                return new DDElement(key,"BitsForCodeWord",true,new String[]{"US"},1,1,1);
                            }
                            case '8': {
                                return new DDElement(key,"ImageDataLocation",true,new String[]{"AT"},1,Integer.MAX_VALUE,1);
                            }
                        }
                        break;
                    }
                }
            }
        }
        else if(key.Group() == 0x1000) {
            // Only the last hex digit of the element is examined, so elements 0013 and 0F03 both
            // return HuffmanTableTriplet; digits 6 to F fall through to null.
            char[] elementAsHex = GetAsHexString(key.Element()).toCharArray();
            switch(elementAsHex[3]) {
                case '0': {
                    // Triplet entries hold exactly three values, so min, max and step are all 3.
                    return new DDElement(key,"EscapeTriplet",true,new String[]{"US"},3,3,3);
                }
                case '1': {
                    return new DDElement(key,"RunLengthTriplet",true,new String[]{"US"},3,3,3);
                }
                case '2': {
                    return new DDElement(key,"HuffmanTableSize",true,new String[]{"US"},1,1,1);
                }
                case '3': {
                    return new DDElement(key,"HuffmanTableTriplet",true,new String[]{"US"},3,3,3);
                }
                case '4': {
                    return new DDElement(key,"ShiftTableSize",true,new String[]{"US"},1,1,1);
                }
                case '5': {
                    return new DDElement(key,"ShiftTableTriplet",true,new String[]{"US"},3,3,3);
                }
            }
        }
        else if(key.Group() == 0x1010) {
            // Every element in group 1010 is a ZonalMap, whatever its number.
            return new DDElement(key,"ZonalMap",true,new String[]{"US"},1,Integer.MAX_VALUE,1);
        }
        else {
            // The first two hex digits of the group select a repeating group. Any group from 5000
            // to 50FF shares the curve entries, and any group from 6000 to 60FF shares the overlay
            // entries, but within a group the element must match exactly. Groups at 8000 or above
            // are negative shorts, so they format with a leading FFFF and reach none of these
            // branches.
            char[] groupAsHex = GetAsHexString(key.Group()).toCharArray();
            if(groupAsHex[0] == '5' && groupAsHex[1] == '0') {
                // Switching on the short element compiles because every case constant is below
                // 8000 and so fits in a short.
                switch(key.Element()) {
                        case 0x0005:
                            return new DDElement(key,"CurveDimensions",true,new String[]{"US"},1,1,1);
                        case 0x0010:
                            return new DDElement(key,"NumberOfPoints",true,new String[]{"US"},1,1,1);
                        case 0x0020:
                            return new DDElement(key,"TypeOfData",true,new String[]{"CS"},1,1,1);
                        case 0x0022:
                            return new DDElement(key,"CurveDescription",true,new String[]{"LO"},1,1,1);
                        case 0x0030:
                            return new DDElement(key,"AxisUnits",true,new String[]{"SH"},1,Integer.MAX_VALUE,1);
                        case 0x0040:
                            return new DDElement(key,"AxisLabels",true,new String[]{"SH"},1,Integer.MAX_VALUE,1);
                        case 0x0103:
                            return new DDElement(key,"Data\u200bValue\u200bRepresentation",true,new String[]{"US"},1,1,1);
                        case 0x0104:
                            return new DDElement(key,"Minimum\u200bCoordinate\u200bValue",true,new String[]{"US"},1,Integer.MAX_VALUE,1);
                        case 0x0105:
                            return new DDElement(key,"Maximum\u200bCoordinate\u200bValue",true,new String[]{"US"},1,Integer.MAX_VALUE,1);
                        case 0x0106:
                            return new DDElement(key,"Curve\u200bRange",true,new String[]{"SH"},1,Integer.MAX_VALUE,1);
                        case 0x0110:
                            return new DDElement(key,"Curve\u200bData\u200bDescriptor",true,new String[]{"US"},1,Integer.MAX_VALUE,1);
                        case 0x0112:
                            return new DDElement(key,"Coordinate\u200bStart\u200bValue",true,new String[]{"US"},1,Integer.MAX_VALUE,1);
                        case 0x0114:
                            return new DDElement(key,"Coordinate\u200bStep\u200bValue",true,new String[]{"US"},1,Integer.MAX_VALUE,1);
                        case 0x1001:
                            return new DDElement(key,"Curve\u200bActivation\u200bLayer",true,new String[]{"CS"},1,1,1);
                        case 0x2000:
                            return new DDElement(key,"Audio\u200bType",true,new String[]{"US"},1,1,1);
                        case 0x2002:
                            return new DDElement(key,"Audio\u200bSample\u200bFormat",true,new String[]{"US"},1,1,1);
                        case 0x2004:
                            return new DDElement(key,"Number\u200bOfChannels",true,new String[]{"US"},1,1,1);
                        case 0x2006:
                            return new DDElement(key,"Number\u200bOfSamples",true,new String[]{"UL"},1,1,1);
                        case 0x2008:
                            return new DDElement(key,"Sample\u200bRate",true,new String[]{"UL"},1,1,1);
                        case 0x200a:
                            return new DDElement(key,"Total\u200bTime",true,new String[]{"UL"},1,1,1);
                        case 0x200c:
                            return new DDElement(key,"Audio\u200bSample\u200bData",true,new String[]{"OB","OW"},1,1,1);
                        case 0x200e:
                            return new DDElement(key,"Audio\u200bComments",true,new String[]{"LT"},1,1,1);
                        case 0x2500:
                            return new DDElement(key,"Curve\u200bLabel",true,new String[]{"LO"},1,1,1);
                        case 0x2600:
                            return new DDElement(key,"Curve\u200bReferenced\u200bOverlay\u200bSequence",true,new String[]{"SQ"},1,1,1);
                        case 0x2610:
                            return new DDElement(key,"Curve\u200bReferenced\u200bOverlay\u200bGroup",true,new String[]{"US"},1,1,1);
                        case 0x3000:
                            return new DDElement(key,"Curve\u200bData",true,new String[]{"OB","OW"},1,1,1);
                }
            }
            else if(groupAsHex[0] == '6' && groupAsHex[1] == '0') {
                // Unlike the curve entries, several overlay entries are marked not retired, so
                // IsRetired gives different answers within the same group.
                switch(key.Element()) {
                    case 0x0010:
                        return new DDElement(key,"Overlay\u200bRows",false,new String[]{"US"},1,1,1);
                    case 0x0011:
                        return new DDElement(key,"Overlay\u200bColumns",false,new String[]{"US"},1,1,1);
                    case 0x0012:
                        return new DDElement(key,"Overlay\u200bPlanes",true,new String[]{"US"},1,1,1);
                    case 0x0015:
                        return new DDElement(key,"Number\u200bOfFrames\u200bInOverlay",false,new String[]{"IS"},1,1,1);
                    case 0x0022:
                        return new DDElement(key,"Overlay\u200bDescription",false,new String[]{"LO"},1,1,1);
                    case 0x0040:
                        return new DDElement(key,"Overlay\u200bType",false,new String[]{"CS"},1,1,1);
                    case 0x0045:
                        return new DDElement(key,"Overlay\u200bSubtype",false,new String[]{"LO"},1,1,1);
                    case 0x0050:
                        // Overlay Origin always holds exactly two values.
                        return new DDElement(key,"Overlay\u200bOrigin",false,new String[]{"SS"},2,2,2);
                    case 0x0051:
                        return new DDElement(key,"Image\u200bFrame\u200bOrigin",false,new String[]{"US"},1,1,1);
                    case 0x0052:
                        return new DDElement(key,"Overlay\u200bPlane\u200bOrigin",true,new String[]{"US"},1,1,1);
                    case 0x0060:
                        return new DDElement(key,"Overlay\u200bCompression\u200bCode",true,new String[]{"CS"},1,1,1);
                    case 0x0061:
                        return new DDElement(key,"Overlay\u200bCompression\u200bOriginator",true,new String[]{"SH"},1,1,1);
                    case 0x0062:
                        return new DDElement(key,"Overlay\u200bCompression\u200bLabel",true,new String[]{"SH"},1,1,1);
                    case 0x0063:
                        return new DDElement(key,"Overlay\u200bCompression\u200bDescription",true,new String[]{"CS"},1,1,1);
                    case 0x0066:
                        return new DDElement(key,"Overlay\u200bCompression\u200bStep\u200bPointers",true,new String[]{"AT"},1,Integer.MAX_VALUE,1);
                    case 0x0068:
                        return new DDElement(key,"Overlay\u200bRepeat\u200bInterval",true,new String[]{"US"},1,1,1);
                    case 0x0069:
                        return new DDElement(key,"Overlay\u200bBits\u200bGrouped",true,new String[]{"US"},1,1,1);
                    case 0x0100:
                        return new DDElement(key,"Overlay\u200bBits\u200bAllocated",false,new String[]{"US"},1,1,1);
                    case 0x0102:
                        return new DDElement(key,"Overlay\u200bBit\u200bPosition",false,new String[]{"US"},1,1,1);
                    case 0x0110:
                        return new DDElement(key,"Overlay\u200bFormat",true,new String[]{"CS"},1,1,1);
                    case 0x0200:
                        return new DDElement(key,"Overlay\u200bLocation",true,new String[]{"US"},1,1,1);
                    case 0x0800:
                        return new DDElement(key,"Overlay\u200bCode\u200bLabel",true,new String[]{"CS"},1,Integer.MAX_VALUE,1);
                    case 0x0802:
                        return new DDElement(key,"Overlay\u200bNumber\u200bOfTables",true,new String[]{"US"},1,1,1);
                    case 0x0803:
                        return new DDElement(key,"Overlay\u200bCode\u200bTable\u200bLocation",true,new String[]{"AT"},1,Integer.MAX_VALUE,1);
                    case 0x0804:
                        return new DDElement(key,"Overlay\u200bBits\u200bFor\u200bCode\u200bWord",true,new String[]{"US"},1,1,1);
                    case 0x1001:
                        return new DDElement(key,"Overlay\u200bActivation\u200bLayer",false,new String[]{"CS"},1,1,1);
                    case 0x1100:
                        return new DDElement(key,"Overlay\u200bDescriptor\u200bGray",true,new String[]{"US"},1,1,1);
                    case 0x1101:
                        return new DDElement(key,"Overlay\u200bDescriptor\u200bRed",true,new String[]{"US"},1,1,1);
                    case 0x1102:
                        return new DDElement(key,"Overlay\u200bDescriptor\u200bGreen",true,new String[]{"US"},1,1,1);
                    case 0x1103:
                        return new DDElement(key,"Overlay\u200bDescriptor\u200bBlue",true,new String[]{"US"},1,1,1);
                    case 0x1200:
                        return new DDElement(key,"Overlays\u200bGray",true,new String[]{"US"},1,Integer.MAX_VALUE,1);
                    case 0x1201:
                        return new DDElement(key,"Overlays\u200bRed",true,new String[]{"US"},1,Integer.MAX_VALUE,1);
                    case 0x1202:
                        return new DDElement(key,"Overlays\u200bGreen",true,new String[]{"US"},1,Integer.MAX_VALUE,1);
                    case 0x1203:
                        return new DDElement(key,"Overlays\u200bBlue",true,new String[]{"US"},1,Integer.MAX_VALUE,1);
                    case 0x1301:
                        return new DDElement(key,"ROI\u200bArea",false,new String[]{"IS"},1,1,1);
                    case 0x1302:
                        return new DDElement(key,"ROI\u200bMean",false,new String[]{"DS"},1,1,1);
                    case 0x1303:
                        return new DDElement(key,"ROI\u200bStandard\u200bDeviation",false,new String[]{"DS"},1,1,1);
                    case 0x1500:
                        return new DDElement(key,"Overlay\u200bLabel",false,new String[]{"LO"},1,1,1);
                    case 0x3000:
                        return new DDElement(key,"Overlay\u200bData",false,new String[]{"OB","OW"},1,1,1);
                    case 0x4000:
                        return new DDElement(key,"Overlay\u200bComments",true,new String[]{"LT"},1,1,1);
                }
            }
            else if(groupAsHex[0] == '7' && groupAsHex[1] == 'F') {
                // Covers groups 7F00 to 7FFF; only these five elements are defined, and all of
                // them are retired.
                switch(key.Element()) {
                    case 0x0010:
                        return new DDElement(key,"Variable\u200bPixel\u200bData",true,new String[]{"OB","OW"},1,1,1);
                    case 0x0011:
                        return new DDElement(key,"Variable\u200bNext\u200bData\u200bGroup",true,new String[]{"US"},1,1,1);
                    case 0x0020:
                        return new DDElement(key,"Variable\u200bCoefficients\u200bSDVN",true,new String[]{"OW"},1,1,1);
                    case 0x0030:
                        return new DDElement(key,"Variable\u200bCoefficients\u200bSDHN",true,new String[]{"OW"},1,1,1);
                    case 0x0040:
                        return new DDElement(key,"Variable\u200bCoefficients\u200bSDDN",true,new String[]{"OW"},1,1,1);
                }
            }
        }
        // Returned for any tag that no branch matches, and GetDDElement passes it on to mean not
        // found.
        return null;
    }
    
    /**
     * This is the single lookup used by every query. It triggers the lazy load, tries the loaded
     * map, and only then tries the range-based definitions, so a resource entry takes precedence
     * over a special one for the same Tag.
     */
    private static DDElement GetDDElement(Tag key) {
        if(mapByTag == null) {
            LoadDictionary();
        }
        
        // Retrieve DDElement from established map
        DDElement dde = mapByTag.get(key);
        
        // If DDElement still not found, check if is one of the special target
        // ranges for specially defined tags
        if(dde == null) {
            dde = GetSpecialDDElement(key);
        }
        return dde;
    }

    //--------------------------------------------------------------------------
    // All methods have tag, group&element version
    //--------------------------------------------------------------------------
    
    public static String GetDescription(Tag key){
        String msg = null;
        // The fallbacks apply in order: the dictionary description, then GroupLength for element
        // 0000, then Private Element for an odd group, and finally a not-found message built from
        // Tag.ToString.
        DDElement dde = GetDDElement(key);
        if(dde != null) {
            msg = dde.Description();
        }
        else if(key.Element() == (short)0x0000) {
            msg = "GroupLength";
        }
        else if(key.Group() % 2 != 0) { // Odd tags are private
            msg = "Private Element";
        }
        else {
            msg = String.format("Tag %s not found in Dictionary",key.ToString());
        }
        return msg;
    }
    
    public static String GetDescription(short group, short element){
        // Builds a Tag from the two shorts and delegates; the other short-argument overloads
        // follow the same pattern.
        return GetDescription(new Tag(group,element));
    }
    
    /**
     * For an unknown tag, a group-length element (0000) reports retired even in an odd group,
     * because that test comes before the odd-group test.
     */
    public static Boolean IsRetired(Tag key){
        DDElement dde = GetDDElement(key);
        if(dde != null) {
            return dde.Retired();
        }
        if(key.Element() == (short)0x0000) {
            // Group length elements not in the dictionary
            return true;
        }
        if(key.Group() % 2 != 0){
            // Unknown private (odd group) tags are not retired
            return false;
        }
        // An even-group tag that neither source knows counts as retired.
        return true;
    }
    
    public static Boolean IsRetired(short group, short element){
        return IsRetired(new Tag(group,element));
    }
    
    /**
     * A known tag with no VR field gets a single empty string. A group-length tag not in the
     * dictionary gets UL, and any other unknown tag gets an empty array, so callers must check the
     * length before indexing.
     */
    public static String[] ValidVRs(Tag key){
        DDElement dde = GetDDElement(key);
        if(dde != null) {
            String[] _validVRs = dde.ValidVRs();
            if(_validVRs != null) {
                return _validVRs;
            }
            else {
                return new String[]{""};
            }
        }
        if(key.Element() == (short)0x0000) {
            return new String[]{"UL"};
        }
        return new String[0];
    }
    
    public static String[] ValidVRs(short group, short element){
        return ValidVRs(new Tag(group,element));
    }
    
    public static String DefaultVR(Tag key){
        DDElement dde = GetDDElement(key);
        if(dde != null) {
            // The first listed VR is the default. Going through ValidVRs turns a missing VR field
            // into an empty string, at the cost of repeating the lookup.
            return ValidVRs(key)[0];
        }
        if(key.Element() == (short)0x0000) {
            return "UL";
        }
        // An unknown tag that is not a group length has no default VR and yields an empty string.
        return "";
    }
    
    public static String DefaultVR(short group, short element){
        return DefaultVR(new Tag(group,element));
    }
    
    public static int GetMinMultiplicity(Tag key){
        DDElement dde = GetDDElement(key);
        if(dde != null) {
            return dde.MinMultiplicity();
        }
        // An unknown tag defaults to a minimum of one value.
        return 1;
    }
    
    public static int GetMinMultiplicity(short group, short element){
        return GetMinMultiplicity(new Tag(group,element));
    }
    
    public static int GetMaxMultiplicity(Tag key){
        DDElement dde = GetDDElement(key);
        if(dde != null) {
            return dde.MaxMultiplicity();
        }
        if(key.Element() == (short)0x0000) {
            return 1;
        }
        // Unknown tags are unbounded, except group-length elements, which hold a single value.
        return Integer.MAX_VALUE;
    }
    
    public static int GetMaxMultiplicity(short group, short element){
        return GetMaxMultiplicity(new Tag(group,element));
    }
    
    public static int GetIncMultiplicity(Tag key){
        DDElement dde = GetDDElement(key);
        if(dde != null) {
            return dde.IncMultiplicity();
        }
        // Unknown tags default to a step of one.
        return 1;
    }
    
    public static int GetIncMultiplicity(short group, short element){
        return GetIncMultiplicity(new Tag(group,element));
    }
}
