/*
 * Declares no methods, so implementing it requires nothing.
 */
package com.netease.LSMediaRecord;

public interface VideoEncodeCallback {
}
