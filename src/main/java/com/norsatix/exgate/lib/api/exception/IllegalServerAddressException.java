/*
 * Unchecked exception type that carries no message or cause of its own.
 */
package com.norsatix.exgate.lib.api.exception;

public class IllegalServerAddressException extends RuntimeException {
}
