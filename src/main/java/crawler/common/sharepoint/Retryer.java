/*
 * Configures a caller-supplied guava-retrying RetryerBuilder to retry on IOException, on any
 * exception types added here, and on every runtime exception, and attaches a listener that logs
 * each attempt. Register extra types with addExceptionClass before calling newRetryerBuilder,
 * because the set is read only during that call. The same builder object is changed in place and
 * returned.
 */
package crawler.common.sharepoint;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.RetryerBuilder;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Retryer {

    private static final Logger LOG = LoggerFactory.getLogger(Retryer.class);

    // these exceptions would be handled by retry
    private Set<Class> exceptionClasses = new HashSet<Class>();

    public Retryer() {
        exceptionClasses.add(IOException.class);
    }


    public <S> RetryerBuilder<S> newRetryerBuilder(RetryerBuilder<S> builder) {

        // Each class in the set becomes its own retry predicate; classes added afterwards do not
        // reach builders already configured.
        exceptionClasses.stream().forEach(expClass -> builder.retryIfExceptionOfType(expClass));
        builder.retryIfRuntimeException();

        builder.withRetryListener(
                new RetryListener() {

                    @Override
                    public <V> void onRetry(Attempt<V> attempt) {

                        // Failed attempts log at info with the full stack trace; successful
                        // results log only at debug.
                        if (attempt.hasException()) {
                            // attempt ended with an exception
                            LOG.info("Retryer got exception on retry # {}, wait time so far {} ms: {}", attempt.getAttemptNumber(), attempt.getDelaySinceFirstAttempt(),
                                    ExceptionUtils.getFullStackTrace(attempt.getExceptionCause()));
                        } else if (attempt.hasResult()) {
                            // result found
                            LOG.debug("Retryer got result on retry # {}, wait time so far {} ms: {}", attempt.getAttemptNumber(), attempt.getDelaySinceFirstAttempt(),
                                    attempt.getResult());
                        }
                    }
                });

        return builder;
    }

    /**
     * The set ignores a class that is added twice.
     */
    public void addExceptionClass(Class clazz) {
        this.exceptionClasses.add(clazz);
    }
}
