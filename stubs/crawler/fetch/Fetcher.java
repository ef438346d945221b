package crawler.fetch;

/** Stands in for the host platform's base class of fetchers. */
public abstract class Fetcher {
}
