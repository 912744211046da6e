/*
 * Builds the schema of a pipe as a strongly consistent table with three column families: value,
 * sequence and idempotent. The message TTL and the idempotent window are kept both as fields and
 * as the TTLs of the value and idempotent families, and the setters keep the window no larger than
 * the TTL. The sequence family TTL is pinned to Integer.MAX_VALUE seconds.
 * setIdempotentEnabled(true) must be called before any setter that touches the idempotent window
 * or family, since those setters refuse otherwise.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.FeedStreamUtils;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.util.concurrent.TimeUnit;

public class LindormPipeDescriptor extends DescriptorAttributes {
    private String                  pipeName                   = null;
    private boolean                 idempotentEnabled          = false;
    /**
     * Message TTL in seconds. It stays Integer.MAX_VALUE until set, so by default any window
     * passes the upper-bound check.
     */
    private int                     TTL                        = Integer.MAX_VALUE;
    /**
     * Idempotent window in seconds, defaulting to 86400. init also applies it as the idempotent
     * family TTL.
     */
    private int                     idempotentWindow           = 86400;
    private ColumnFamilyDescriptor  valueFamilyDescriptor      = null;
    private ColumnFamilyDescriptor  idempotentFamilyDescriptor = null;
    private ColumnFamilyDescriptor  sequenceFamilyDescriptor   = null;

    public LindormPipeDescriptor() {
        init();
    }

    public LindormPipeDescriptor(String name) {
        this.pipeName = name;
        init();
    }

    /**
     * Runs from both constructors, so every instance starts with strong consistency and all three
     * families built, even before a name is set.
     */
    private void init() {
        tableAttributes.setConsistencyType(TableAttributes.ConsistencyType.Strong);

        //value family
        ColumnFamilyDescriptor cfd = new ColumnFamilyDescriptor(FeedStreamUtils.VALUE_FAMILY_NAME_BYTES);
        valueFamilyDescriptor = FeedStreamUtils.updateValueFamilyDescriptor(cfd);

        //sequence family, kept forever
        cfd = new ColumnFamilyDescriptor(FeedStreamUtils.SEQUENCE_FAMILY_NAME_BYTES);
        sequenceFamilyDescriptor = FeedStreamUtils.updateSequenceFamilyDescriptor(cfd);
        // Applied after the FeedStreamUtils update, so the sequence family keeps Integer.MAX_VALUE
        // whatever that call set.
        sequenceFamilyDescriptor.setTimeToLive(Integer.MAX_VALUE, TimeUnit.SECONDS);

        //idempotent family, kept for the idempotent window
        cfd = new ColumnFamilyDescriptor(FeedStreamUtils.IDEMPOTENT_FAMILY_NAME_BYTES);
        idempotentFamilyDescriptor = FeedStreamUtils.updateIdempotentFamilyDescriptor(cfd);
        idempotentFamilyDescriptor.setTimeToLive(this.idempotentWindow, TimeUnit.SECONDS);
    }

    public LindormPipeDescriptor setName(String name) {
        this.pipeName = name;
        return this;
    }

    public String getName() {
        return this.pipeName;
    }

    public LindormPipeDescriptor setIdempotentEnabled(boolean enabled) {
        this.idempotentEnabled = enabled;
        return this;
    }

    public boolean isIdempotentEnabled() {
        return this.idempotentEnabled;
    }

    /**
     * Negatives are rejected first, then any TTL below the current window. With the default window
     * of 86400, setMessageTTL(3600) throws unless the window was lowered first. On success, the
     * value family TTL follows the new value.
     */
    public LindormPipeDescriptor setMessageTTL(int ttl) {
        if (ttl < 0) {
            throw new IllegalArgumentException("Pipe ttl should be grater than 0, can not be set to " + ttl);
        }

        if (ttl < this.idempotentWindow) {
            throw new IllegalArgumentException("Set TTL fail, Pipe TTL should not be less than than Idempotent window, ttl: " + ttl + " Idempotent window " + this.idempotentWindow);
        }

        TTL = ttl;
        valueFamilyDescriptor.setTimeToLive(ttl, TimeUnit.SECONDS);

        return this;
    }

    public int getMessageTTL() {
        return this.TTL;
    }

    public LindormPipeDescriptor setIdempotentWindow(int window) {
        if (window < 0) {
            throw new IllegalArgumentException("Failed to set idempotent window to "
                    + window + " Idempotent window should "
                    + "not be less than 0");
        }

        // Enablement is checked before the TTL bound, so a disabled pipe fails here even with a
        // valid window. A window of 0 is allowed.
        if(!this.idempotentEnabled) {
            throw new IllegalArgumentException("Pipe is not idempotent enabled, pipe name: " + this.pipeName);
        }

        // Equality is allowed: with a TTL of 3600, a window of 3600 passes and 3601 throws.
        if (window > this.TTL) {
            throw new IllegalArgumentException("Set idempotent window fail, Idempotent window should not be larger than than Pipe TTL, ttl: " + getMessageTTL() + "idempotent window:" + window);
        }

        this.idempotentWindow = window;
        idempotentFamilyDescriptor.setTimeToLive(this.idempotentWindow, TimeUnit.SECONDS);

        return this;
    }

    public int getIdempotentWindow() {
        return this.idempotentWindow;
    }

    // =============  Value Family =============
    public ColumnFamilyDescriptor getValueFamilyDescriptor() {
        return valueFamilyDescriptor;
    }

    public LindormPipeDescriptor setValueFamilyDescriptor(ColumnFamilyDescriptor cfd) throws IllegalRequestException {
        // Checks the new family's name against the current value family name through
        // FeedStreamUtils.
        FeedStreamUtils.validateFamilyName(cfd.getNameAsString(), valueFamilyDescriptor.getNameAsString());
        this.valueFamilyDescriptor = FeedStreamUtils.updateValueFamilyDescriptor(cfd);

        if (cfd.getTimeToLive() < getIdempotentWindow()) {
            throw new IllegalRequestException("Value family ttl should not be less than idempotent window, value family ttl:" + cfd.getTimeToLive()
                + " idempotentWindow: " + getIdempotentWindow());
        }

        // The value family's TTL becomes the pipe message TTL. setMessageTTL then reapplies it to
        // the new value family and repeats the window check.
        setMessageTTL(cfd.getTimeToLive());

        return this;
    }

    // =============  Idempotent Family =============
    public ColumnFamilyDescriptor getIdempotentFamilyDescriptor() {
        return idempotentFamilyDescriptor;
    }

    public LindormPipeDescriptor setIdempotentFamilyDescriptor(ColumnFamilyDescriptor cfd) throws IllegalRequestException {
        if (!this.idempotentEnabled) {
            throw new IllegalRequestException("Idempotent is not set to enabled for pipe " + this.pipeName);
        }

        FeedStreamUtils.validateFamilyName(cfd.getNameAsString(), idempotentFamilyDescriptor.getNameAsString());
        this.idempotentFamilyDescriptor = FeedStreamUtils.updateIdempotentFamilyDescriptor(cfd);
        // A TTL equal to the pipe TTL is accepted; the family TTL then becomes the idempotent
        // window.
        if (cfd.getTimeToLive() > getMessageTTL()) {
            throw new IllegalRequestException("Idempotent family ttl should not be greater than pipe ttl idemp ttl:"
                    + cfd.getTimeToLive() + " pipe ttl: " + getMessageTTL());
        }

        idempotentFamilyDescriptor.setTimeToLive(cfd.getTimeToLive(), TimeUnit.SECONDS);
        // Keeps the window field in step with the family TTL, so later setMessageTTL and
        // setIdempotentWindow checks compare against it.
        this.idempotentWindow = cfd.getTimeToLive();

        return this;
    }

    // =============  Sequence Family =============
    public ColumnFamilyDescriptor getSequenceFamilyDescriptor() {
        return sequenceFamilyDescriptor;
    }

    public LindormPipeDescriptor setSequenceFamilyDescriptor(ColumnFamilyDescriptor cfd) throws IllegalRequestException {
        FeedStreamUtils.validateFamilyName(cfd.getNameAsString(), sequenceFamilyDescriptor.getNameAsString());
        this.sequenceFamilyDescriptor = FeedStreamUtils.updateSequenceFamilyDescriptor(cfd);
        // Reapplied after any replacement, so a supplied family cannot shorten sequence retention.
        sequenceFamilyDescriptor.setTimeToLive(Integer.MAX_VALUE, TimeUnit.SECONDS);
        return this;
    }

    // set family level attributes
    public void setFamilyAttributes(byte[] familyName, String name, String value) throws IllegalRequestException {
        ColumnFamilyDescriptor cfd = null;

        if (Bytes.equals(familyName, valueFamilyDescriptor.getName())) {
            cfd = valueFamilyDescriptor;
        } else if (Bytes.equals(familyName, sequenceFamilyDescriptor.getName())) {
            if (name.equals("TTL")) {
                throw new IllegalRequestException("FeedStream Pipe's Sequence family TTL is set to forever by default, and should not be modified");
            }

            cfd = sequenceFamilyDescriptor;
        } else if (Bytes.equals(familyName, idempotentFamilyDescriptor.getName())) {
            cfd = idempotentFamilyDescriptor;

            if (!this.idempotentEnabled) {
                throw new IllegalRequestException("Idempotent is not set to enabled for pipe " + this.pipeName);
            }

            // The value is parsed as a decimal int only when the name is TTL, so a non-numeric TTL
            // makes Integer.parseInt throw NumberFormatException. For example, with a message TTL
            // of 86400, a value of "90000" is rejected.
            if (name.equals("TTL") && Integer.parseInt(value) > getMessageTTL()) {
                throw new IllegalRequestException("Idempotent family ttl should not be greater than pipe ttl idemp ttl:"
                    + cfd.getTimeToLive() + " pipe ttl: " + getMessageTTL());
            }
        }

        if (cfd == null) {
            throw new IllegalRequestException("Unknown family name "
                    + Bytes.toStringBinary(familyName));
        }

        cfd.getFamilyAttributes().setAttribute(name, value);
    }

    /**
     * Pipes compare by name only; families and TTLs are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        if(!(obj instanceof LindormPipeDescriptor)) {
            return false;
        }
        String otherPipeName = ((LindormPipeDescriptor) obj).pipeName;

        return pipeName.equals(otherPipeName);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();

        str.append("Pipe [");
        str.append(this.pipeName);
        str.append("], idempotent=");
        str.append(this.idempotentEnabled);

        str.append(", valueFamily=");
        str.append(this.valueFamilyDescriptor.toString());

        str.append(", sequenceFamily=");
        str.append(this.sequenceFamilyDescriptor.toString());

        // The idempotent family is printed only when idempotence is enabled, though the family
        // always exists.
        if (this.idempotentEnabled) {
            str.append(", idempotentFamily=");
            str.append(this.idempotentFamilyDescriptor.toString());
        }

        str.append(", tableAttributes=");
        str.append(this.tableAttributes.toString());

        return str.toString();
    }

}
