/*
 * Represents a DICOM tag as two signed 16-bit fields and supplies shared named constants for many
 * tags. The private int factory stores values above 0x7FFF as negative shorts. Every method that
 * orders, hashes or prints a tag masks the shorts with 0xFFFF to get back 0..65535. Equality
 * compares the raw bits, compareTo compares the masked values, and hashCode packs both numbers
 * into one int. As a result, two tags are equal exactly when compareTo returns 0 and exactly when
 * their hashes match, so Tag keys behave the same in hash-based and sorted collections.
 */
package Dicom;

/**
 * A DICOM data element tag: group and element number. Tags are immutable, equal by value, and
 * ordered by group, then element, both compared as unsigned 16-bit numbers, so (0002,xxxx) comes
 * first and (gggg,0000) leads its group.
 */
public final class Tag implements Comparable<Tag> {

    /**
     * Held as a signed short, so a group of 0x8000 or more reads as negative: 0xFFFE is held as
     * -2. Any code that orders or prints a group must mask it with 0xFFFF first, as compareTo,
     * hashCode and ToString do.
     */
    private final short _group;
    /**
     * Stored signed like _group, so an element such as 0xE000 is held as -8192. Equality still
     * works on it because the bit pattern is unchanged.
     */
    private final short _element;

    /**
     * Takes the two shorts as given, with no range check, since every 16-bit pattern is a possible
     * value. Callers holding int literals must cast, as in new Tag((short) 0x0002, (short)
     * 0x0000).
     */
    public Tag(short group, short element) {
        _group = group;
        _element = element;
    }

    /**
     * Narrowing to short keeps only the low 16 bits, which lets the constants below be written as
     * unsigned hex literals: tag(0xFFFE, 0xE000) stores -2 and -8192. An argument wider than 16
     * bits would lose its high bits without any error, so only values in 0..0xFFFF belong here.
     */
    private static Tag tag(int group, int element) {
        return new Tag((short) group, (short) element);
    }

    /**
     * Returns the raw signed value; use Group() & 0xFFFF to get the group number in the range
     * 0..65535.
     */
    public short Group() {
        return _group;
    }

    /**
     * Signed like Group(), so for Item this returns -8192, not 57344.
     */
    public short Element() {
        return _element;
    }

    /**
     * Returns the tag as (gggg,eeee) in upper-case hex.
     */
    public String ToString() {
        // Masking makes each short a non-negative int before %04X formats it, so IMAGE_DATA prints
        // as (7FE0,0010). The capital T makes this a separate method from Object.toString, which
        // the class leaves as inherited, so concatenating a Tag into a string does not use this
        // format.
        return String.format("(%04X,%04X)", _group & 0xFFFF, _element & 0xFFFF);
    }

    /**
     * Defines the order in which a TreeSet or TreeMap of tags iterates; the named constants below
     * are declared in this same ascending order.
     */
    @Override
    public int compareTo(Tag other) {
        // A signed comparison would put Item (group -2) before (0002,0010). Masked, 0xFFFE = 65534
        // sorts after 0x7FE0 = 32736, as the unsigned order requires.
        int c = Integer.compare(_group & 0xFFFF, other._group & 0xFFFF);
        // The element decides only when the groups tie, and it is also compared unsigned. For
        // example, (0040,A730) holds element -22736 as a short, yet it sorts after (0040,4052)
        // because 42800 > 16466.
        return (c != 0) ? c : Integer.compare(_element & 0xFFFF, other._element & 0xFFFF);
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing the raw shorts agrees with compareTo returning 0, because two shorts are equal
        // exactly when their masked values are. A null or non-Tag argument fails the instanceof
        // test and gives false.
        return (obj instanceof Tag) && ((Tag) obj)._group == _group && ((Tag) obj)._element == _element;
    }

    @Override
    public int hashCode() {
        // The group goes in the high 16 bits and the element in the low 16, so distinct tags never
        // share a hash; for example, IMAGE_DATA hashes to 0x7FE00010. The element mask is
        // essential: without it, a negative element would sign-extend to all ones in the upper
        // half, and the OR would erase the group.
        return ((_group & 0xFFFF) << 16) | (_element & 0xFFFF);
    }

