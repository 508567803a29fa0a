package com.d01.global;

/**
 * A generated class to force data binding to trigger compilation only for the deliberate
 * annotations in the library.
 */
public class DataBindingTriggerClass {

}
