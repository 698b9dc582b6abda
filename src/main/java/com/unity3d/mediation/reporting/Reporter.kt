package com.unity3d.mediation.reporting

/**
 * Marks a service that sends reports to the diagnostics service.
 */
interface Reporter
