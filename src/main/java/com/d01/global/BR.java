package com.d01.global;

/**
 * A generated class to help keep track of resource ids used for data binidng within
 * this module. This class is useful for two reasons.
 * <p>
 * 1) It essentially creates global ids for resources that are known at compile time but are
 * being used in a library module. If library modules do not use global ids, the may conflict
 * with ids used by other modules.
 * <p>
 * 2) It makes the Binder class run much faster. The code generation phase will handle this
 * by using the list of variables here, but the reflection code needs to check the module
 * class to know how to load things.
 */
public class BR {
    /**
     * The only binding id; zero stands for all bindable properties.
     */
    public static final int _all = 0;
    
}
