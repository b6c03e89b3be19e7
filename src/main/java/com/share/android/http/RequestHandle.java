package com.share.android.http;

/**
 * A request in flight.
 */
class RequestHandle {
}
