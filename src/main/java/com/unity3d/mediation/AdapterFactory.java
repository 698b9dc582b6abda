package com.unity3d.mediation;

/**
 * What the SDK initializer hands to the adapters it creates.
 */
public interface AdapterFactory {
}
