package com.ixsadex.connectors.security;

/** Stands in for the host platform's principal of security trimming: a user or group name and its type. */
public record Principal(String name, String type) {
}
