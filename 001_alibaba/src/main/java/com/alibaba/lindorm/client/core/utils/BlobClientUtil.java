/*
 * Stores blob column values in an S3-compatible object store through the AWS SDK and converts
 * between stored objects and the small JSON property map kept in the column itself. Bucket names
 * come from an explicit name or from namespace and table, and isBucketExists and createBucket
 * check for or make a bucket. uploadBlobObject writes the bytes in one put or in a multipart
 * upload, or for null or empty input only records a SpecialValue ordinal in the map.
 * getTheBlobColumnRealValue turns that map into UTF-8 JSON bytes and
 * getTheBlobColumnMapValueFromBytes reads it back. encodeBlobKeyFromRowData builds object keys
 * from the row's primary key, column key, a UUID, the key length, a timestamp and a trailing
 * version byte, and parseAllValueBytes splits the decoded layout apart.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.ipc.BlobClient;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.amazonaws.util.Base64;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * all the function may throw {@link LindormException}
 * 
 * add 1 byte to store data type
 * 0 old version
 * 1 new version stored with timestamp for blob cell index
 * 
 *
 */
public class BlobClientUtil {

    public static final Log LOG                     = LogFactory.getLog(BlobClientUtil.class);
    
    /**
     * 
     * values of at least this length are uploaded in multiple parts
     */
    public static final int MAX_LENGTH_IN_BYTE      = 1 * 1024 * 1024 * 1024;
    
    /**
     * Map key for the object key; getTheBlobColumnMapValueFromBytes requires either this key or
     * SPECIAL_OBJECTVALUE in a stored map.
     */
    public static final String OBJECTKEY            = "objectkey";
    
    /**
     * 
     * used to store some key value when the real value stored by conventional way
     */
    public static final String SPECIAL_OBJECTVALUE  = "special_objectvalue";
    
    /**
     * object key layout without a timestamp
     */
    public static final byte VERSION_ZERO           = 0x00; 
    /**
     * the 8 bytes before the trailing version byte hold the timestamp of the column cell
     */
    public static final byte VERSION_ONE            = 0x01; 
    
    // current default is this one
    public static final byte BLOB_OBJECTKEY_VERSION = VERSION_ONE;
    
    /**
     * store the null or zerobyte as special key in the kv map not touch real s3
     *
     */
    public enum SpecialValue {
        /**
         * The ordinal is what gets stored (NULL is 0, ZEROBYTE is 1) and fromOrdinal maps it back,
         * so reordering or inserting constants would change the meaning of values already written.
         */
        NULL("null") {
            @Override
            public byte[] getRealValue() {
                return null;
            }
        },
        ZEROBYTE("zerobyte") {
            @Override
            public byte[] getRealValue() {
                // A new array is returned on each call, so callers never share one buffer.
                return new byte[0];
            }
        };
        
        private String      value;
        /**
         * values() copies the constant array on every call, so it is cached once here for
         * fromOrdinal to index.
         */
        private static final SpecialValue[] specialValues = values(); 

        SpecialValue(String value) {
            this.value = value;
        }

        /**
         * Reverses the ordinal written by uploadBlobObject; an ordinal outside 0..1 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static SpecialValue fromOrdinal(int ordinal) {
            return specialValues[ordinal];
        }

        public String getValue() {
            return value;
        }
        
        abstract public byte[] getRealValue();
    }

    /**
     * 
     * only use the originBucketName when it is not null or empty
     * otherwise use the following format
     * 
     * input : format to namespace-table, [ns1, Table1] -> ns1-table1
     */
    public static String formatBlobBucketKey(String namespace, String table, String originBucketName)
            throws LindormException {
        // A non-empty given name is returned unchanged and is not lowercased, unlike the derived
        // key.
        if (!StringUtils.isNullOrEmpty(originBucketName)) {
            return originBucketName;
        } else {
            return formatBlobBucketKey(namespace, table);
        }

    }

