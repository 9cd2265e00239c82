/*
 * Pairs a success flag with a result text so one method can return both; the two values are set
 * only by the constructor and have no setters.
 */
package com.Branedor.PickinAndGrinninSongbook.globals;

public class operationResultString {
    private boolean wasSuccessful;
    private String resultString;

    public boolean isWasSuccessful() {
        return wasSuccessful;
    }

    public String getResultString() {
        return resultString;
    }

    public operationResultString(boolean wasSuccessful, String resultString) {
        this.wasSuccessful = wasSuccessful;
        this.resultString = resultString;
    }
}
