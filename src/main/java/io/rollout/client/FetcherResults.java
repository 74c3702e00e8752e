/*
 * Holds the outcome of one configuration fetch, as handed to ConfigurationFetchedHandler. It
 * records where the applied configuration came from or that fetching failed, the configuration's
 * signed date, whether anything changed, and the error kind. All values are set once in the
 * constructor and only read afterwards.
 */
package io.rollout.client;

import java.util.Date;

public class FetcherResults {
    private final FetcherStatus fetcherStatus;
    private final Date creationDate;
    private final boolean hasChanges;
    private final FetcherError errorDetails;

    public FetcherResults(FetcherStatus fetcherStatus, Date creationDate, boolean hasChanges, FetcherError errorDetails) {
        this.fetcherStatus = fetcherStatus;
        this.creationDate = creationDate;
        this.hasChanges = hasChanges;
        this.errorDetails = errorDetails;
    }

    public FetcherStatus getFetcherStatus() {
        return fetcherStatus;
    }

    /**
     * The configuration's signed date; null for an error.
     */
    public Date getCreationDate() {
        return creationDate;
    }

    public boolean hasChanges() {
        return hasChanges;
    }

    public FetcherError getErrorDetails() {
        return errorDetails;
    }
}
