package crawler.common.sharepoint;

import crawler.common.sharepoint.service.SoapService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One initialised service per endpoint and service class. */
public class SoapServiceCache {
    private final Map<String, SoapService<?>> services = new ConcurrentHashMap<>();

    /** The cached service of this endpoint and class; else the given one, initialised and kept. */
    @SuppressWarnings("unchecked")
    public <T extends SoapService<?>> T getService(String endpoint, T service) throws Exception {
        String key = service.getClass().getName() + " " + endpoint;
        SoapService<?> cached = services.get(key);
        if (cached == null) {
            synchronized (this) {
                cached = services.get(key);
                if (cached == null) {
                    service.init();
                    services.put(key, cached = service);
                }
            }
        }
        return (T) cached;
    }

    public synchronized void close() {
        services.values().forEach(SoapService::close);
        services.clear();
    }
}
