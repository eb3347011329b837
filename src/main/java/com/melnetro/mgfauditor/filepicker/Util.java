package com.melnetro.mgfauditor.filepicker;

/**
 * File name helpers for the file picker.
 */
public class Util {

    /**
     * The last part of a path, with its extension; for example "/sdcard/Lab Report.pdf" gives
     * "Lab Report.pdf".
     */
    public static String extractFileNameWithSuffix(String sPath) {
        return sPath.substring(sPath.lastIndexOf('/') + 1);
    }
}
