/*
 * Holds a picked file's absolute path and the name taken from it, and carries both through a
 * Parcel so lists of them fit in an Intent result.
 */
package com.melnetro.mgfauditor.filepicker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file picked in NormalFilePickActivity: its absolute path and its name.
 */
public class NormalFile implements Parcelable {

    private String sPath;
    private String sName;

    public NormalFile(String sPath) {
        this.sPath = sPath;
        this.sName = Util.extractFileNameWithSuffix(sPath);
    }

    private NormalFile(Parcel pIn) {
        sPath = pIn.readString();
        sName = pIn.readString();
    }

    public String getPath() {
        return sPath;
    }

    public String getName() {
        return sName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pOut, int iFlags) {
        // Path is written before name, the same order the Parcel constructor reads them back;
        // changing one order without the other swaps the fields.
        pOut.writeString(sPath);
        pOut.writeString(sName);
    }

    public static final Parcelable.Creator<NormalFile> CREATOR = new Parcelable.Creator<NormalFile>() {
        @Override
        public NormalFile createFromParcel(Parcel pIn) {
            return new NormalFile(pIn);
        }

        @Override
        public NormalFile[] newArray(int iSize) {
            return new NormalFile[iSize];
        }
    };
}
