/*
 * Holds the drawable resource id the consent header falls back to when its image asset fails to
 * load.
 */
package com.garvovel.earthonline;

public abstract class DrawableRes {
  public static int earthWatercolorImage = 2131492867;
}