    /**
     * 
     * bucketkey must be all lower case, so convert it to lower case
     * 
     */
    public static String formatBlobBucketKey(String namespace, String table) throws LindormException {
        // The message names the first null argument, with namespace checked before table.
        if (namespace == null || table == null) {
            throw new LindormException("Blob bucket key element should not be null, but "
                    + (namespace == null ? "namespace" : (table == null ? " table" : " all")) + " is null");
        }
        String result = namespace + "-" + table;
        // For example ("Prod", "Orders") becomes "prod-orders".
        return result.toLowerCase();
    }

    /**
     * 
     * check the bucket is exists or not through BlobClient
     */
    public static boolean isBucketExists(String bucketName, BlobClient client) throws LindormException {
        // Delegates to the AmazonS3 instance held by the BlobClient.
        return isBucketExists(bucketName, client.getClient());
    }

    /**
     * 
     * check the bucket is exists or not through AmazonS3
     */
    public static boolean isBucketExists(String bucketName, AmazonS3 client) throws LindormException {
        try {
            // headBucket throws rather than returning false when the bucket is missing, so absence
            // is detected through the error code below.
            client.headBucket(new HeadBucketRequest(bucketName));
            return true;
        } catch (AmazonServiceException ae) {
            // Only an error code equal to this exact text counts as absent; every other service
            // error, including access denied, becomes a LindormException.
            if (ae.getErrorCode().equals("404 Not Found")) {
                return false;
            } else if (ae.getErrorCode().equals("403 Forbidden")) {
                throw new LindormException("Do not have the access to lindorm blob's bucket " + bucketName);
            } else {
                throw new LindormException("Lindorm blob column head bucket have exception : " + ae);
            }
        } catch (SdkClientException se) {
            throw new LindormException("Lindorm blob column head bucket have exception : " + se);
        }
    }

    /**
     * Wraps any failure, including runtime errors, in a LindormException carrying the original
     * text; no existence check is made here.
     */
    public static void createBucket(String bucketName, BlobClient client) throws LindormException {
        try {
            Bucket bucket = client.getClient().createBucket(bucketName);
            LOG.info("Lindorm blob column create bucket : " + bucketName + " succeed with bucket info  " + bucket);
        } catch (Throwable throwable) {
            throw new LindormException("Lindorm blob column create bucket " + bucketName
                    + " failed with exception : " + throwable);
        }
    }
    
