// Stands in for Place of the retired Google Places API: only the address the user searched for.
package com.google.android.gms.location.places;

/**
 * A single method lets a lambda act as a Place; the real Places API interface has many more
 * methods.
 */
public interface Place {
    CharSequence getAddress();
}
