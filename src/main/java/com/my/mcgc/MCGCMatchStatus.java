package com.my.mcgc;

public enum MCGCMatchStatus {
    /** The match has been created but not all the participants have sent a ready 
     *    signal */
    CREATED,
    /** Right now is a first player turn */
    FIRST_PLAYER_TURN,
    /** Right now is a second player turn */
    SECOND_PLAYER_TURN,
    /** The match has been finished */
    FINISHED;
    
    /**
     * Server codes follow declaration order: 1, 2, 3 map to the turns and FINISHED. 0 and any
     * unknown value map to CREATED.
     */
    static MCGCMatchStatus fromInt(int value) {
    	MCGCMatchStatus result;
      switch (value) {
      case 1:
        result = FIRST_PLAYER_TURN;
        break;
      case 2:
        result = SECOND_PLAYER_TURN;
        break;
      case 3:
        result = FINISHED;
        break;
      default:
        result = CREATED;
      }
      return result;
    }
}
