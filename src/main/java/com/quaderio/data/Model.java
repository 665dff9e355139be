/*
 * Base class for stored entities, holding the class used for storage keys and an abstract primary
 * key.
 */
package com.quaderio.data;

public abstract class Model<T> {

    public transient Class<T> inClassType;

    public abstract String getPrimaryKey();

    public Model(Class<T> classType){
        this.inClassType = classType;
    }

}
