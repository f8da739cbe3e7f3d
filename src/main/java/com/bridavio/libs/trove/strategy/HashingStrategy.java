package com.bridavio.libs.trove.strategy;

import java.io.Serializable;

public interface HashingStrategy<T> extends Serializable {
    /**
     * Fixed serialVersionUID keeps serialized strategies compatible; interface fields are
     * implicitly static final.
     */
    long serialVersionUID = 5674097166776615540L;

    /**
     * Computes a hash code for the specified object
     */
    int computeHashCode(T o);

    /**
     * Compares o1 and o2 for equality.
     */
    boolean equals(T o1, T o2);
}
