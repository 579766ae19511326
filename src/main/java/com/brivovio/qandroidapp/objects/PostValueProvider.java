/*
 * Contract for objects that hand out one value, typed only as Object, through getPostValue.
 */
package com.brivovio.qandroidapp.objects;

public interface PostValueProvider {
    Object getPostValue();
}
