/*
 * Groups a table's entity descriptors by state once, in the constructor. It keeps an unmodifiable
 * view of all of them, the single active one, and unmodifiable building, archived and disabled
 * lists. A name-keyed map of all entities is built lazily on first request and then reused.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.exception.LindormException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LindormEntities {

  private final List<LindormEntityDescriptor> entities;

  private LindormEntityDescriptor activeEntity;

  private List<LindormEntityDescriptor> building;
  private List<LindormEntityDescriptor> archived;
  private List<LindormEntityDescriptor> disabled;
  private Map<String, LindormEntityDescriptor> entitiesMap = null;

  public LindormEntities(List<LindormEntityDescriptor> entities) throws LindormException {
    // unmodifiableList wraps the caller's list as a view, so later changes to that list show
    // through here. The groups computed by init stay as they were.
    this.entities = Collections.unmodifiableList(entities);
    init();
  }

  @Override
  public String toString() {
    return "active:" + activeEntity + ", all=" + entities.size() + "@" + entities;
  }

  public boolean hasEntity() {
    return !entities.isEmpty();
  }

  public List<LindormEntityDescriptor> getAllEntities() {
    return entities;
  }

  public Map<String, LindormEntityDescriptor> getAllEntitiesAsMap() {
    // Built on first call without synchronization. If two entities share a name, the later one in
    // the list wins.
    if (entitiesMap == null) {
      entitiesMap = new HashMap<String, LindormEntityDescriptor>();
      for (LindormEntityDescriptor desc : entities) {
        entitiesMap.put(desc.getEntityName(), desc);
      }
    }
    return entitiesMap;
  }

  public LindormEntityDescriptor getActiveEntity() {
    return activeEntity;
  }

  public List<LindormEntityDescriptor> getBuildingEntities() {
    return building;
  }

  public List<LindormEntityDescriptor> getArchivedEntities() {
    return archived;
  }

  public List<LindormEntityDescriptor> getDisabledEntities() {
    return disabled;
  }

  private void init() {
    List<LindormEntityDescriptor> tmpBuilding = new ArrayList<LindormEntityDescriptor>();
    List<LindormEntityDescriptor> tmpArchived = new ArrayList<LindormEntityDescriptor>();
    List<LindormEntityDescriptor> tmpDisabled = new ArrayList<LindormEntityDescriptor>();
    for (LindormEntityDescriptor e : entities) {
      // Every descriptor must have its state set, since switching on a null enum throws
      // NullPointerException. If several are ACTIVE the last one wins; if none is, activeEntity
      // stays null.
      switch (e.getState()) {
      case BUILDING:
        tmpBuilding.add(e);
        break;
      case ACTIVE:
        activeEntity = e;
        break;
      case ARCHIVED:
        tmpArchived.add(e);
        break;
      case DISABLED:
        tmpDisabled.add(e);
        break;
      }
    }
    // make immutable
    building = Collections.unmodifiableList(tmpBuilding);
    archived = Collections.unmodifiableList(tmpArchived);
    disabled = Collections.unmodifiableList(tmpDisabled);
  }

}
