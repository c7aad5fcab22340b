/*
 * Marker interface with no methods; SdkCore holds its tracker through this type.
 */
package com.vellatia.sdk.core;

public interface Tracker {
}
