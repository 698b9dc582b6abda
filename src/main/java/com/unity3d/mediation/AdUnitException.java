/*
 * Checked exception for ad unit configuration failures, optionally keeping the IOException that
 * caused them.
 */
package com.unity3d.mediation;

import java.io.IOException;

public class AdUnitException extends Exception {

        public AdUnitException(String message) {
            super(message);
        }

        public AdUnitException(String message, IOException cause) {
            super(message, cause);
        }
    }