    // Named tags (DICOM PS3.6 keywords). IMAGE_DATA is PixelData, Item is the sequence item tag.
    public static final Tag MediaStorageSOPInstanceUID = tag(0x0002, 0x0003);
    /**
     * Each constant is built once at class initialization and shared. A freshly constructed Tag
     * with the same numbers still equals it and hashes the same, so lookups do not need these
     * exact instances.
     */
    public static final Tag TransferSyntaxUID = tag(0x0002, 0x0010);
    public static final Tag ImplementationVersionName = tag(0x0002, 0x0013);
    /**
     * Group 0x0004 falls between the 0x0002 and 0x0008 runs, so its place here keeps the
     * declarations in compareTo order.
     */
    public static final Tag ReferencedSOPInstanceUIDInFile = tag(0x0004, 0x1511);
    public static final Tag InstanceCreatorUID = tag(0x0008, 0x0014);
    public static final Tag InstanceCoercionDateTime = tag(0x0008, 0x0015);
    public static final Tag SOPInstanceUID = tag(0x0008, 0x0018);
    public static final Tag StudyDate = tag(0x0008, 0x0020);
    public static final Tag SeriesDate = tag(0x0008, 0x0021);
    public static final Tag AcquisitionDate = tag(0x0008, 0x0022);
    public static final Tag OverlayDate = tag(0x0008, 0x0024);
    public static final Tag CurveDate = tag(0x0008, 0x0025);
    /**
     * Element 0x002A is 42, so AcquisitionDateTime sorts after CurveDate at 0x0025 (37) and before
     * StudyTime at 0x0030 (48).
     */
    public static final Tag AcquisitionDateTime = tag(0x0008, 0x002A);
    public static final Tag StudyTime = tag(0x0008, 0x0030);
    public static final Tag SeriesTime = tag(0x0008, 0x0031);
    public static final Tag AcquisitionTime = tag(0x0008, 0x0032);
    public static final Tag OverlayTime = tag(0x0008, 0x0034);
    public static final Tag CurveTime = tag(0x0008, 0x0035);
    public static final Tag AccessionNumber = tag(0x0008, 0x0050);
    public static final Tag Modality = tag(0x0008, 0x0060);
    public static final Tag InstitutionName = tag(0x0008, 0x0080);
    public static final Tag InstitutionAddress = tag(0x0008, 0x0081);
    public static final Tag InstitutionCodeSequence = tag(0x0008, 0x0082);
    public static final Tag ReferringPhysicianName = tag(0x0008, 0x0090);
    public static final Tag ReferringPhysicianAddress = tag(0x0008, 0x0092);
    public static final Tag ReferringPhysicianTelephoneNumbers = tag(0x0008, 0x0094);
    public static final Tag ReferringPhysicianIdentificationSequence = tag(0x0008, 0x0096);
    public static final Tag CodeValue = tag(0x0008, 0x0100);
    public static final Tag CodeMeaning = tag(0x0008, 0x0104);
    public static final Tag TimezoneOffsetFromUTC = tag(0x0008, 0x0201);
    public static final Tag StudyDescription = tag(0x0008, 0x1030);
    public static final Tag SeriesDescription = tag(0x0008, 0x103E);
    public static final Tag InstitutionalDepartmentName = tag(0x0008, 0x1040);
    public static final Tag PhysiciansOfRecord = tag(0x0008, 0x1048);
    public static final Tag PhysiciansOfRecordIdentificationSequence = tag(0x0008, 0x1049);
    public static final Tag PerformingPhysicianName = tag(0x0008, 0x1050);
    public static final Tag PerformingPhysicianIdentificationSequence = tag(0x0008, 0x1052);
    public static final Tag NameOfPhysiciansReadingStudy = tag(0x0008, 0x1060);
    public static final Tag PhysiciansReadingStudyIdentificationSequence = tag(0x0008, 0x1062);
    public static final Tag OperatorsName = tag(0x0008, 0x1070);
    public static final Tag OperatorIdentificationSequence = tag(0x0008, 0x1072);
    public static final Tag AdmittingDiagnosesDescription = tag(0x0008, 0x1080);
    public static final Tag AdmittingDiagnosesCodeSequence = tag(0x0008, 0x1084);
    public static final Tag ManufacturerModelName = tag(0x0008, 0x1090);
    public static final Tag ReferencedResultsSequence = tag(0x0008, 0x1100);
    public static final Tag ReferencedStudySequence = tag(0x0008, 0x1110);
    public static final Tag ReferencedPerformedProcedureStepSequence = tag(0x0008, 0x1111);
    public static final Tag ReferencedPatientSequence = tag(0x0008, 0x1120);
    public static final Tag ReferencedImageSequence = tag(0x0008, 0x1140);
    public static final Tag ReferencedSOPInstanceUID = tag(0x0008, 0x1155);
    public static final Tag DerivationDescription = tag(0x0008, 0x2111);
    public static final Tag SourceImageSequence = tag(0x0008, 0x2112);
    public static final Tag IdentifyingComments = tag(0x0008, 0x4000);
    /**
     * Group 0x0010 starts here. Its elements run from 0x0010 to 0x4000, all below 0x8000, so all
     * of them are stored as positive shorts.
     */
    public static final Tag PatientName = tag(0x0010, 0x0010);
    public static final Tag PatientID = tag(0x0010, 0x0020);
    public static final Tag IssuerOfPatientID = tag(0x0010, 0x0021);
    public static final Tag PatientBirthDate = tag(0x0010, 0x0030);
    public static final Tag PatientBirthTime = tag(0x0010, 0x0032);
    public static final Tag PatientSex = tag(0x0010, 0x0040);
    public static final Tag PatientInsurancePlanCodeSequence = tag(0x0010, 0x0050);
    public static final Tag PatientPrimaryLanguageCodeSequence = tag(0x0010, 0x0101);
    public static final Tag PatientPrimaryLanguageModifierCodeSequence = tag(0x0010, 0x0102);
    public static final Tag OtherPatientIDs = tag(0x0010, 0x1000);
    public static final Tag OtherPatientNames = tag(0x0010, 0x1001);
    public static final Tag OtherPatientIDsSequence = tag(0x0010, 0x1002);
    public static final Tag PatientBirthName = tag(0x0010, 0x1005);
    public static final Tag PatientAge = tag(0x0010, 0x1010);
    public static final Tag PatientSize = tag(0x0010, 0x1020);
    public static final Tag PatientWeight = tag(0x0010, 0x1030);
    public static final Tag PatientAddress = tag(0x0010, 0x1040);
    public static final Tag InsurancePlanIdentification = tag(0x0010, 0x1050);
    public static final Tag PatientMotherBirthName = tag(0x0010, 0x1060);
    public static final Tag MilitaryRank = tag(0x0010, 0x1080);
    public static final Tag BranchOfService = tag(0x0010, 0x1081);
    public static final Tag MedicalRecordLocator = tag(0x0010, 0x1090);
    public static final Tag ReferencedPatientPhotoSequence = tag(0x0010, 0x1100);
    public static final Tag MedicalAlerts = tag(0x0010, 0x2000);
    public static final Tag Allergies = tag(0x0010, 0x2110);
    public static final Tag CountryOfResidence = tag(0x0010, 0x2150);
    public static final Tag RegionOfResidence = tag(0x0010, 0x2152);
    public static final Tag PatientTelephoneNumbers = tag(0x0010, 0x2154);
    public static final Tag EthnicGroup = tag(0x0010, 0x2160);
    public static final Tag Occupation = tag(0x0010, 0x2180);
    public static final Tag AdditionalPatientHistory = tag(0x0010, 0x21B0);
    public static final Tag LastMenstrualDate = tag(0x0010, 0x21D0);
    public static final Tag PatientReligiousPreference = tag(0x0010, 0x21F0);
    public static final Tag PatientSexNeutered = tag(0x0010, 0x2203);
    public static final Tag ResponsiblePerson = tag(0x0010, 0x2297);
    public static final Tag ResponsibleOrganization = tag(0x0010, 0x2299);
    public static final Tag PatientComments = tag(0x0010, 0x4000);
    public static final Tag PatientIdentityRemoved = tag(0x0012, 0x0062);
    public static final Tag DeidentificationMethod = tag(0x0012, 0x0063);
    public static final Tag ContrastBolusAgent = tag(0x0018, 0x0010);
    public static final Tag SliceThickness = tag(0x0018, 0x0050);
    public static final Tag SpacingBetweenSlices = tag(0x0018, 0x0088);
    public static final Tag FrameTime = tag(0x0018, 0x1063);
    public static final Tag RadiopharmaceuticalStartTime = tag(0x0018, 0x1072);
    public static final Tag RadiopharmaceuticalStopTime = tag(0x0018, 0x1073);
    public static final Tag RadionuclideTotalDose = tag(0x0018, 0x1074);
    public static final Tag RadionuclideHalfLife = tag(0x0018, 0x1075);
    public static final Tag RadiopharmaceuticalStartDateTime = tag(0x0018, 0x1078);
    public static final Tag RadiopharmaceuticalStopDateTime = tag(0x0018, 0x1079);
    public static final Tag ActualFrameDuration = tag(0x0018, 0x1242);
    public static final Tag AcquisitionComments = tag(0x0018, 0x4000);
    /**
     * Elements 0x000D and 0x000E are 13 and 14, so these two sort before SeriesNumber at 0x0011
     * (17).
     */
    public static final Tag StudyInstanceUID = tag(0x0020, 0x000D);
    public static final Tag SeriesInstanceUID = tag(0x0020, 0x000E);
    public static final Tag SeriesNumber = tag(0x0020, 0x0011);
    public static final Tag InstanceNumber = tag(0x0020, 0x0013);
    public static final Tag ImagePositionPatient = tag(0x0020, 0x0032);
    public static final Tag FrameOfReferenceUID = tag(0x0020, 0x0052);
    public static final Tag TemporalPositionIdentifier = tag(0x0020, 0x0100);
    public static final Tag NumberOfTemporalPositions = tag(0x0020, 0x0105);
    public static final Tag SliceLocation = tag(0x0020, 0x1041);
    public static final Tag ModifyingDeviceID = tag(0x0020, 0x3401);
    public static final Tag ModifyingDeviceManufacturer = tag(0x0020, 0x3404);
    public static final Tag ModifiedImageDescription = tag(0x0020, 0x3406);
    public static final Tag ImageComments = tag(0x0020, 0x4000);
    public static final Tag FrameComments = tag(0x0020, 0x9158);
    public static final Tag NumberOfFrames = tag(0x0028, 0x0008);
    /**
     * Rows and Columns differ only in their element, 0x0010 versus 0x0011. They are neighbours
     * under compareTo, and their hashes differ by exactly 1 (0x00280010 and 0x00280011).
     */
    public static final Tag Rows = tag(0x0028, 0x0010);
    public static final Tag Columns = tag(0x0028, 0x0011);
    public static final Tag PixelSpacing = tag(0x0028, 0x0030);
    public static final Tag BitsStored = tag(0x0028, 0x0101);
    public static final Tag HighBit = tag(0x0028, 0x0102);
    public static final Tag PixelRepresentation = tag(0x0028, 0x0103);
    public static final Tag SmallestValidPixelValue = tag(0x0028, 0x0104);
    public static final Tag LargestValidPixelValue = tag(0x0028, 0x0105);
    public static final Tag SmallestImagePixelValue = tag(0x0028, 0x0106);
    public static final Tag LargestImagePixelValue = tag(0x0028, 0x0107);
    public static final Tag PixelPaddingValue = tag(0x0028, 0x0120);
    public static final Tag PixelPaddingRangeLimit = tag(0x0028, 0x0121);
    /**
     * WindowCenter through RescaleType use the consecutive elements 0x1050 to 0x1054, so their
     * hashes are also consecutive.
     */
    public static final Tag WindowCenter = tag(0x0028, 0x1050);
    public static final Tag WindowWidth = tag(0x0028, 0x1051);
    public static final Tag RescaleIntercept = tag(0x0028, 0x1052);
    public static final Tag RescaleSlope = tag(0x0028, 0x1053);
    public static final Tag RescaleType = tag(0x0028, 0x1054);
    public static final Tag ImagePresentationComments = tag(0x0028, 0x4000);
    public static final Tag StudyIDIssuer = tag(0x0032, 0x0012);
    public static final Tag ScheduledStudyLocation = tag(0x0032, 0x1020);
    public static final Tag ReasonForStudy = tag(0x0032, 0x1030);
    public static final Tag RequestingPhysician = tag(0x0032, 0x1032);
    public static final Tag RequestingService = tag(0x0032, 0x1033);
    public static final Tag RequestedProcedureDescription = tag(0x0032, 0x1060);
    public static final Tag RequestedContrastAgent = tag(0x0032, 0x1070);
    public static final Tag StudyComments = tag(0x0032, 0x4000);
    public static final Tag ReferencedPatientAliasSequence = tag(0x0038, 0x0004);
    public static final Tag AdmissionID = tag(0x0038, 0x0010);
    public static final Tag IssuerOfAdmissionID = tag(0x0038, 0x0011);
    public static final Tag ScheduledPatientInstitutionResidence = tag(0x0038, 0x001E);
    public static final Tag AdmittingDate = tag(0x0038, 0x0020);
    public static final Tag AdmittingTime = tag(0x0038, 0x0021);
    public static final Tag DischargeDiagnosisDescription = tag(0x0038, 0x0040);
    public static final Tag SpecialNeeds = tag(0x0038, 0x0050);
    public static final Tag ServiceEpisodeID = tag(0x0038, 0x0060);
    public static final Tag IssuerOfServiceEpisodeID = tag(0x0038, 0x0061);
    public static final Tag ServiceEpisodeDescription = tag(0x0038, 0x0062);
    public static final Tag CurrentPatientLocation = tag(0x0038, 0x0300);
    public static final Tag PatientInstitutionResidence = tag(0x0038, 0x0400);
    public static final Tag PatientState = tag(0x0038, 0x0500);
    public static final Tag VisitComments = tag(0x0038, 0x4000);
    /**
     * Group 0x0040 is the longest run of constants. Its elements below 0x8000 come first, and
     * those from 0xA027 up follow, matching the unsigned order.
     */
    public static final Tag ScheduledStationAETitle = tag(0x0040, 0x0001);
    public static final Tag ScheduledProcedureStepStartDate = tag(0x0040, 0x0002);
    public static final Tag ScheduledProcedureStepStartTime = tag(0x0040, 0x0003);
    public static final Tag ScheduledProcedureStepEndDate = tag(0x0040, 0x0004);
    public static final Tag ScheduledProcedureStepEndTime = tag(0x0040, 0x0005);
    public static final Tag ScheduledPerformingPhysicianName = tag(0x0040, 0x0006);
    public static final Tag ScheduledProcedureStepDescription = tag(0x0040, 0x0007);
    public static final Tag ScheduledPerformingPhysicianIdentificationSequence = tag(0x0040, 0x000B);
    public static final Tag ScheduledStationName = tag(0x0040, 0x0010);
    public static final Tag ScheduledProcedureStepLocation = tag(0x0040, 0x0011);
    public static final Tag PreMedication = tag(0x0040, 0x0012);
    public static final Tag PerformedLocation = tag(0x0040, 0x0243);
    public static final Tag PerformedProcedureStepStartDate = tag(0x0040, 0x0244);
    public static final Tag PerformedProcedureStepStartTime = tag(0x0040, 0x0245);
    public static final Tag PerformedProcedureStepEndDate = tag(0x0040, 0x0250);
    public static final Tag PerformedProcedureStepEndTime = tag(0x0040, 0x0251);
    public static final Tag PerformedProcedureStepID = tag(0x0040, 0x0253);
    public static final Tag PerformedProcedureStepDescription = tag(0x0040, 0x0254);
    public static final Tag PerformedProcedureTypeDescription = tag(0x0040, 0x0255);
    public static final Tag RequestAttributesSequence = tag(0x0040, 0x0275);
    public static final Tag CommentsOnThePerformedProcedureStep = tag(0x0040, 0x0280);
    public static final Tag AcquisitionContextSequence = tag(0x0040, 0x0555);
    public static final Tag RequestedProcedureID = tag(0x0040, 0x1001);
    public static final Tag PatientTransportArrangements = tag(0x0040, 0x1004);
    public static final Tag RequestedProcedureLocation = tag(0x0040, 0x1005);
    public static final Tag NamesOfIntendedRecipientsOfResults = tag(0x0040, 0x1010);
    public static final Tag IntendedRecipientsOfResultsIdentificationSequence = tag(0x0040, 0x1011);
    public static final Tag PersonIdentificationCodeSequence = tag(0x0040, 0x1101);
    public static final Tag PersonAddress = tag(0x0040, 0x1102);
    public static final Tag PersonTelephoneNumbers = tag(0x0040, 0x1103);
    public static final Tag RequestedProcedureComments = tag(0x0040, 0x1400);
    public static final Tag ReasonForTheImagingServiceRequest = tag(0x0040, 0x2001);
    public static final Tag OrderEnteredBy = tag(0x0040, 0x2008);
    public static final Tag OrderEntererLocation = tag(0x0040, 0x2009);
    public static final Tag OrderCallbackPhoneNumber = tag(0x0040, 0x2010);
    public static final Tag PlacerOrderNumberImagingServiceRequest = tag(0x0040, 0x2016);
    public static final Tag FillerOrderNumberImagingServiceRequest = tag(0x0040, 0x2017);
    public static final Tag ImagingServiceRequestComments = tag(0x0040, 0x2400);
    public static final Tag ConfidentialityConstraintOnPatientDataDescription = tag(0x0040, 0x3001);
    public static final Tag ScheduledProcedureStepStartDateTime = tag(0x0040, 0x4005);
    public static final Tag ScheduledProcedureStepModificationDateTime = tag(0x0040, 0x4010);
    public static final Tag ExpectedCompletionDateTime = tag(0x0040, 0x4011);
    public static final Tag ScheduledStationNameCodeSequence = tag(0x0040, 0x4025);
    public static final Tag ScheduledStationClassCodeSequence = tag(0x0040, 0x4026);
    public static final Tag PerformedStationNameCodeSequence = tag(0x0040, 0x4028);
    public static final Tag PerformedStationGeographicLocationCodeSequence = tag(0x0040, 0x4030);
    public static final Tag ScheduledHumanPerformersSequence = tag(0x0040, 0x4034);
    public static final Tag ActualHumanPerformersSequence = tag(0x0040, 0x4035);
    public static final Tag HumanPerformerOrganization = tag(0x0040, 0x4036);
    public static final Tag HumanPerformerName = tag(0x0040, 0x4037);
    public static final Tag PerformedProcedureStepStartDateTime = tag(0x0040, 0x4050);
    public static final Tag PerformedProcedureStepEndDateTime = tag(0x0040, 0x4051);
    public static final Tag ProcedureStepCancellationDateTime = tag(0x0040, 0x4052);
    /**
     * This is the first element in the list at or above 0x8000. 0xA027 is stored as -24537, so
     * this constant relies on the masking in compareTo to sort after (0040,4052) and on the
     * masking in hashCode to hash to 0x0040A027.
     */
    public static final Tag VerifyingOrganization = tag(0x0040, 0xA027);
    public static final Tag VerifyingObserverSequence = tag(0x0040, 0xA073);
    public static final Tag VerifyingObserverName = tag(0x0040, 0xA075);
    public static final Tag AuthorObserverSequence = tag(0x0040, 0xA078);
    public static final Tag ParticipantSequence = tag(0x0040, 0xA07A);
    public static final Tag CustodialOrganizationSequence = tag(0x0040, 0xA07C);
    public static final Tag VerifyingObserverIdentificationCodeSequence = tag(0x0040, 0xA088);
    public static final Tag PersonName = tag(0x0040, 0xA123);
    public static final Tag ObservationDateTrial = tag(0x0040, 0xA192);
    public static final Tag ObservationTimeTrial = tag(0x0040, 0xA193);
    public static final Tag CurrentObserverTrial = tag(0x0040, 0xA307);
    public static final Tag VerbalSourceTrial = tag(0x0040, 0xA352);
    public static final Tag AddressTrial = tag(0x0040, 0xA353);
    public static final Tag TelephoneNumberTrial = tag(0x0040, 0xA354);
    public static final Tag VerbalSourceIdentifierCodeSequenceTrial = tag(0x0040, 0xA358);
    /**
     * 0xA730 is stored as -22736; it is the largest element in group 0x0040, so it is the last of
     * that group in compareTo order.
     */
    public static final Tag ContentSequence = tag(0x0040, 0xA730);
    /**
     * Group 0x0054 resumes ascending order after the whole 0x0040 run, including that run's
     * negative-short elements.
     */
    public static final Tag RadiopharmaceuticalInformationSequence = tag(0x0054, 0x0016);
    public static final Tag NumberOfSlices = tag(0x0054, 0x0081);
    public static final Tag NumberOfTimeSlices = tag(0x0054, 0x0101);
    public static final Tag RadionuclideCodeSequence = tag(0x0054, 0x0300);
    public static final Tag RadiopharmaceuticalCodeSequence = tag(0x0054, 0x0304);
    public static final Tag Units = tag(0x0054, 0x1001);
    public static final Tag DecayCorrection = tag(0x0054, 0x1102);
    public static final Tag ImageIndex = tag(0x0054, 0x1330);
    public static final Tag GraphicAnnotationSequence = tag(0x0070, 0x0001);
    public static final Tag ContentCreatorName = tag(0x0070, 0x0084);
    public static final Tag ContentCreatorIdentificationCodeSequence = tag(0x0070, 0x0086);
    public static final Tag IconImageSequence = tag(0x0088, 0x0200);
    public static final Tag TopicTitle = tag(0x0088, 0x0904);
    public static final Tag TopicSubject = tag(0x0088, 0x0906);
    public static final Tag TopicAuthor = tag(0x0088, 0x0910);
    public static final Tag TopicKeywords = tag(0x0088, 0x0912);
    public static final Tag DigitalSignatureUID = tag(0x0400, 0x0100);
    public static final Tag ReferencedDigitalSignatureSequence = tag(0x0400, 0x0402);
    public static final Tag ReferencedSOPInstanceMACSequence = tag(0x0400, 0x0403);
    public static final Tag MAC = tag(0x0400, 0x0404);
    public static final Tag ModifiedAttributesSequence = tag(0x0400, 0x0550);
    public static final Tag OriginalAttributesSequence = tag(0x0400, 0x0561);
    /**
     * Groups from 0x2030 up to 0x4008 are still below 0x8000. These shorts are positive, so a
     * signed comparison alone would already order them correctly.
     */
    public static final Tag TextString = tag(0x2030, 0x0020);
    public static final Tag ReferencedFrameOfReferenceSequence = tag(0x3006, 0x0010);
    public static final Tag RTReferencedStudySequence = tag(0x3006, 0x0012);
    public static final Tag StructureSetROISequence = tag(0x3006, 0x0020);
    public static final Tag ROIName = tag(0x3006, 0x0026);
    public static final Tag ROIDisplayColor = tag(0x3006, 0x002A);
    public static final Tag ROIContourSequence = tag(0x3006, 0x0039);
    public static final Tag ContourSequence = tag(0x3006, 0x0040);
    public static final Tag ContourData = tag(0x3006, 0x0050);
    public static final Tag ReferencedROINumber = tag(0x3006, 0x0084);
    public static final Tag SourceSerialNumber = tag(0x3008, 0x0105);
    public static final Tag ReviewerName = tag(0x300E, 0x0008);
    /**
     * Both constants in group 0x4000 sort by element, so (4000,0010) comes before (4000,4000).
     */
    public static final Tag Arbitrary = tag(0x4000, 0x0010);
    public static final Tag TextComments = tag(0x4000, 0x4000);
    public static final Tag ResultsIDIssuer = tag(0x4008, 0x0042);
    public static final Tag InterpretationRecorder = tag(0x4008, 0x0102);
    public static final Tag InterpretationTranscriber = tag(0x4008, 0x010A);
    public static final Tag InterpretationText = tag(0x4008, 0x010B);
    public static final Tag InterpretationAuthor = tag(0x4008, 0x010C);
    public static final Tag InterpretationApproverSequence = tag(0x4008, 0x0111);
    public static final Tag PhysicianApprovingInterpretation = tag(0x4008, 0x0114);
    public static final Tag InterpretationDiagnosisDescription = tag(0x4008, 0x0115);
    public static final Tag ResultsDistributionListSequence = tag(0x4008, 0x0118);
    public static final Tag DistributionName = tag(0x4008, 0x0119);
    public static final Tag DistributionAddress = tag(0x4008, 0x011A);
    public static final Tag InterpretationIDIssuer = tag(0x4008, 0x0202);
    public static final Tag Impressions = tag(0x4008, 0x0300);
    public static final Tag ResultsComments = tag(0x4008, 0x4000);
    /**
     * 0x7FE0 is the largest group in the list that fits a positive short, whose limit is 0x7FFF.
     * Every constant after it has a negative group.
     */
    public static final Tag IMAGE_DATA = tag(0x7FE0, 0x0010);
    /**
     * Both numbers are 0xFFFA, stored as -6. hashCode gives 0xFFFAFFFA, which is negative as an
     * int but still unique.
     */
    public static final Tag DigitalSignaturesSequence = tag(0xFFFA, 0xFFFA);
    /**
     * 0xFFFC is stored as -4. Under compareTo it sorts between DigitalSignaturesSequence at 0xFFFA
     * and Item at 0xFFFE.
     */
    public static final Tag DataSetTrailingPadding = tag(0xFFFC, 0xFFFC);
    /**
     * 0xFFFE (-2) is the highest group here, so Item sorts last of all the constants. Its element
     * 0xE000 (-8192) gives the hash 0xFFFEE000.
     */
    public static final Tag Item = tag(0xFFFE, 0xE000);
}
