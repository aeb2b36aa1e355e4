package com.talromex.kuqi;

/**
 * Marker of the classes that share the app's constants; every value is written where it is used.
 */
public interface IConstants {
}
