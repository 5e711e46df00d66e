/*
 * Keeps string and boolean settings (addresses, ports, titles, patient names and dates) in public
 * static fields that mirror a PrefStore. loadSettings copies every stored value into the fields.
 * Each setter writes one value to both PrefStore and its field. Getters read only the fields, so
 * they return the initial "" or false until loadSettings or a setter has run. Only loadSettings
 * gives PrefStore a real Context; the setters pass null. Assigning a field directly changes what
 * the getters return but leaves PrefStore as it was.
 */
package app.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.device.PrefStore;

/**
 * Abstract with only static members, so the language allows no direct instance and all state is
 * shared process-wide.
 */
public abstract class DicomSettings {
    public static String dcm1Hospital = "";
    public static String dcm1Ip = "";
    public static String dcm1Physician = "";
    public static String dcm1TheAeTitle = "";
    public static String dcm2AeTitle = "";
    public static String dcm2Ip = "";
    public static String dcm2Port = "";
    /**
     * dcm2TheAeTitle and mwlTheAeTitle have no getter or setter here, and loadSettings is their
     * only writer in this class.
     */
    public static String dcm2TheAeTitle = "";
    public static boolean dcm2Delete = false;
    public static String endDate = "";
    /**
     * The key fields are not final. Reassigning one changes which PrefStore entry both
     * loadSettings and the matching setter use, while the other settings use literal keys written
     * inside those methods.
     */
    public static String endDateKey = "END_DATE";
    public static String mwlAeTitle = "";
    public static String mwlIp = "";
    public static String mwlPort = "";
    public static String mwlTheAeTitle = "";
    public static String patientId = "";
    public static String patientIdKey = "PATIENT_ID";
    public static String patientName = "";
    public static String patientNameKey = "PATIENT_NAME";
    public static String physician = "";
    public static String physicianKey = "PHYSICIAN";
    public static String startDate = "";
    public static String startDateKey = "START_DATE";
    public static String storePatientIdKey = "STORE_PATIENT_ID";
    public static String storePatientNameKey = "STORE_PATIENT_NAME";
    public static String storePhysicianKey = "STORE_PHYSICIAN";
    public static String storeStudyDateKey = "STORE_STUDY_DATE";
    /**
     * The stored* group lives under separate STORE_ keys, so it persists apart from patientId,
     * patientName, physician and the dates, and writing one group never touches the other.
     */
    public static String storedPatientId = "";
    public static String storedPatientName = "";
    public static String storedPhysician = "";
    public static String storedStudyDate = "";

