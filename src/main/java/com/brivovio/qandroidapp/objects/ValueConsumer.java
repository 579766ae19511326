/*
 * Declares an empty generic class with no fields or methods.
 */
package com.brivovio.qandroidapp.objects;

public class ValueConsumer<TRoot> {
}
