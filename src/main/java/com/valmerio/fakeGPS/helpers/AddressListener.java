/*
 * Empty interface with no members; nothing in it is called.
 */
package com.valmerio.fakeGPS.helpers;

public interface AddressListener {
}
