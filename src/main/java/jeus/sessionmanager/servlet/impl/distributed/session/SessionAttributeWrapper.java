/*
 * Pairs an attribute name with its value and a byte size, and bases equals and hashCode on the
 * name alone, so two wrappers for one name count as the same key whatever their values. A null
 * value marks the attribute as removed.
 */
package jeus.sessionmanager.servlet.impl.distributed.session;

import java.io.Serializable;

public class SessionAttributeWrapper implements Serializable {

    Object value;
    private String attributeName;
    private int attributeSize;

    /**
     * This package-level constructor starts the size at 0.
     */
    SessionAttributeWrapper(String attributeName, Object value) {
        this.attributeName = attributeName;
        this.value = value;
        this.attributeSize = 0;
    }

    public SessionAttributeWrapper(String attributeName, Object value, int attributeSize) {
        this.attributeName = attributeName;
        this.value = value;
        this.attributeSize = attributeSize;
    }

    String getAttributeName() {
        return attributeName;
    }

    public Object getValue() {
        return value;
    }

    public int getAttributeSize() {
        return attributeSize;
    }

    /**
     * Returns new minus old size, e.g. 0 to 512 gives 512, so a caller can adjust a running total.
     */
    public int setAttributeSize(int updatedAttributeSize) {
        int diff = updatedAttributeSize - attributeSize;
        this.attributeSize = updatedAttributeSize;
        return diff;
    }

    boolean removed() {
        return value == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SessionAttributeWrapper that = (SessionAttributeWrapper) o;
        return attributeName.equals(that.attributeName);
    }

    @Override
    public int hashCode() {
        return attributeName.hashCode();
    }
}
