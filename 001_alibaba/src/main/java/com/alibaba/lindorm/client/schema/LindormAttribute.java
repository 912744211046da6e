/*
 * A named string attribute with an optional value and comment, serialized as three strings after
 * the versioned base data. Identity is the name alone: equals and hashCode ignore value and
 * comment. That is what lets checkDuplicateAttributes spot two entries sharing a name through a
 * HashSet.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LindormAttribute extends VersionedObjectWithAttributes {
  private String name;
  private String value;
  private String comment;
  
  /**
   * Leaves every field null so readFrom can fill the object from a stream.
   */
  public LindormAttribute() {
    
  }

  public LindormAttribute(String name, String value) throws IllegalRequestException {
    this(name, value, null);
  }

  public LindormAttribute(String name, String value, String comment) throws IllegalRequestException {
    // The name is checked before anything else, so an attribute can't be built with a null or
    // empty name through these constructors, while value and comment may be null.
    SchemaUtils.checkNullOrEmpty(name, "Attribute name");
    this.name = name;
    this.value = value;
    // A null comment is allowed; otherwise at most 256 characters, e.g. a 257-character comment
    // throws with both lengths in the message.
    if (comment != null && comment.length() > 256) {
      throw new IllegalRequestException("Too long comment for attribute (" + name + ", " + value + "), max size is "
          + 256 + ", but has " + comment.length());
    }
    this.comment = comment;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public String getComment() {
    return comment;
  }

  @Override
  public void writeTo(DataOutput out) throws IOException {
    // Base-class data goes first; readFrom must read base, name, value, comment in exactly this
    // order.
    super.writeTo(out);
    WritableUtils.writeString(out, name);
    WritableUtils.writeString(out, value);
    WritableUtils.writeString(out, comment);
  }

  @Override
  public void readFrom(DataInput in) throws IOException {
    super.readFrom(in);
    name = WritableUtils.readString(in);
    value = WritableUtils.readString(in);
    comment = WritableUtils.readString(in);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    // instanceof already rejects null, so the explicit null check adds nothing beyond clarity.
    if (obj == null || !(obj instanceof LindormAttribute)) {
      return false;
    }
    LindormAttribute other = (LindormAttribute) obj;
    if (!this.name.equals(other.name)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "(" + name + "=" + value + ")";
  }
  
  public static void checkDuplicateAttributes(List<LindormAttribute> attrs) throws IllegalRequestException {
    if (attrs == null || attrs.isEmpty()) {
      return;
    }
    Set<LindormAttribute> tmp = new HashSet<LindormAttribute>();
    for (LindormAttribute attr : attrs) {
      // add returns false when an attribute with the same name is already in the set, so the
      // second occurrence, e.g. ("a","1") after ("a","2"), throws. A null or empty list passes.
      if (!tmp.add(attr)) {
        throw new IllegalRequestException("Found duplicate attribute name : " + attr.getName());
      }
    }
  }
}
