/*
 * Builds DICOM datasets and hands them to the network and file helpers. A Modality Worklist query
 * is put together on a new thread and passed to FindScu, whose results and errors come back
 * through the QueryCallback. A screenshot bitmap is wrapped with patient, device and
 * ultrasound-region attributes and written by DicomMediaWriter. An echo through DicomClient tests
 * a server. The three public entry points share no state and need no call order; only the worklist
 * query returns before its work is done.
 */
package app.dicom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import app.common.DicomSettings;

import com.calnozo.wirelessusg.AppSettings;
import com.calnozo.wirelessusg.Patient;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.IncompatibleConnectionException;
import org.dcm4che3.util.UIDUtils;

public abstract class DicomHelper {
    public static String HOST_KEY = "DCM_HOST";

    /**
     * Looks up the standard VR for the tag in the element dictionary, with a null private creator,
     * so callers give only tag and value. An empty value makes the key a return key that the
     * server fills in rather than a match condition.
     */
    private static void putString(Attributes attributes, int tag, String value){
        attributes.setString(tag, ElementDictionary.vrOf(tag, null), value);
    }

    public static void queryWorklistAsync(
            final Context context,
            final String serverHost,
            final int serverPort,
            final String calledAET,
            final String callingAET,

            final String patientNameKeyword,
            final String patientRoot,
            final String studyDateFrom,
            final String studyDateTo,
            final String physicianName,
            final QueryCallback queryCallback){

        // The query runs on its own thread so the caller is not held up by the network exchange.
        // Results and errors reach queryCallback on this background thread, and the method returns
        // as soon as the thread is started.
        Thread queryThread = new Thread(){
            @Override
            public void run() {
                super.run();
                Attributes attributes = new Attributes();
                try {
                    //PATIENT INFORMATION
                    putString(attributes, Tag.PatientName, "*"+patientNameKeyword+"*");
                    putString(attributes, Tag.PatientSex, "");
                    putString(attributes, Tag.PatientAge, "");
                    putString(attributes, Tag.PatientID, patientRoot);
                    putString(attributes, Tag.PatientBirthDate, "");

                    //ORDER INFORMATION
                    putString(attributes, Tag.Modality, "");
                    putString(attributes, Tag.StudyInstanceUID, "");
                    putString(attributes, Tag.SeriesInstanceUID, "");
                    putString(attributes, Tag.SOPInstanceUID, "");
                    putString(attributes, Tag.AccessionNumber, "");
                    putString(attributes, Tag.RequestedProcedureID, "");
                    putString(attributes, Tag.RequestingPhysician, "");
                    putString(attributes, Tag.ReferringPhysicianName, "");
                    putString(attributes, Tag.MedicalAlerts, "");
                    putString(attributes, Tag.Allergies, "");

                    //EXAM INFORMATION
                    Attributes vattributes = new Attributes();
                    vattributes.setString(Tag.Modality, ElementDictionary.vrOf(Tag.Modality, null),"");           //SCHEDULED_PROCEDURE_SEQUENCE - MODALITY
                    vattributes.setString(Tag.ScheduledProcedureStepID, ElementDictionary.vrOf(Tag.ScheduledProcedureStepID, null), "");                   //SCHEDULED_PROCEDURE_SEQUENCE - SCHEDULED PROCEDURE STEP ID
                    vattributes.setString(Tag.ScheduledProcedureStepDescription, ElementDictionary.vrOf(Tag.ScheduledProcedureStepDescription, ""),""); //SCHEDULED_PROCEDURE_SEQUENCE - SCHEDULED PROCEDURE DESCRIPTION
                    // Builds a DICOM date range: from A and to B gives A-B, an empty to leaves
                    // just A, and an empty from with a to of B gives -B, meaning up to B.
                    String dateRange = studyDateFrom;
                    if (!studyDateTo.isEmpty()) dateRange += "-"+studyDateTo;
                    vattributes.setString(Tag.ScheduledProcedureStepStartDate, VR.DA, dateRange);         //SCHEDULE PROCEDURE STEP START DATE
                    vattributes.setString(Tag.ScheduledProcedureStepStartTime, VR.TM, "");         //SCHEDULE PROCEDURE STEP START TIME
                    vattributes.setString(Tag.ScheduledPerformingPhysicianName, ElementDictionary.vrOf(Tag.ScheduledPerformingPhysicianName, null), physicianName);              //SCHEDULED_PROCEDURE_SEQUENCE - SCHEDULED PERFORMING PHYSICIAN NAME
                    vattributes.setString(Tag.ScheduledStationName, ElementDictionary.vrOf(Tag.ScheduledStationName, null),"");
                    vattributes.setString(Tag.RequestedContrastAgent, ElementDictionary.vrOf(Tag.RequestedContrastAgent, null),"");
                    vattributes.setString(Tag.ScheduledStationAETitle, ElementDictionary.vrOf(Tag.ScheduledStationAETitle, null),"");   //SCHEDULED_PROCEDURE_SEQUENCE - SCHEDULED STATION AE TITLE
                    vattributes.setString(Tag.ScheduledProcedureStepLocation, ElementDictionary.vrOf(Tag.ScheduledProcedureStepLocation, null),"");
                    vattributes.setString(Tag.PreMedication, ElementDictionary.vrOf(Tag.PreMedication, null),"");
                    vattributes.setString(Tag.CommentsOnTheScheduledProcedureStep, ElementDictionary.vrOf(Tag.CommentsOnTheScheduledProcedureStep, null),"");
                    // The sequence element is created empty first so that getSequence has a
                    // sequence to return, into which the one item above is added.
                    attributes.setNull(Tag.ScheduledProcedureStepSequence, ElementDictionary.vrOf(Tag.ScheduledProcedureStepSequence, null));
                    attributes.getSequence(Tag.ScheduledProcedureStepSequence).add(vattributes);

                    // Fuzzy matching is off here, so FindScu adds no extended negotiation.
                    FindScu.findWorklist(serverHost, serverPort, calledAET, callingAET, false, attributes, queryCallback);
                } catch (Exception e) {
                    if (queryCallback != null) queryCallback.onError(e);
                    e.printStackTrace();
                }
            }
        };
        queryThread.start();
    }

