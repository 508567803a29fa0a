/*
 * Declares an empty final class that holds no members or state.
 */
package com.example.thermalsensorpath;

public final /* synthetic */ class ThermalSensorPath$$ExternalSyntheticBackport0 {
}
