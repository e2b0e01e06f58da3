/*
 * Declares a single cleanup method, releaseResources, for implementing services.
 */
package com.belrorio.proximitysensorplus;

public interface ServiceDynamics {

    void releaseResources();

}
