/*
 * Pairs a title with a fixed ten-slot integer preset array.
 */
package com.garrorel.animeradio.data;

public class EQPreset {

    String title;
    int[] preset = new int[10];

}
