/*
 * Declares a single cleanup method, releaseResources, for implementing activities.
 */
package com.belrorio.proximitysensorplus;

public interface ActivityDynamics {

    void releaseResources();

}
