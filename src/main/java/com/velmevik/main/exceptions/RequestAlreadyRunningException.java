/*
 * Checked exception whose message is the caller's text after the fixed prefix "Request already
 * running: ".
 */
package com.velmevik.main.exceptions;

public class RequestAlreadyRunningException extends Exception {
  public RequestAlreadyRunningException(String message) {
    super("Request already running: " + message);
  }
}