    /**
     * Writes one bitmap as a single-frame DICOM file, then asks the media scanner to index it. A
     * write failure is only logged, and no broadcast is sent for the file then.
     */
    public static void saveScreenshotDicom(final Context context,
                                           final Bitmap bitmap,
                                           final String filename,
                                           final Patient patient,
                                           final float roi_h){
        // The writer takes a list of frames, so the one bitmap goes in as a single frame.
        List<Bitmap> bitmaps = new ArrayList<>();
        bitmaps.add(bitmap);
        File dcmFile = new File(filename);
        DicomMediaWriter mediaWriter = new DicomMediaWriter();
        mediaWriter.setPatient(patient);
        // New UIDs under these roots on each call make every screenshot a separate series and
        // instance.
        mediaWriter.setString(Tag.SeriesInstanceUID, UIDUtils.createUID("1.3"));
        mediaWriter.setString(Tag.SOPInstanceUID, UIDUtils.createUID("1.4"));
        mediaWriter.setString(Tag.InstitutionName, DicomSettings.getDcm1Hospital());
        mediaWriter.setString(Tag.Manufacturer, "ExampleMed");
        mediaWriter.setString(Tag.ManufacturerModelName, AppSettings.getStationName());
        mediaWriter.setString(Tag.DeviceSerialNumber, AppSettings.getDeviceSerial());
        mediaWriter.setString(Tag.SoftwareVersions, "WirelessUSG " + DicomSettings.getAppVersion(context));

        // One ultrasound region spans the whole image, from pixel 0,0 to its width and height, so
        // a measurement anywhere on the bitmap uses the same scale.
        Attributes regionAttrs = new Attributes();
        regionAttrs.setInt(Tag.RegionSpatialFormat, VR.US, 1);// 2D
        regionAttrs.setInt(Tag.RegionDataType, VR.US, 1);
        regionAttrs.setInt(Tag.RegionFlags, VR.UL, 2);
        regionAttrs.setInt(Tag.RegionLocationMinX0, VR.UL, 0);
        regionAttrs.setInt(Tag.RegionLocationMinY0, VR.UL, 0);
        regionAttrs.setInt(Tag.RegionLocationMaxX1, VR.UL, bitmap.getWidth());
        regionAttrs.setInt(Tag.RegionLocationMaxY1, VR.UL, bitmap.getHeight());
        // Reference pixel 1,1 is given physical value 0 on both axes, the origin the deltas below
        // count from.
        regionAttrs.setInt(Tag.ReferencePixelX0, VR.SL, 1);
        regionAttrs.setInt(Tag.ReferencePixelY0, VR.SL, 1);
        regionAttrs.setInt(Tag.PhysicalUnitsXDirection, VR.US, 3);// centimeters
        regionAttrs.setInt(Tag.PhysicalUnitsYDirection, VR.US, 3);// centimeters
        regionAttrs.setFloat(Tag.ReferencePixelPhysicalValueX, VR.FD, 0f);
        regionAttrs.setFloat(Tag.ReferencePixelPhysicalValueY, VR.FD, 0f);
        // Both axes use the same spacing, roi_h divided by ten: an roi_h of 50 gives 5.0 per pixel
        // in the units set above.
        regionAttrs.setFloat(Tag.PhysicalDeltaX, VR.FD, roi_h / 10f);
        regionAttrs.setFloat(Tag.PhysicalDeltaY, VR.FD, roi_h / 10f);
        // TransducerFrequency holds the depth times 1000, truncated to an int, taken from the
        // calibrated depth when calibration is set: a depth of 4.5 is stored as 4500.
        if (AppSettings.isCalibrated()) regionAttrs.setInt(Tag.TransducerFrequency, VR.UL, (int)(AppSettings.getCalibratedDepth()*1000f)); // depth
        else regionAttrs.setInt(Tag.TransducerFrequency, VR.UL, (int)(AppSettings.getDepth()*1000f)); // depth
        mediaWriter.setSequence(Tag.SequenceOfUltrasoundRegions, regionAttrs);

        try { mediaWriter.write(bitmaps, dcmFile, DicomMediaWriter.DEFAULT_FORMAT);
            context.sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+dcmFile.getAbsolutePath()))); }
        catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Returns true only when the echo result reports zero warnings. Any of the four caught
     * exception types is logged and gives false, while other exceptions reach the caller.
     */
    public static boolean verifyConnection(final Context context,
                                           final String serverHost,
                                           final int serverPort,
                                           final String calledAET,
                                           final String callingAET,
                                           final String srcAET){
        File storageDir = new File(context.getExternalFilesDir(null), "dcm");
        try {
            DicomClient dicomClient = new DicomClient(serverHost, serverPort, calledAET, storageDir);
            if (dicomClient.echo(callingAET, srcAET).getWarnings() == 0){
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IncompatibleConnectionException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return false;
    }
}
