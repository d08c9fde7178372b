/*
 * Tests match requests, matches and saves through MCGC against the server that GameCenterTestBase
 * starts. Each helper wraps one asynchronous call in a Result and blocks until it answers. call
 * and play choose the operation from a string. Signing in again as "alice" or "bob" lets one test
 * act for both players. confirmedRequest builds a request confirmed by both players with alice
 * signed in, and the match tests turn that request into an MCGCMatch.
 */
package com.my.mcgc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatchesAndSavesTest extends GameCenterTestBase {

    /**
     * Adapts a Result to a RequestCallback so any request operation can report into it.
     */
    private static MCGCMatchRequest.RequestCallback into(final Result<MCGCMatchRequest> r) {
        return new MCGCMatchRequest.RequestCallback() {
            public void onResult(MCGCMatchRequest request, MCGCException error) {
                r.set(request, error);
            }
        };
    }

    /**
     * Accepts "create", "confirm", "decline" and "update"; any other string, including a misspelt
     * one, runs delete. Returns the request the callback handed back, and fails the test if the
     * callback reported an error.
     */
    private MCGCMatchRequest call(String what, MCGCMatchRequest request) {
        Result<MCGCMatchRequest> r = new Result<MCGCMatchRequest>();
        if (what.equals("create")) request.create(into(r));
        else if (what.equals("confirm")) request.confirm(into(r));
        else if (what.equals("decline")) request.decline(into(r));
        else if (what.equals("update")) request.update(into(r));
        else request.delete(into(r));
        return r.ok();
    }

    /**
     * For example, a request created with key "duel" and param 5 is found with bounds 1 and 10 but
     * not with bounds 6 and 10, as the first test checks.
     */
    private List<MCGCMatchRequest> search(String key, long min, long max) {
        MCGCSearchParams params = new MCGCSearchParams();
        params.setKey(key);
        params.setParamMin(min);
        params.setParamMax(max);
        final Result<List<MCGCMatchRequest>> r = new Result<List<MCGCMatchRequest>>();
        MCGCMatchRequest.search(params, new MCGCMatchRequest.ListCallback() {
            public void onResult(List<MCGCMatchRequest> list, MCGCException error) {
                r.set(list, error);
            }
        });
        return r.ok();
    }

    /**
     * load takes no search arguments; the first test expects one entry after alice creates a
     * request, and still one after she creates and deletes a second.
     */
    private List<MCGCMatchRequest> mine() {
        final Result<List<MCGCMatchRequest>> r = new Result<List<MCGCMatchRequest>>();
        MCGCMatchRequest.load(new MCGCMatchRequest.ListCallback() {
            public void onResult(List<MCGCMatchRequest> list, MCGCException error) {
                r.set(list, error);
            }
        });
        return r.ok();
    }

    /**
     * Builds a request with the given key and param and a timeout of 60, then creates it on the
     * server.
     */
    private MCGCMatchRequest created(String key, long param) {
        MCGCMatchRequest request = new MCGCMatchRequest();
        request.setSearchKey(key);
        request.setSearchParam(param);
        request.setTimeout(60);
        return call("create", request);
    }

    /** A request made by "alice" and confirmed by "bob" and then by her; alice is current. */
    private MCGCMatchRequest confirmedRequest() {
        login("alice");
        MCGCMatchRequest request = created("duel", 5);
        login("bob");
        // bob takes the first search hit, which assumes alice's "duel" request is the only one
        // with a param between 1 and 10.
        call("confirm", search("duel", 1, 10).get(0));
        login("alice");
        // The result is alice's request after her own confirm, so both players have confirmed it.
        return call("confirm", request);
    }

    @Test
    public void matchRequestsAreCreatedFoundConfirmedAndDeleted() {
        long alice = login("alice").getCurrentPlayerId();
        MCGCMatchRequest request = created("duel", 5);
        assertEquals(MCGCMatchRequestStatus.CREATED, request.status());
        assertEquals(alice, request.creatorId());
        assertEquals(1, mine().size());

        long bob = login("bob").getCurrentPlayerId();
        // Neither a param range that excludes 5 nor a different key finds the request.
        assertEquals(0, search("duel", 6, 10).size());
        assertEquals(0, search("race", 1, 10).size());
        MCGCMatchRequest found = search("duel", 1, 10).get(0);
        assertEquals(request.requestId(), found.requestId());
        call("confirm", found);
        assertEquals(bob, found.opponentId());
        assertEquals(MCGCMatchRequestStatus.WAITING_FOR_CONFIRM, found.status());
        // Declining clears the opponent (-1) and sets the status back to CREATED, so bob confirms
        // again to become the opponent.
        call("decline", found);
        assertEquals(-1, found.opponentId());
        assertEquals(MCGCMatchRequestStatus.CREATED, found.status());
        call("confirm", found);

        login("alice");
        // alice's copy is stale until update fetches it again; only then does it show bob's
        // confirmation.
        assertTrue(call("update", request).isOpponentConfirmed());
        call("confirm", request);
        assertEquals(MCGCMatchRequestStatus.READY_TO_PLAY, request.status());
        // The match id is set only after both players have confirmed.
        assertTrue(request.matchId() != 0);

        MCGCMatchRequest extra = created("race", 1);
        // The deleted request is not counted by mine, so the count stays at 1.
        assertEquals(MCGCMatchRequestStatus.DELETED, call("delete", extra).status());
        assertEquals(1, mine().size());
    }

    @Test
    public void aCallbackThatThrowsLeavesTheQueueAnswering() {
        login("alice").performRequest(new MCGCRequest(MCGCRequest.ACTION_USER_INFO).setCallback(new MCGCRequest.ResponseCallback() {
            public void onResponse(MCGCResponse response, MCGCException exception) {
                throw new IllegalStateException("the game's callback failed");
            }
        }));
        // A second call still gets its answer after the earlier callback threw, which shows the
        // exception does not stop later requests from being served.
        assertEquals(0, mine().size());
    }

    /**
     * Passing null makes a fresh Result. Uses get rather than ok, so a failed call returns null
     * and the caller can still read the error from the Result it passed in.
     */
    private MCGCMatch match(MCGCMatchRequest request, Result<MCGCMatch> r) {
        final Result<MCGCMatch> result = r == null ? new Result<MCGCMatch>() : r;
        MCGCMatch.createFromRequest(request, new MCGCMatch.MatchCallback() {
            public void onResult(MCGCMatch match, MCGCException error) {
                result.set(match, error);
            }
        });
        return result.get();
    }

    @Test
    public void onlyAConfirmedRequestBecomesAMatch() {
        login("alice");
        Result<MCGCMatch> r = new Result<MCGCMatch>();
        // A request that is only created, not confirmed, yields no match and
        // ERROR_NOT_CONFIRMED_MATCH_REQUEST.
        assertNull(match(created("race", 5), r));
        assertEquals(MCGCException.ERROR_NOT_CONFIRMED_MATCH_REQUEST, r.error.getCode());

        MCGCMatch match = match(confirmedRequest(), null);
        assertEquals(MCGCMatchStatus.CREATED, match.status());
        // alice created the request, and her side of the match is FIRST.
        assertEquals(MCGCMatchParticipant.FIRST, match.getCurrentPlayerParticipant());
    }

    private static MCGCMatch.MatchCallback matchInto(final Result<MCGCMatch> r) {
        return new MCGCMatch.MatchCallback() {
            public void onResult(MCGCMatch match, MCGCException error) {
                r.set(match, error);
            }
        };
    }

    /**
     * Accepts "ready", "first", "turn" and "finish"; any other string runs update. data is read
     * only by "ready" and "turn", so null is fine for the rest.
     */
    private MCGCMatch play(String what, MCGCMatch match, String data) {
        Result<MCGCMatch> r = new Result<MCGCMatch>();
        if (what.equals("ready")) match.sendReady(MCGCMatchTurn.createWithData(data), matchInto(r));
        else if (what.equals("first")) match.sendParticipantOrder(MCGCMatchParticipant.FIRST, matchInto(r));
        else if (what.equals("turn")) match.sendTurn(MCGCMatchTurn.createWithData(data), matchInto(r));
        else if (what.equals("finish")) match.finish(MCGCMatchResult.FIRST_PLAYER_WIN, matchInto(r));
        else match.update(matchInto(r));
        return r.ok();
    }

    private List<MCGCMatch> matches(MCGCMatchFilter filter) {
        final Result<List<MCGCMatch>> r = new Result<List<MCGCMatch>>();
        MCGCMatch.load(filter, new MCGCMatch.MatchListCallback() {
            public void onLoaded(List<MCGCMatch> list, MCGCException error) {
                r.set(list, error);
            }
        });
        return r.ok();
    }

    @Test
    public void aMatchIsPlayedTurnByTurn() {
        MCGCMatch aliceMatch = match(confirmedRequest(), null);
        // alice sends her start data with ready; bob later reads it as the FIRST participant's
        // data.
        play("ready", aliceMatch, "{\"army\":1}");
        login("bob");
        // bob finds the match through OPENED matches, and his side is SECOND.
        MCGCMatch bobMatch = matches(MCGCMatchFilter.OPENED).get(0);
        assertEquals(MCGCMatchParticipant.SECOND, bobMatch.getCurrentPlayerParticipant());
        play("ready", bobMatch, "{\"army\":2}");
        // bob chooses FIRST to move first, so the opening turn is alice's.
        play("first", bobMatch, null);
        assertEquals(MCGCMatchParticipant.FIRST, bobMatch.firstTurnParticipant());
        assertEquals(MCGCMatchParticipant.FIRST, bobMatch.currentTurnParticipant());

        login("alice");
        // alice sees bob's start data only after update refreshes her copy.
        assertEquals("{\"army\":2}", play("update", aliceMatch, null).getParticipantStartData(MCGCMatchParticipant.SECOND));
        play("turn", aliceMatch, "move-1");
        // After alice's turn the turn passes to SECOND.
        assertEquals(MCGCMatchParticipant.SECOND, aliceMatch.currentTurnParticipant());

        login("bob");
        assertEquals("move-1", play("update", bobMatch, null).lastTurn().data());
        play("turn", bobMatch, "move-2");
        final Result<List<MCGCMatchTurn>> turns = new Result<List<MCGCMatchTurn>>();
        bobMatch.loadTurns(new MCGCMatch.MatchTurnListCallback() {
            public void onLoaded(List<MCGCMatchTurn> list, MCGCException error) {
                turns.set(list, error);
            }
        });
        // Both turns are listed in the order played, so index 1 is bob's "move-2".
        assertEquals(2, turns.ok().size());
        assertEquals("move-2", turns.value.get(1).data());

        // Once finished, the match leaves the OPENED list and appears under FINISHED with its
        // result.
        assertEquals(MCGCMatchStatus.FINISHED, play("finish", bobMatch, null).status());
        assertEquals(0, matches(MCGCMatchFilter.OPENED).size());
        assertEquals(MCGCMatchResult.FIRST_PLAYER_WIN, matches(MCGCMatchFilter.FINISHED).get(0).result());
    }

    /**
     * Returns the error instead of asserting, so callers can check both success (null) and
     * expected failures.
     */
    private MCGCException commit(MCGCSave save) {
        final Result<MCGCSave> r = new Result<MCGCSave>();
        save.commit(new MCGCSave.CommitCallback() {
            public void onCommitted(MCGCSave s, MCGCException exception) {
                r.set(s, exception);
            }
        });
        r.get();
        return r.error;
    }

    private MCGCSave update(MCGCSave save) {
        final Result<MCGCSave> r = new Result<MCGCSave>();
        save.update(new MCGCSave.UpdateCallback() {
            public void onUpdated(MCGCSave s, MCGCException exception) {
                r.set(s, exception);
            }
        });
        return r.ok();
    }

    @Test
    public void savesCommitUpdateAndConflict() {
        login("alice");
        MCGCSave save = new MCGCSave("slot");
        save.setData(new byte[] {1, 2, 3});
        save.setDescription("level 3");
        // The first commit to "slot" succeeds; null means no error.
        assertNull(commit(save));

        login("alice");
        // A new session for alice reads the slot from the server, with the data and description
        // committed just before.
        MCGCSave other = update(new MCGCSave("slot"));
        assertArrayEquals(new byte[] {1, 2, 3}, other.data());
        assertEquals("level 3", other.description());
        other.setData(new byte[] {4});
        other.setDescription("level 4");
        // This commit replaces the server copy, so the older save object is now out of date.
        assertNull(commit(other));

        save.setData(new byte[] {9});
        // save still holds the state from before the other commit, so committing it gives
        // ERROR_SAVE_CONFLICT.
        MCGCException conflict = commit(save);
        assertEquals(MCGCException.ERROR_SAVE_CONFLICT, conflict.getCode());
        // The conflict exception carries the server's save, with the "level 4" description, which
        // can be edited and committed in its place.
        MCGCSave server = ((MCGCSaveConflictException) conflict).serverSave();
        assertEquals("level 4", server.description());
        server.setData(new byte[] {9});
        assertNull(commit(server));
        assertArrayEquals(new byte[] {9}, update(new MCGCSave("slot")).data());

        // One byte over MAX_DATE_SIZE is rejected with ERROR_WRONG_DATA.
        save.setData(new byte[MCGCSave.MAX_DATE_SIZE + 1]);
        assertEquals(MCGCException.ERROR_WRONG_DATA, commit(save).getCode());
        // Data goes back to one byte so that only the over-long description can cause the next
        // rejection.
        save.setData(new byte[1]);
        save.setDescription(new String(new char[MCGCSave.MAX_DESCRIPTION_LENGTH + 1]));
        assertEquals(MCGCException.ERROR_WRONG_DATA, commit(save).getCode());
    }
}
