package ua.minevan;

/**
 * A code of the form used by Consts.GetMsgError, paired with its underlying cause.
 */
class StatusError { // error code with its cause
  int code = 0;
  Throwable cause = null;

  StatusError(int errCode, Throwable errCause) {
    code = errCode;
    cause = errCause;
  }
}
