package com.lorlebex.sdk.core;

import com.lorlebex.sdk.data.BaseResult;
import com.lorlebex.sdk.data.ScanResult2;

import java.util.List;

public class ScanResultHolder extends BaseResult {

    /**
     * Null until setResults is called.
     */
    List<ScanResult2> results;

    public List<ScanResult2> getResults() {
        return results;
    }

    public void setResults(List<ScanResult2> results) {
        this.results = results;
    }

}
