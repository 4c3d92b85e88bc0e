/*
 * Subclasses the Umeng push SDK's MessageProvider without adding or overriding anything.
 */
package com.norrevan.android.umeng;

import com.umeng.message.provider.MessageProvider;

public class message extends MessageProvider {
}