    /**
     * Looks up this app's own package with flags 0 and returns its versionName. If the lookup
     * throws NameNotFoundException, it prints the trace and returns "" instead.
     */
    public static String getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();

        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }

        return packageInfo.versionName;
    }

    /**
     * Getters never consult PrefStore, so each is only as fresh as the last loadSettings, setter
     * or direct assignment.
     */
    public static boolean getDcm2Delete() {
        return dcm2Delete;
    }

    public static String getDcm1Hospital() {
        return dcm1Hospital;
    }

    public static String getDcm1Ip() {
        return dcm1Ip;
    }

    public static String getDcm1Physician() {
        return dcm1Physician;
    }

    public static String getDcm1TheAeTitle() {
        return dcm1TheAeTitle;
    }

    public static String getDcm2AeTitle() {
        return dcm2AeTitle;
    }

    public static String getDcm2Ip() {
        return dcm2Ip;
    }

    public static String getDcm2Port() {
        return dcm2Port;
    }

    public static String getEndDate() {
        return endDate;
    }

    public static String getMwlAeTitle() {
        return mwlAeTitle;
    }

    public static String getMwlIp() {
        return mwlIp;
    }

    public static String getMwlPort() {
        return mwlPort;
    }

    public static String getPatientId() {
        return patientId;
    }

    public static String getPatientName() {
        return patientName;
    }

    public static String getPhysician() {
        return physician;
    }

    public static String getStartDate() {
        return startDate;
    }

    public static String getStoredPatientId() {
        return storedPatientId;
    }

    public static String getStoredPatientName() {
        return storedPatientName;
    }

    public static String getStoredPhysician() {
        return storedPhysician;
    }

    public static String getStoredStudyDate() {
        return storedStudyDate;
    }

    /**
     * Does nothing when either argument is null. Otherwise it asks the "input_method" service (the
     * value of Context.INPUT_METHOD_SERVICE) to hide the keyboard attached to editText's window,
     * with flags 0.
     */
    public static void hideKeyboard(EditText editText, Context context) {
        if (editText != null && context != null) {
            ((InputMethodManager)context.getSystemService("input_method")).hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

    }

    /**
     * Must run with a usable Context before the getters reflect stored values. A missing key
     * yields "" (or false for dcm2Delete), so on first run every field keeps its initial value.
     */
    public static void loadSettings(Context context) {
        PrefStore prefs = PrefStore.getInstance(context);
        mwlTheAeTitle = prefs.getString("MWL_THE_AE_TITLE", "");
        mwlAeTitle = prefs.getString("MWL_AE_TITLE", "");
        mwlIp = prefs.getString("MWL_IP", "");
        mwlPort = prefs.getString("MWL_PORT", "");
        dcm1TheAeTitle = prefs.getString("DCM1_THE_AE_TITLE", "");
        dcm1Hospital = prefs.getString("DCM1_HOSPITAL", "");
        dcm1Ip = prefs.getString("DCM1_IP", "");
        dcm1Physician = prefs.getString("DCM1_PHYSICIAN", "");
        dcm2TheAeTitle = prefs.getString("DCM2_THE_AE_TITLE", "");
        dcm2AeTitle = prefs.getString("DCM2_AE_TITLE", "");
        dcm2Ip = prefs.getString("DCM2_IP", "");
        dcm2Port = prefs.getString("DCM2_PORT", "");
        dcm2Delete = prefs.getBoolean("DCM2_DELETE", false);
        // From here the keys come from the mutable key fields rather than literals.
        startDate = prefs.getString(startDateKey, "");
        endDate = prefs.getString(endDateKey, "");
        patientId = prefs.getString(patientIdKey, "");
        patientName = prefs.getString(patientNameKey, "");
        physician = prefs.getString(physicianKey, "");
        storedStudyDate = prefs.getString(storeStudyDateKey, "");
        storedPatientId = prefs.getString(storePatientIdKey, "");
        storedPatientName = prefs.getString(storePatientNameKey, "");
        storedPhysician = prefs.getString(storePhysicianKey, "");
    }

    /**
     * This setter and most others write to PrefStore before updating the field, so if the write
     * throws, the field keeps its old value.
     */
    public static void setDcm1Hospital(String value) {
        PrefStore.getInstance((Context)null).putString("DCM1_HOSPITAL", value);
        dcm1Hospital = value;
    }

    public static void setDcm1Ip(String value) {
        PrefStore.getInstance((Context)null).putString("DCM1_IP", value);
        dcm1Ip = value;
    }

    public static void setDcm1Physician(String value) {
        PrefStore.getInstance((Context)null).putString("DCM1_PHYSICIAN", value);
        dcm1Physician = value;
    }

    public static void setDcm1TheAeTitle(String value) {
        PrefStore.getInstance((Context)null).putString("DCM1_THE_AE_TITLE", value);
        dcm1TheAeTitle = value;
    }

    public static void setDcm2AeTitle(String value) {
        PrefStore.getInstance((Context)null).putString("DCM2_AE_TITLE", value);
        dcm2AeTitle = value;
    }

    public static void setDcm2Delete(boolean value) {
        PrefStore.getInstance((Context)null).putBoolean("DCM2_DELETE", value);
        dcm2Delete = value;
    }

    public static void setDcm2Ip(String value) {
        PrefStore.getInstance((Context)null).putString("DCM2_IP", value);
        dcm2Ip = value;
    }

    public static void setDcm2Port(String value) {
        PrefStore.getInstance((Context)null).putString("DCM2_PORT", value);
        dcm2Port = value;
    }

    /**
     * setEndDate, setPatientId, setPatientName, setPhysician and setStartDate update the field
     * first. A failing write therefore leaves the field changed while PrefStore still holds the
     * old value.
     */
    public static void setEndDate(String value) {
        endDate = value;
        PrefStore.getInstance((Context)null).putString(endDateKey, value);
    }

    public static void setMwlAeTitle(String value) {
        PrefStore.getInstance((Context)null).putString("MWL_AE_TITLE", value);
        mwlAeTitle = value;
    }

    public static void setMwlIp(String value) {
        PrefStore.getInstance((Context)null).putString("MWL_IP", value);
        mwlIp = value;
    }

    public static void setMwlPort(String value) {
        PrefStore.getInstance((Context)null).putString("MWL_PORT", value);
        mwlPort = value;
    }

    public static void setPatientId(String value) {
        patientId = value;
        PrefStore.getInstance((Context)null).putString(patientIdKey, value);
    }

    public static void setPatientName(String value) {
        patientName = value;
        PrefStore.getInstance((Context)null).putString(patientNameKey, value);
    }

    public static void setPhysician(String value) {
        physician = value;
        PrefStore.getInstance((Context)null).putString(physicianKey, value);
    }

    public static void setStartDate(String value) {
        startDate = value;
        PrefStore.getInstance((Context)null).putString(startDateKey, value);
    }

    public static void setStoredPatientId(String value) {
        PrefStore.getInstance((Context)null).putString(storePatientIdKey, value);
        storedPatientId = value;
    }

    public static void setStoredPatientName(String value) {
        PrefStore.getInstance((Context)null).putString(storePatientNameKey, value);
        storedPatientName = value;
    }

    public static void setStoredPhysician(String value) {
        PrefStore.getInstance((Context)null).putString(storePhysicianKey, value);
        storedPhysician = value;
    }

    public static void setStoredStudyDate(String value) {
        PrefStore.getInstance((Context)null).putString(storeStudyDateKey, value);
        storedStudyDate = value;
    }

    /**
     * Unlike hideKeyboard it has no null checks, so a null context or view throws. It first asks
     * to hide the keyboard for view's window. Only when that call returns true does it show the
     * keyboard for view again and return true; otherwise it returns false.
     */
    public static boolean toggleSoftInput(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService("input_method");
        if (inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0)) {
            inputMethodManager.showSoftInput(view, 0);
            return true;
        } else {
            return false;
        }
    }
}
