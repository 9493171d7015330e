/*
 * Stand-in for the ESC/POS printer library that no registry here serves: own code written from
 * the app's callers (EscPosBitmapHelper, PribetoSocketConnection), with only the members they call.
 */
package com.dantsu.escposprinter.exceptions;

/** Thrown when a printer connection cannot be opened or written. */
public class EscPosConnectionException extends Exception {
    public EscPosConnectionException(String message) {
        super(message);
    }
}
