// Stand-in for the cloud-storage (NOS) Android client: upload settings.
package com.netease.cloud.nos.android.core;

import com.netease.cloud.nos.android.exception.InvalidChunkSizeException;
import com.netease.cloud.nos.android.exception.InvalidParameterException;

public class AcceleratorConf {
    int chunkSize = 128 * 1024;
    int chunkRetryCount = 2;
    int connectionTimeout = 10000;
    int soTimeout = 30000;

    /** Bytes sent per request, up to 4 MB. */
    public void setChunkSize(int chunkSize) throws InvalidChunkSizeException {
        if (chunkSize <= 0 || chunkSize > 4 * 1024 * 1024) {
            throw new InvalidChunkSizeException("chunk size out of range: " + chunkSize);
        }
        this.chunkSize = chunkSize;
    }

    /** How often a chunk is sent again after a network failure. */
    public void setChunkRetryCount(int count) throws InvalidParameterException {
        if (count < 0) {
            throw new InvalidParameterException("negative retry count: " + count);
        }
        this.chunkRetryCount = count;
    }

    public void setConnectionTimeout(int ms) throws InvalidParameterException {
        if (ms <= 0) {
            throw new InvalidParameterException("connection timeout must be positive: " + ms);
        }
        this.connectionTimeout = ms;
    }

    public void setSoTimeout(int ms) throws InvalidParameterException {
        if (ms <= 0) {
            throw new InvalidParameterException("read timeout must be positive: " + ms);
        }
        this.soTimeout = ms;
    }

    /** Nothing to refresh here: the client talks to the one host it is given. */
    public void setRefreshInterval(long ms) {
    }

    /** Nothing is monitored here: the client keeps no upload statistics. */
    public void setMonitorInterval(long ms) {
    }
}
