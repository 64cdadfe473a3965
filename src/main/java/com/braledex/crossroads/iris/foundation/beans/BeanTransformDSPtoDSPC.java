/*
 * Pairs a byte array with a preferred-format string for one transform step. The array is stored
 * and returned as the same reference, so later changes to it are seen by every holder of this
 * bean.
 */
package com.braledex.crossroads.iris.foundation.beans;

public class BeanTransformDSPtoDSPC {
    private byte[] data;
    private String prefer;

    public BeanTransformDSPtoDSPC(byte[] data, String prefer) {
        this.data = data;
        this.prefer = prefer;
    }

    public final byte[] getData() {
        return data;
    }
    public final String getPreferred() {
        return prefer;
    }
}
