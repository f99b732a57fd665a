/*
 * Unchecked exception type with no message or cause, so callers distinguish it by class alone.
 */
package com.norsatix.exgate.lib.api.exception;

public class IllegalTenantCodeException extends RuntimeException {
}
