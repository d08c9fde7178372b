package com.my.mcgc;

/**
 * Represents a constants that can be used to finish a match.
 * 
 */
public enum MCGCMatchResult {
  /** An unknown result, used to convert value from other representations */
  UNKNOWN,
  /** The match ended in a tie */ 
  TIE,
  /** The first player won */ 
  FIRST_PLAYER_WIN,
  /** The second player won */ 
  SECOND_PLAYER_WIN,
  /** The first player surrendered */ 
  FIRST_PLAYER_SURRENDER,
  /** The second player surrendered */ 
  SECOND_PLAYER_SURRENDER,
  /** The first player lost by timeout */ 
  FIRST_PLAYER_TIMEOUT_LOSE,
  /** The second player lost by timeout */ 
  SECOND_PLAYER_TIMEOUT_LOSE;
  
  /**
   * Codes 1 to 7 follow declaration order after UNKNOWN; any other code, 0 included, becomes
   * UNKNOWN.
   */
  static MCGCMatchResult fromInt(int value) {
	MCGCMatchResult result;
    switch (value) {
    case 1:
      result = TIE;
      break;
    case 2:
      result = FIRST_PLAYER_WIN;
      break;
    case 3:
      result = SECOND_PLAYER_WIN;
      break;
    case 4:
      result = FIRST_PLAYER_SURRENDER;
      break;
    case 5:
      result = SECOND_PLAYER_SURRENDER;
      break;
    case 6:
      result = FIRST_PLAYER_TIMEOUT_LOSE;
      break;
    case 7:
      result = SECOND_PLAYER_TIMEOUT_LOSE;
      break;
    default:
      result = UNKNOWN;
    }
    return result;
  }
  
  /**
   * Inverse of fromInt, for example SECOND_PLAYER_SURRENDER gives 5; UNKNOWN gives 0, which
   * fromInt reads back as UNKNOWN.
   */
  int toInt() {
	int result;
    switch (this) {
    case FIRST_PLAYER_WIN:
      result = 2;
      break;
    case FIRST_PLAYER_SURRENDER:
      result = 4;
      break;
    case FIRST_PLAYER_TIMEOUT_LOSE:
      result = 6;
      break;
    case SECOND_PLAYER_WIN:
      result = 3;
      break;
    case SECOND_PLAYER_SURRENDER:
      result = 5;
      break;
    case SECOND_PLAYER_TIMEOUT_LOSE:
      result = 7;
      break;
    case TIE:
      result = 1;
      break;
    default:
      return 0;
    }
    return result;
  }
}
