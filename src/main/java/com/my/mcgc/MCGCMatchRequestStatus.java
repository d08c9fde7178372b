package com.my.mcgc;

/**
 * Enum of mathc request's statuses.
 * 
 */
public enum MCGCMatchRequestStatus {
  /** Not created, served for a pending state */
  NOT_CREATED,
  /** The request has been created and current user confirmation is pending */
  CREATED,
  /** The request has been created and owner's confirmation is pending */
  WAITING_FOR_CONFIRM,
  /** Both user has accepted the request and
   *    a match was created */
  READY_TO_PLAY,
  /** The request has been deleted and can no
   *    more be used */
  DELETED;
  
  /**
   * The server's 0 means CREATED, so NOT_CREATED and DELETED are never produced here; any unknown
   * code becomes NOT_CREATED.
   */
  static MCGCMatchRequestStatus fromInt(int value) {
	MCGCMatchRequestStatus result;
    switch (value) {
    case 0:
      result = CREATED;
      break;
    case 1:
      result = WAITING_FOR_CONFIRM;
      break;
    case 2:
      result = READY_TO_PLAY;
      break;
    default:
      result = NOT_CREATED;
    }
    return result;
  }
  
}
