package org.fenberex.dialmyapp.rest;

/**
 * Only these two methods can be asked for.
 */
public enum RequestMethod {
    GET,
    POST
}
