/*
 * Contract for objects that can report a display name as text.
 */
package com.brivovio.qandroidapp.objects;

public interface NamedItem {
    public String getName();
}
