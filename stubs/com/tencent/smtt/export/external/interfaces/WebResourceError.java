// Stand-in for the Tencent X5 web view's resource error, reported when a page fails to load.
package com.tencent.smtt.export.external.interfaces;

public interface WebResourceError {
}
