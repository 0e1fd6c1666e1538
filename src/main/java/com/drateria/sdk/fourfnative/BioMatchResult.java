/*
 * Holds a match outcome in four mutable fields, each read and written through plain accessors that
 * apply no checks or conversion.
 */
package com.drateria.sdk.fourfnative;

/**
 * Result holder passed to and returned by the native BioMatch call; unset fields stay 0, 0.0f or
 * null.
 */
public class BioMatchResult {

    private int authorized;
    private int errorNumber;
    private float score;
    /**
     * The setter stores and the getter returns this same array reference without copying, so any
     * change to the array is seen by every holder of it.
     */
    private byte[] updatedGallery;

    public int getAuthorized() {
        return authorized;
    }

    public void setAuthorized(int authorized) {
        this.authorized = authorized;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    public void setErrorNumber(int errorNumber) {
        this.errorNumber = errorNumber;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public void setUpdatedGallery(byte[] newGallery) {
        this.updatedGallery = newGallery;
    }

    public byte[] getUpdatedGallery() {
        return updatedGallery;
    }
}
