/*
 * Callback for a float value at an int index, plus an on/off toggle.
 */
package com.garrorel.animeradio.adapters;

public interface EQUpdateListener {
    void onChangeEQ(int eq, float value);

    void onEQEnabled(boolean enabled);
}
