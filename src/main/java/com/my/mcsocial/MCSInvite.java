/*
 * Holds one invite. The caller fills in message, data, frictionless and the users to invite. The
 * invite id, the invited ids and the social id are set only through package-private setters.
 * Getters return the stored lists themselves, so later changes to those lists show through.
 */
package com.my.mcsocial;

import java.util.ArrayList;
import java.util.List;

public class MCSInvite {
    private String mInviteId;
    /**
     * Null until setInvitedUserIds is called; toString then prints empty brackets.
     */
    private List<String> mInvitedIds;
    private int mSocialId;
    private List<String> mIdsToInvite;

    public String message;
    public String data;
    public boolean frictionless;

    public String inviteId() {
        return mInviteId;
    }

    public List<String> invitedUserIds() {
        return mInvitedIds;
    }

    void setInviteId(String inviteId) {
        mInviteId = inviteId;
    }

    void setInvitedUserIds(List<String> ids) {
        mInvitedIds = ids;
    }

    void setSocialId(int socialId) {
        mSocialId = socialId;
    }

    /**
     * Ids of users to invite.
     *
     * @param userIds to invite.
     */
    public void setUserIdsToInvite(List<String> userIds) {
        // Keeps the caller's list reference, so later changes to that list show through
        // userIdsToInvite.
        mIdsToInvite = userIds;
    }

    /**
     * Users to invite.
     *
     * @param users to invite.
     */
    public void setUsersToInvite(List<MCSUser> users) {
        // Maps users to ids in the same order and keeps duplicates, replacing any earlier list. A
        // null element makes user.userId() throw NullPointerException.
        List<String> userIds = new ArrayList<String>(users.size());
        for (MCSUser user : users) {
            userIds.add(user.userId());
        }
        setUserIdsToInvite(userIds);
    }

    public int socialId() {
        return mSocialId;
    }

    @Override
    public String toString() {
        String invitedIds = "";
        if (mInvitedIds != null) invitedIds = MCSUtils.listToString(mInvitedIds, ",");

        String idsToInvite = "";
        if (mIdsToInvite != null) idsToInvite = MCSUtils.listToString(mIdsToInvite, ",");

        // Null strings print as 'null' inside the quotes.
        return "MCSInvite{" +
                "inviteId='" + mInviteId + '\'' +
                ", invitedIds=[" + invitedIds + "]" +
                ", socialId=" + mSocialId +
                ", idsToInvite=[" + idsToInvite + "]" +
                ", message='" + message + '\'' +
                ", data='" + data + '\'' +
                ", frictionless=" + frictionless +
                '}';
    }

    public List<String> userIdsToInvite() {
        return mIdsToInvite;
    }
}
