package com.ixsadex.connectors.spnego;

/** Stands in for the host platform's SPNEGO authentication, which the host hands to a datasource. */
public class SpnegoAuth {
}
