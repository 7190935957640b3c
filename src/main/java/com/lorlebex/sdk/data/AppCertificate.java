package com.lorlebex.sdk.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One signing certificate of an APK. Dates are seconds since the epoch. Stored as JSON under the
 * pem_* keys that AppInfoDataSource reads back.
 */
public class AppCertificate implements Serializable {

    @SerializedName("pem_issuer")
    private String pemIssuer;
    @SerializedName("pem_serial")
    private String pemSerialNumber;
    @SerializedName("pem_start")
    private long pemStartDate;
    @SerializedName("pem_expire")
    private long pemExpiredDate;

    public void setPemIssuer(String pemIssuer) {
        this.pemIssuer = pemIssuer;
    }

    public void setPemSerialNumber(String pemSerialNumber) {
        this.pemSerialNumber = pemSerialNumber;
    }

    public void setPemStartDate(long pemStartDate) {
        this.pemStartDate = pemStartDate;
    }

    public void setPemExpiredDate(long pemExpiredDate) {
        this.pemExpiredDate = pemExpiredDate;
    }
}
