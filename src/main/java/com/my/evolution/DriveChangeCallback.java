package com.my.evolution;

/**
 * Told of changes to the Drive files; GoogleApiWrapper takes one but does not call it.
 */
public interface DriveChangeCallback {
}
