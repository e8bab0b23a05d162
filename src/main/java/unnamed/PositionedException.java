/*
 * An exception whose message joins an optional text, input index and cause, and whose stack trace
 * also prints the cause's.
 */
package unnamed;

public final class PositionedException extends Exception {

  private Throwable cause;

  public PositionedException(String message, InputPosition position, Throwable cause) {
    // Each part is left out when null. Example: message "bad", index 5 and no cause give "bad
    // (position:5) ".
    super(
        (message == null ? "" : message + " ")
        + (position == null ? "" : "(position:" + position.getIndex() + ") ")
        + (cause == null ? "" : "caused by: " + cause));

    this.cause = cause;
  }

  public final void printStackTrace() {
    if(this.cause == null) {
      super.printStackTrace();
    }
    else {
      // Holding System.err keeps the header line next to the cause's trace for other writers that
      // lock the same stream.
      synchronized (System.err) {
        System.err.println(super.getMessage() + "; nested exception is:");
        this.cause.printStackTrace();
      }
    }
  }
}