    /**
     * 
     * null and empty values are only recorded in jsonMap, values of at least
     * MAX_LENGTH_IN_BYTE are uploaded in multiple parts
     */
    public static void uploadBlobObject(String bucketName, String keyName, byte[] object, BlobClient client,
            Map<String, String> jsonMap) throws LindormException {
        // Null and empty values never reach the store; only the SpecialValue ordinal, "0" for null
        // or "1" for empty, goes into the caller's jsonMap.
        if (object == null) {
            jsonMap.put(SPECIAL_OBJECTVALUE, SpecialValue.NULL.ordinal() + "");
            return;
        }
        if (object.length == 0) {
            jsonMap.put(SPECIAL_OBJECTVALUE, SpecialValue.ZEROBYTE.ordinal() + "");
            return;
        }
        // One stream over the whole array serves both upload paths.
        InputStream inputStream = new ByteArrayInputStream(object);
        // Below 1 GiB (1073741824 bytes) the value goes in a single putObject call.
        if (object.length < MAX_LENGTH_IN_BYTE) {
            try {
                client.getClient().putObject(bucketName, keyName, inputStream, new ObjectMetadata());
            } catch (AmazonServiceException ae) {
                throw new LindormException("Lindorm blob cloumn single upload data filed for s3 side error :  ", ae);
            } catch (SdkClientException se) {
                throw new LindormException("Lindorm blob cloumn single upload data filed for sdk side error :  ", se);
            }
        } else {
            // Parts are 5 MiB (5242880 bytes) and the last is cut to what remains; a 1 GiB value
            // gives 204 full parts and a 205th of 4194304 bytes.
            long partSize = 5 * 1024 * 1024;
            List<PartETag> partETags = new ArrayList<PartETag>();

            try {
                InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(
                        bucketName, keyName);
                InitiateMultipartUploadResult initResponse = client.getClient().initiateMultipartUpload(initRequest);

                // Upload the parts.
                long filePosition = 0;
                // S3 part numbers start at 1, and each part's ETag is kept in upload order for the
                // completion request.
                int i = 1;
                while (filePosition < object.length) {
                    // partSize is reassigned, but it only shrinks on the final part, when fewer
                    // than 5 MiB remain.
                    partSize = Math.min(partSize, object.length - filePosition);

                    UploadPartRequest uploadRequest = new UploadPartRequest()
                            .withBucketName(bucketName).withKey(keyName)
                            .withUploadId(initResponse.getUploadId()).withPartNumber(i)
                            .withInputStream(inputStream)
                            .withFileOffset(filePosition)
                            .withPartSize(partSize);

                    UploadPartResult uploadResult = client.getClient().uploadPart(uploadRequest);
                    partETags.add(uploadResult.getPartETag());

                    filePosition += partSize;
                    i++;
                }

                // Complete the multipart upload.
                CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(bucketName,
                        keyName, initResponse.getUploadId(), partETags);
                // The object appears under keyName only after this call joins the parts in the
                // listed order.
                client.getClient().completeMultipartUpload(compRequest);
            } catch (AmazonServiceException ae) {
                throw new LindormException("Lindorm blob cloumn multi upload data filed for s3 side error :  ", ae);
            } catch (SdkClientException se) {
                throw new LindormException("Lindorm blob cloumn multi upload data filed for sdk side error :  ", se);
            }
        }
    }
    
    
    /**
     * 
     * get the object from s3, objects larger than Integer.MAX_VALUE bytes are rejected
     */
    public static byte[] getBlobObject(String bucketName, String objectKey, BlobClient client) throws LindormException {

        // getObject runs outside the try, so SDK exceptions from it reach the caller unwrapped.
        S3Object object = client.getClient().getObject(bucketName, objectKey);
        long len = object.getObjectMetadata().getContentLength();

        try {
            // The whole object is read into one array, so its length must fit an int.
            if (len > Integer.MAX_VALUE) {
                throw new LindormException("Lindorm blob 's value is too big, and it is not upload by lindorm client.");
            }
            int lenInt = (int) len;
            byte[] result = new byte[lenInt];
            int readSumLen = 0;
            int readLen = -1;
            int offset = 0;
            // read may return fewer bytes than asked, so the loop continues from offset until the
            // array is full or read returns 0 or -1.
            while (offset < lenInt
                    && (readLen = object.getObjectContent().read(result, offset, lenInt - offset)) > 0) {
                offset += readLen;
                readSumLen += readLen;
            }
            // A short stream means the object holds fewer bytes than its metadata states.
            if (readSumLen != lenInt) {
                throw new LindormException("Lindorm blob read data is not same with the meta specified.");
            }
            return result;
        } catch (Throwable throwable) {
            throw new LindormException("Lindorm blob read data failed ", throwable);
        } finally {
            if (object != null) {
                try {
                    // Closing releases the underlying connection; a close failure is ignored
                    // because the bytes were already read or the call already failed.
                    object.close();
                } catch (IOException ioE) {
                    // no op 
                }
            }
        }
    }
    
    
    /**
     * 
     * get the json values for the blob properties
     */
    public static byte[] getTheBlobColumnRealValue(Map<String, String> properties) throws LindormException {
        // An empty map is rejected; a map of objectkey=abc becomes the 19-byte JSON
        // {"objectkey":"abc"}.
        if (properties.size() > 0) {
            try {
                String json = JsonUtils.JSON_MAPPER.writeValueAsString(properties);
                return json.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new LindormException("Do not support utf-8 endcoding when encoding real blob value with ", e);
            } catch (JsonProcessingException e) {
                throw new LindormException("Lindorm process blob value property to json failed with ", e);
            }
        }
        else {
            throw new LindormException("Lindorm blob column should have more than one bucket property.");
        }
    }
    
