package com.lorlebex.sdk.core;

import com.lorlebex.sdk.data.ScanResult2;
import com.lorlebex.sdk.data.StatusResult;

import java.util.List;

/**
 * Interface for reporting app scan result
 */
public interface ResultListener {
    /**
     * Invoked when app scan completed
     *
     * @param result
     */
    public void onAppResult(ScanResult2 result);

    /**
     * stat info
     * @param status
     */
    public void onStatusResult(StatusResult status);


    /**
     * Invoked when whole scan list completed
     * @param resultList
     */
    public void onResultsList(List<ScanResult2> resultList);
}
