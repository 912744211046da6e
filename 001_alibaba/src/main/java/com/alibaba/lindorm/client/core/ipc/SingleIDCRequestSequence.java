/*
 * Implements an IDC sequence of length one: every next, peek and list call returns the same single
 * IDC.
 */
package com.alibaba.lindorm.client.core.ipc;

import java.util.Collections;
import java.util.List;

/**
 * A sequence pinned to one IDC: every attempt, retries included, goes to the same IDC.
 */
public class SingleIDCRequestSequence implements IDCRequestSequence {

    private final String idc;

    public SingleIDCRequestSequence(String idc) {
        this.idc = idc;
    }

    @Override
    public String nextIDC() {
        return idc;
    }

    @Override
    public List<String> idcList() {
        return Collections.singletonList(idc);
    }

    @Override
    public List<String> currentIDCList() {
        return Collections.singletonList(idc);
    }

    @Override
    public String peek() {
        return idc;
    }

    @Override
    public int currentIDCIndex() {
        // Always 0, since the one IDC is both the first and the current one.
        return 0;
    }

    @Override
    public int size() {
        return 1;
    }
}
