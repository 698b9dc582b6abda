/*
 * Ad unit failure that also carries a LoadError category; it keeps the message but has no cause.
 */
package com.unity3d.mediation;

import com.unity3d.mediation.errors.LoadError;

public class LoadException extends AdUnitException {

        public final LoadError loadError;

        public LoadException(String message, LoadError loadError) {
            super(message);
            this.loadError = loadError;
        }
    }
