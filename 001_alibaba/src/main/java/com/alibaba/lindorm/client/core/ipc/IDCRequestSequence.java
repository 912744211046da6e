package com.alibaba.lindorm.client.core.ipc;

import java.util.List;

/**
 * The order in which one request tries the IDCs: peek gives the IDC of the current attempt and
 * nextIDC moves on to the following one.
 */
public interface IDCRequestSequence {

    String nextIDC();

    List<String> idcList();

    List<String> currentIDCList();

    String peek();

    int currentIDCIndex();

    int size();
}
