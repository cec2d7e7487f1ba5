package com.milavia.sdk.base.interfaces;

/** Handed in by the game: receives each BI event the SDK reports. */
public interface BIInterface {
    void onBiCallback(String event, String json);
}
