/*
 * Carries the identity of one traced request (random id, start time, ip, uuid) plus its SQL text
 * and a sampled flag, and offers two encodings. The text form joins name_value pairs with
 * semicolons and covers only the four identity fields, so sqlStr and isSampled are lost on a
 * string round trip. The binary form writes the base-class attributes and then every field in a
 * fixed order. serializeToBytes and parseFrom wrap it in in-memory streams and turn any failure
 * into LindormException. Equality compares the four identity fields, and a null matches only a
 * null.
 */
package com.alibaba.lindorm.client.schema.traceinfo;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public class RequestSignature extends VersionedObjectWithAttributes {

    /**
     * Separates name_value pairs in the text form; each pair is then split on the underscore.
     */
    private final static String ELEMENT_SEPARATOR  = ";";
    private final static String OWNER_SYMBOL_TAG   = "_";
    private final static String IP_SEPARATOR       = ".";
    
    /**
     * The constant names double as the keys in the text form, so renaming a constant changes the
     * format.
     */
    private static enum ELEMENT_NAME {
        id, uuid, startTime, ip;
    }
    
    /**
     * Boxed so that null can mean absent: absent fields are skipped in the text form and written
     * as -1 in the binary form.
     */
    private Long                randomId;

    private Long                queryStartTime;
    
    private String              ip;
    
    private String              uuid;
    
    private String              sqlStr;
    
    /**
     * Carried only by the binary form and ignored by equals.
     */
    private boolean             isSampled          = false;
    
    public RequestSignature() {
        // Do nothing
    }
    
    public RequestSignature(long randomId) {
        this.randomId = randomId;
    }
    
    public void setRandomId(long randomId) {
        this.randomId = randomId;
    }
    
    public Long getRandomId() {
        return this.randomId;
    }
    
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }
    
    public String getUUID() {
        return uuid;
    }
    
    public void setQueryStartTime(long startTime) {
        this.queryStartTime = startTime;
    }
    
    public Long getQueryStartTime() {
        return this.queryStartTime;
    }
    
    public void setIp(String ip) {
        this.ip = ip;
    }
    
    public String getIp() {
        return this.ip;
    }
    
    private long ipToLongFast(String ipAddress) {
        String[] octets = ipAddress.split("\\.");
        return (Long.parseLong(octets[0]) << 24) + (Integer.parseInt(octets[1]) << 16)
               + (Integer.parseInt(octets[2]) << 8) + Integer.parseInt(octets[3]);
    }
    
    public void setSqlStr(String sqlStr) {
        // Null, empty, or text of up to 1000 characters is stored as given; longer text is cut to
        // its first 1000 characters, so a 1500-character string keeps characters 0 to 999.
        if (StringUtils.isNullOrEmpty(sqlStr)
            || (null != sqlStr && sqlStr.length() <= 1000)) {
            this.sqlStr = sqlStr;
        } else {
            this.sqlStr = sqlStr.substring(0, 1000);
        }
    }
    
    public String getSqlStr() {
        return this.sqlStr;
    }
    
    public boolean isSampled() {
        return isSampled;
    }
    
    public void setSampled(boolean sampled) {
        isSampled = sampled;
    }
    
    ///////////////////////
    // Serialize as String
    ///////////////////////
    public String serializeToString() {
        StringBuilder str = new StringBuilder();
        // Tracks whether a separator is needed, so none appears before the first present field
        // even when id is absent.
        boolean firstElem = true;
        
        // Fields appear in the order id, startTime, ip, uuid: id 7, startTime 100 and uuid u1 give
        // id_7;startTime_100;uuid_u1, and with every field null the result is the empty string.
        if (this.randomId != null) {
            str.append(RequestSignature.ELEMENT_NAME.id);
            str.append("_");
            str.append(this.randomId);
            firstElem = false;
        }
        
        if (this.queryStartTime != null) {
            if (!firstElem) {
                str.append(RequestSignature.ELEMENT_SEPARATOR);
            }
            
            str.append(RequestSignature.ELEMENT_NAME.startTime);
            str.append("_");
            str.append(this.queryStartTime);
            firstElem = false;
        }
        
        if (this.ip != null) {
            if (!firstElem) {
                str.append(RequestSignature.ELEMENT_SEPARATOR);
            }
            
            str.append(RequestSignature.ELEMENT_NAME.ip);
            str.append("_");
            str.append(this.ip);
            firstElem = false;
        }
        
        if (this.uuid != null) {
            if (!firstElem) {
                str.append(RequestSignature.ELEMENT_SEPARATOR);
            }
            
            str.append(RequestSignature.ELEMENT_NAME.uuid);
            str.append("_");
            str.append(this.uuid);
            firstElem = false;
        }
        
        return str.toString();
    }
    
    public static RequestSignature deserializeFormString(String requestSignature) {
        // Pairs may come in any order and unknown names are skipped; a later pair with the same
        // name overwrites an earlier one.
        String[] parameters = requestSignature.split(RequestSignature.ELEMENT_SEPARATOR);
        String[] kv = null;
        // An empty input splits into one empty piece that matches no name, giving a signature with
        // every field null.
        RequestSignature res = new RequestSignature();
        for (String para : parameters) {
            // The length check runs only when assertions are enabled; otherwise a known name with
            // no underscore, such as "ip", throws ArrayIndexOutOfBoundsException at kv[1], while
            // unknown pieces are skipped before kv[1] is read.
            kv = para.split("_");
            assert kv.length == 2;
            if (kv[0].equals(RequestSignature.ELEMENT_NAME.id.name())) {
                // Long.parseLong throws NumberFormatException on a non-numeric value.
                res.setRandomId(Long.parseLong(kv[1]));
            } else if (kv[0].equals(RequestSignature.ELEMENT_NAME.startTime.name())) {
                res.setQueryStartTime(Long.parseLong(kv[1]));
            } else if (kv[0].equals(RequestSignature.ELEMENT_NAME.ip.name())) {
                res.setIp(kv[1]);
            } else if (kv[0].equals(RequestSignature.ELEMENT_NAME.uuid.name())) {
                res.setUUID(kv[1]);
            }
        }
        
        return res;
    }
    
    ///////////////////////
    // Serialize as Bytes
    ///////////////////////
    public byte[] serializeToBytes() throws LindormException {
        try {
            // The byte array stream grows as needed, and its contents are taken only after writeTo
            // has finished.
            ByteArrayOutputStream schema = new ByteArrayOutputStream();
            DataOutputStream schemaStream = new DataOutputStream(schema);
            this.writeTo(schemaStream);
            
            return schema.toByteArray();
        } catch (Throwable t) {
            // Any Throwable, runtime errors included, is wrapped, so callers only ever see
            // LindormException.
            throw new LindormException(t);
        }
    }
    
    /**
     * Decodes into this object, overwriting ip, uuid, sqlStr and isSampled; randomId and
     * queryStartTime keep their earlier values when the encoded value is -1.
     */
    public void parseFrom(byte[] data) throws LindormException {
        try {
            ByteArrayInputStream schema = new ByteArrayInputStream(data);
            DataInputStream schemaStream = new DataInputStream(schema);
            this.readFrom(schemaStream);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }
    
    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);

        // -1 stands for null, so a real value of -1 reads back as absent.
        if (this.randomId == null) {
            WritableUtils.writeVLong(out, -1L);
        } else {
            WritableUtils.writeVLong(out, this.randomId);
        }
        
        if (this.queryStartTime == null) {
            WritableUtils.writeVLong(out, -1L);
        } else {
            WritableUtils.writeVLong(out, this.queryStartTime);
        }
        
        // Written in the order readFrom expects: randomId, queryStartTime, ip, uuid, sqlStr, then
        // the sampled flag as 1 or 0.
        WritableUtils.writeString(out, this.ip);
        WritableUtils.writeString(out, this.uuid);
        WritableUtils.writeString(out, this.sqlStr);
        WritableUtils.writeVInt(out, this.isSampled ? 1 : 0);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        
        long randomIdTmp = WritableUtils.readVLong(in);
        if (randomIdTmp != -1L) {
            this.randomId = randomIdTmp;
        }
        
        long queryStartTimeTmp = WritableUtils.readVLong(in);
        if (queryStartTimeTmp != -1L) {
            this.queryStartTime = queryStartTimeTmp;
        }
        
        this.ip = WritableUtils.readString(in);
        this.uuid = WritableUtils.readString(in);
        this.sqlStr = WritableUtils.readString(in);
        
        // Only 1 means sampled; any other value reads as false.
        this.isSampled = WritableUtils.readVInt(in) == 1;
    }
    
    ////////////////////////
    // Utilities
    ////////////////////////
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        
        if (!(obj instanceof RequestSignature)) {
            return false;
        }
        
        // Each field is checked from both sides, so two nulls match but a null never matches a
        // value: randomId 5 against null fails at this first check.
        if (this.randomId != null && !this.randomId.equals(((RequestSignature) obj).randomId)) {
            return false;
        }
        
        if (((RequestSignature) obj).randomId != null
            && !((RequestSignature) obj).randomId.equals(this.randomId)) {
            return false;
        }
        
        if (this.queryStartTime != null
            && !this.queryStartTime.equals(((RequestSignature) obj).queryStartTime)) {
            return false;
        }
        
        if (((RequestSignature) obj).queryStartTime != null
            && !((RequestSignature) obj).queryStartTime.equals(this.queryStartTime)) {
            return false;
        }
        
        if (this.ip != null && !this.ip.equals(((RequestSignature) obj).ip)) {
            return false;
        }
        
        if (((RequestSignature) obj).ip != null
            && !((RequestSignature) obj).ip.equals(this.ip)) {
            return false;
        }
        
        if (this.uuid != null && !this.uuid.equals(((RequestSignature) obj).uuid)) {
            return false;
        }
        
        if (((RequestSignature) obj).uuid != null
            && !((RequestSignature) obj).uuid.equals(this.uuid)) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public int hashCode() {
        // Every instance returns the same value, which agrees with equals whatever the fields
        // hold, though all signatures share one hash bucket.
        return 42;
    }
    
    @Override
    public String toString() {
        // Absent fields are omitted; when randomId is null the text starts with a space, and
        // isSampled is always printed.
        return (this.randomId != null ? "randomId=" + this.randomId : "")
               + (this.queryStartTime != null ? " queryStartTime=" + this.queryStartTime : "")
               + (this.ip != null ? " ip=" + this.ip : "")
               + (this.uuid != null ? " uuid=" + this.uuid : "")
               + (this.sqlStr != null ? " sqlStr=" + this.sqlStr : "")
               + " isSampled=" + this.isSampled;
    }
}
