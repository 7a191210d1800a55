/*
 * Declares an empty model class that has no fields and no behaviour.
 */
package com.jalriren.tableup.models;

public class Annotation {
}
