// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had here): the HTTP method of a Graph request.
package com.facebook;

/**
 * Only GET and POST here; the SDK also has DELETE.
 */
public enum HttpMethod {
    GET,
    POST
}
