package com.ixsadex.connectors.suggester;

import java.net.URI;
import java.util.function.Predicate;

/** Stands in for the host platform's suggester, which finds the datasource types that can crawl an input. */
public class Suggester {

    public enum DataSourceSuggestionChecker implements Predicate<String> {
        /** An http(s) URL on a host ending ".sharepoint.com". */
        SHAREPOINT_ONLINE {
            @Override
            public boolean test(String input) {
                String host = httpHost(input);
                return host != null && host.endsWith(".sharepoint.com");
            }
        },
        /** Another http(s) URL that mentions sharepoint. */
        SHAREPOINT {
            @Override
            public boolean test(String input) {
                return httpHost(input) != null && !SHAREPOINT_ONLINE.test(input) && input.toLowerCase().contains("sharepoint");
            }
        };

        private static String httpHost(String input) {
            try {
                URI uri = new URI(input.trim());
                return uri.getHost() != null && uri.getScheme().matches("(?i)https?") ? uri.getHost().toLowerCase() : null;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
