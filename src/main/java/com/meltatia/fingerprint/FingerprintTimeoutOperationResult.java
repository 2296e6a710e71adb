package com.meltatia.fingerprint;

import com.meltatia.OperationResult;

/**
 * An enrollment that no finger came to before its timeout.
 */
public interface FingerprintTimeoutOperationResult extends OperationResult {
}
