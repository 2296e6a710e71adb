package com.meltatia.fingerprint;

import com.meltatia.OperationResult;

/**
 * During an enrollment: the sensor reports that a finger was pressed.
 */
public interface FingerprintPressOperationResult extends OperationResult {

	/**
	 * The enrollment information that came with this sensor report.
	 */
	int getEnrollInfo();
}