    /**
     * 
     * give the json input, output the real map which stored in the blob column value
     */
    public static Map<String, String> getTheBlobColumnMapValueFromBytes(byte[] values) throws LindormException {

        if (values == null || values.length == 0) {
            throw new LindormException("Blob object should not be null or empty");
        }
        
        String json = Bytes.toString(values);
        
        try {
            // Parsed into a raw Map, so the values are not checked to be strings; the map must
            // contain at least one of the two keys.
            Map<String, String> resultMap = JsonUtils.JSON_MAPPER.readValue(json, Map.class);
            if (!resultMap.containsKey(SPECIAL_OBJECTVALUE) && !resultMap.containsKey(OBJECTKEY)) {
                throw new LindormException("Blob object should has " + SPECIAL_OBJECTVALUE + " or " + OBJECTKEY + " stored");
            }
            return resultMap;
        } catch (Exception e) {
            throw new LindormException("Lindorm blob column value parse to map failed ", e);
        }
    }
    

    /**
     * 
     * build the Base64 encoded S3 ObjectKey from the primary key values, column key, uuid,
     * primary key length, timestamp and version byte
     */
    public static String encodeBlobKeyFromRowData(Row row, TableMeta tableMeta, ColumnKey columnKey)
            throws LindormException {
        // Every primary key column of the table must be present in the row, and values are
        // collected in the table's key order; one missing column aborts before any bytes are
        // built.
        try {
            List<LColumn> columns = tableMeta.getPkColumns();
            List<ColumnValue> columnValues = new ArrayList<ColumnValue>();
            for (LColumn column : columns) {
                ColumnValue pkColumnValue = row.getColumnValue(column.getColumnKey());
                if (pkColumnValue != null) {
                    columnValues.add(pkColumnValue);
                } else {
                    throw new LindormException("Lindorm upsert row do not conatins primary key ["
                            + column.getColumnKey().getQualifierAsString() + "]");
                }
            }
            // The Integer in the pair is the summed length, so the joined array is sized exactly.
            Pair<byte[][], Integer> resultPair = generateContactByteArray(columnValues, columns, columnKey);

            // Base64 turns the binary key into a string for the object store; parseAllValueBytes
            // expects the decoded bytes.
            return Base64.encodeAsString(contactBytes(resultPair.first, resultPair.second, resultPair.first.length));
        } catch (Exception e) {
            // Any failure, including the missing-key LindormException above, is wrapped in a new
            // one.
            throw new LindormException(e);
        }
    }
    
    /**
     * concatenate the first num arrays into one array of totalLength bytes
     */
    public static byte[] contactBytes(byte[][] bytes, int totalLength, int num) throws IllegalDataException {
        // totalLength must equal the sum of the first num array lengths: a smaller value makes
        // arraycopy throw, and a larger one leaves trailing zero bytes.
        byte[] ret = new byte[totalLength];
        int offset = 0;
        for (int i = 0; i < num; i++) {
            byte[] v = bytes[i];
            if (v == null) {
                throw new IllegalDataException("The contact byte array element is null for the index " + i);
            }
            System.arraycopy(v, 0, ret, offset, v.length);
            offset += v.length;
        }

        return ret;
    }
    
