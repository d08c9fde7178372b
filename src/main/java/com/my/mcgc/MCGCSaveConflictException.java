package com.my.mcgc;

/**
 * Passed to MCGCSave.commit's callback when the save on the server has another revision; it
 * carries the server's save (its revision and description).
 */
public class MCGCSaveConflictException extends MCGCException {

    private final MCGCSave mServerSave;

    MCGCSaveConflictException(MCGCSave serverSave) {
        // The ERROR_SAVE_CONFLICT code tells a conflict apart from other failures.
        super(ERROR_SAVE_CONFLICT);
        mServerSave = serverSave;
    }

    /**
     * The save as the server holds it; set its data and commit it to overwrite the server's.
     */
    public MCGCSave serverSave() {
        return mServerSave;
    }
}
