/*
 * Holds one defect record as fourteen text fields, each read and written through a matching getter
 * and setter pair; no constructor or other logic sets or checks any of them.
 */
package com.melnetro.mgfauditor;

/**
 * One defect, or one defect type, in the defect lists of AuditWorkmanshipReview and DefectDetails.
 */
public class information {
    /**
     * Every field is a String, numbers such as count, sampleNo and position included, so callers
     * must parse them, and a field that is never set stays null. The fields are package-private,
     * so code in this package can also read or write them directly, bypassing the accessors.
     */
    String nature,defectType,defectTypeLabel,defectCode,defectCodeLabel,defectArea,defectAreaLabel,picture,sampleNo,defectIndex,addDefect,count,id,position;

    public String getNature() {
        return nature;
    }

    public void setNature(String nature) {
        this.nature = nature;
    }

    public String getDefectType() {
        return defectType;
    }

    public void setDefectType(String defectType) {
        this.defectType = defectType;
    }

    public String getDefectTypeLabel() {
        return defectTypeLabel;
    }

    public void setDefectTypeLabel(String defectTypeLabel) {
        this.defectTypeLabel = defectTypeLabel;
    }

    public String getDefectCode() {
        return defectCode;
    }

    public void setDefectCode(String defectCode) {
        this.defectCode = defectCode;
    }

    public String getDefectCodeLabel() {
        return defectCodeLabel;
    }

    public void setDefectCodeLabel(String defectCodeLabel) {
        this.defectCodeLabel = defectCodeLabel;
    }

    public String getDefectArea() {
        return defectArea;
    }

    public void setDefectArea(String defectArea) {
        this.defectArea = defectArea;
    }

    public String getDefectAreaLabel() {
        return defectAreaLabel;
    }

    public void setDefectAreaLabel(String defectAreaLabel) {
        this.defectAreaLabel = defectAreaLabel;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getSampleNo() {
        return sampleNo;
    }

    public void setSampleNo(String sampleNo) {
        this.sampleNo = sampleNo;
    }

    public String getDefectIndex() {
        return defectIndex;
    }

    public void setDefectIndex(String defectIndex) {
        this.defectIndex = defectIndex;
    }

    public String getAddDefect() {
        return addDefect;
    }

    public void setAddDefect(String addDefect) {
        this.addDefect = addDefect;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * position is text like the rest; nothing here ties it to a list index or checks its range.
     */
    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
