package com.netease.LSMediaRecord;

/**
 * Marker interface with no methods.
 */
public interface RecordCallback2 {
}
