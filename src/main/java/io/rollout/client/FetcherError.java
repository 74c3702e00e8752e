/*
 * Why a configuration fetch failed, carried in FetcherResults.getErrorDetails.
 */
package io.rollout.client;

public enum FetcherError {
    Unknown,
    NetworkError,
    CorruptedJson,
    SignatureVerificationError
}