    /**
     *  | pk.values | column_key | uuid | length(pk.values)(int) | timestamp(VERSION_ONE) | localbyte(VERSION_ONE)
     *  | pk.values | column_key | uuid | length(pk.values)(int) | localbyte(VERSION_ZERO) 
     *  
     */
    public static Pair<byte[][], Integer> generateContactByteArray(List<ColumnValue> columnValues,
            List<LColumn> columns, ColumnKey columnKey) throws IOException {

        byte[][] inputByteArray = new byte[6][];
        Integer totalLength = 0;
        // The primary key bytes come first, and their length is stored later so parseAllValueBytes
        // can find where the column key starts.
        byte[] pkValueBytes = SchemaUtils.columnValuesToRowKey(columnValues, columns);
        inputByteArray[0] = pkValueBytes;
        totalLength += pkValueBytes.length;

        byte[] columnBytes = columnKey.asBytes();
        inputByteArray[1] = columnBytes;
        totalLength += columnBytes.length;
        
        // UUID.nameUUIDFromBytes derives a version 3 (MD5-based) UUID from the nanoTime bytes, so
        // the value depends only on that clock reading.
        byte[] name = Bytes.toBytes(System.nanoTime());
        byte[] uuid = Bytes.toBytes(UUID.nameUUIDFromBytes(name));
        inputByteArray[2] = uuid;
        
        // The UUID and this int length are not added to totalLength as they are stored; their
        // sizes are counted as the constants 16 and 4 in the switch.
        byte[] pkLen = Bytes.toBytes(pkValueBytes.length);
        inputByteArray[3] = pkLen;
        
        // Only the VERSION_ONE branch runs while BLOB_OBJECTKEY_VERSION is VERSION_ONE; 10 key
        // bytes and a 6-byte column key give 10 + 6 + 16 + 4 + 8 + 1 = 45 bytes.
        switch (BLOB_OBJECTKEY_VERSION) {
            case VERSION_ZERO: {
                inputByteArray[4] = new byte[] { BLOB_OBJECTKEY_VERSION };
                totalLength += 16 + 4 + 1;
                break;
            }
            case VERSION_ONE: {
                // The 8-byte timestamp sits just before the version byte, which is where
                // parseAllValueBytes reads it.
                byte[] ts = Bytes.toBytes(System.currentTimeMillis());
                inputByteArray[4] = ts;
                inputByteArray[5] = new byte[] { BLOB_OBJECTKEY_VERSION };
                totalLength += 16 + 4 + 8 + 1;
                break;
            }
        }
        

        return Pair.newPair(inputByteArray, totalLength);
    }
    
    /**
     * 
     * parse total byte array to kv with version, pk, column, timestamp, uuid
     */
    public static byte[][] parseAllValueBytes(byte[] values) {
        byte[][] result = new byte[6][];
        int len = values.length;
        int metaLen = 0;
        byte[] uuid = new byte[16];
        byte[] pkLenArry = new byte[4];
        byte[] version = new byte[1];
        byte[] ts = new byte[8];
        
        // Parsing works from the end: the last byte picks the layout, and that fixes the size of
        // the trailing metadata.
        System.arraycopy(values, len - 1, version, 0, 1);
        
        switch (version[0]) {
            case VERSION_ZERO: {
                metaLen = 16 + 4 + 1;
                break;
            }
            case VERSION_ONE: {
                metaLen = 16 + 4 + 8 + 1;
                // Under VERSION_ONE the timestamp is the 8 bytes ending just before the version
                // byte.
                System.arraycopy(values, len - 9, ts, 0, 8);
                result[4] = ts;
                break;
            }
        }
        
        // For the 45-byte key above, metaLen is 29, the UUID is bytes 16..31, the length bytes
        // 32..35 read 10, the key is 0..9 and the column key 10..15.
        System.arraycopy(values, len - metaLen, uuid, 0, 16);
        System.arraycopy(values, len - metaLen + 16, pkLenArry, 0, 4);
        
        // No delimiter separates the key bytes from the column key, so the stored length is what
        // splits them.
        int pkLen = Bytes.toInt(pkLenArry);
        byte[] pkArray = new byte[pkLen];
        byte[] column = new byte[ len - metaLen - pkLen ];
        System.arraycopy(values, 0, pkArray, 0, pkLen);
        System.arraycopy(values, pkLen, column, 0, len - metaLen - pkLen);
        
        // The slots match generateContactByteArray's order; slot 4 stays null under VERSION_ZERO.
        result[0] = pkArray;
        result[1] = column;
        result[2] = uuid;
        result[3] = pkLenArry;
        result[5] = version;
        
        return result;
    }
    
}
