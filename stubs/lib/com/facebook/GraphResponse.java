// Stand-in for the Facebook SDK's GraphResponse (the SDK is not served): the answer to a Graph request.
package com.facebook;

public final class GraphResponse {
    GraphResponse() {
    }
}
