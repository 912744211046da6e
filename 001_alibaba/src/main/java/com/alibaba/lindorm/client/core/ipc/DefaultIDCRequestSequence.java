/*
 * Hands out IDC names from a fixed list in round-robin order, with currentPos as the only state;
 * nextIDC returns the current entry and advances, wrapping to 0 after the last one.
 */
package com.alibaba.lindorm.client.core.ipc;

import java.util.ArrayList;
import java.util.List;

/**
 * Return the idc in round robin sequence
 */
public class DefaultIDCRequestSequence implements IDCRequestSequence {

  final List<String> idcs;
  int currentPos = 0;

  public DefaultIDCRequestSequence(List<String> idcs) {
    this.idcs = idcs;
  }

  /**
   * Keeps only the first maxIdcs entries, as a subList view of the caller's list.
   */
  public DefaultIDCRequestSequence(List<String> idcs, int maxIdcs) {
    if (idcs.size() > maxIdcs) {
      this.idcs = idcs.subList(0, maxIdcs);
    } else {
      this.idcs = idcs;
    }
  }
  @Override
  public String nextIDC() {
    String idc = idcs.get(currentPos);
    currentPos = (currentPos + 1) % idcs.size();
    return idc;
  }

  /**
   * Calls nextIDC once per entry, so the position makes a full cycle and ends where it started;
   * with [a, b, c] at position 1 it returns [b, c, a] and leaves the position at 1.
   */
  @Override
  public List<String> idcList() {
    List<String> idcsToReturn = new ArrayList<>();
    for(int i = 0; i < idcs.size(); i++ ) {
      idcsToReturn.add(nextIDC());
    }
    return idcsToReturn;
  }

  /**
   * Same rotation as idcList, computed by index without changing currentPos.
   */
  @Override
  public List<String> currentIDCList() {
    List<String> idcsToReturn = new ArrayList<>();
    for(int i = 0; i < idcs.size(); i++) {
      idcsToReturn.add(idcs.get((currentPos + i) % idcs.size()));
    }
    return idcsToReturn;
  }

  @Override
  public String peek() {
    return idcs.get(currentPos);
  }

  @Override
  public int currentIDCIndex() {
    return currentPos;
  }

  @Override
  public int size() {
    return idcs.size();
  }
}
