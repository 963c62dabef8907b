package org.fenberex.dialmyapp.services;

/**
 * Posted on EventBus when the profile loading screen starts.
 */
public class ActivityStarted {
}
