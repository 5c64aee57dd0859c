/*
 * Tracks where reading of sampled data stands for one transaction. The transaction is identified
 * by its transaction name, transaction type, policy event type and VM. Progress is held in a
 * mutable Position with a record id and a time. A Position id of -1 marks that no data is there
 * yet; isDataAvailable and checkUnavailable both rely on that marker, and getTime reads 0 while no
 * position is set. Equality and hashing cover all identifying fields plus the position, so two
 * cursors match only when they also point at the same id and time.
 */
package com.torrenex.data.sampling;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.data.vmdata.VM;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class SampleCursorImpl implements SampleCursor {
    private String transactionName;
    private TransactionType transactionType;
    private PolicyEventType policyEventType;
    private final VM vm;
    /**
     * Null until setPosition or checkUnavailable assigns one.
     */
    private Position position;

    public SampleCursorImpl(String transactionName, TransactionType transactionType, PolicyEventType policyEventType, VM vm) {
        this.transactionName = transactionName;
        this.transactionType = transactionType;
        this.policyEventType = policyEventType;
        this.vm = vm;
    }

    /**
     * Copies only the identifying fields; position stays null, so the copy reports no data until a
     * position is set.
     */
    public SampleCursorImpl(SampleCursorImpl other) {
        transactionName = other.transactionName;
        transactionType = other.transactionType;
        policyEventType = other.policyEventType;
        vm = other.vm;
    }

    public String getTransactionName() {
        return transactionName;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public PolicyEventType getPolicyEventType() {
        return policyEventType;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    @Override
    public boolean isDataAvailable() {
        // -1 is the id checkUnavailable gives a placeholder position, so a placeholder counts as
        // no data.
        return position != null && position.id != -1;
    }

    @Override
    public long getTime() {
        // With no position at all the time reads 0; a placeholder position still reports the time
        // it was stamped with.
        return position != null ? position.time : 0;
    }

    @Override
    public String toString() {
        return "SampleCursorImpl{" +
                "transactionName='" + transactionName + '\'' +
                ", policyEventType=" + policyEventType +
                ", vm=" + vm +
                ", position=" + position +
                '}';
    }

    /**
     * Stamps the current time on a placeholder position. It creates one with id -1 when none
     * exists, refreshes only the time when the position already is a placeholder, and leaves a
     * position with any other id untouched. Returns this so calls can be chained.
     */
    public SampleCursorImpl checkUnavailable() {
        if (position == null) {
            position = new Position(-1, System.currentTimeMillis());
        } else if (position.id == -1) {
            position.time = System.currentTimeMillis();
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SampleCursorImpl that = (SampleCursorImpl) o;

        if (policyEventType != that.policyEventType) return false;
        if (!Objects.equals(position, that.position)) return false;
        if (!Objects.equals(transactionName, that.transactionName))
            return false;
        if (transactionType != that.transactionType) return false;
        if (!Objects.equals(vm, that.vm)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = transactionName != null ? transactionName.hashCode() : 0;
        result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
        result = 31 * result + (policyEventType != null ? policyEventType.hashCode() : 0);
        result = 31 * result + (vm != null ? vm.hashCode() : 0);
        // The position is part of the hash, so setPosition, or checkUnavailable creating or
        // restamping a placeholder, changes the value this returns.
        result = 31 * result + (position != null ? position.hashCode() : 0);
        return result;
    }

    public VM getVm() {
        return vm;
    }

    /**
     * id and time are package-private, so the enclosing cursor reads and writes them directly.
     * time is epoch milliseconds: checkUnavailable fills it from System.currentTimeMillis, and
     * toString prints it as a Date.
     */
    public static class Position implements Serializable {
        long id;
        long time;

        public Position(long id, long time) {
            this.id = id;
            this.time = time;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        @Override
        public String toString() {
            return "Position{" +
                    "id=" + id +
                    ", time=" + time + ", " + new Date(time) +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Position position = (Position) o;

            if (id != position.id) return false;
            if (time != position.time) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = Long.hashCode(id);
            result = 31 * result + Long.hashCode(time);
            return result;
        }
    }
}
