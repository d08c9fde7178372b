/*
 * Turns a twitter4j user into an MCSUser, keeping the screen name as nick, the display name as
 * full name, the location and the avatar address. The avatar address is split once into folder,
 * base name and extension, with any size suffix removed, so getAvatarUrl can later rebuild it with
 * the suffix that fits the requested width.
 */
package com.my.mcsocial;

import twitter4j.User;

class MCSTwitterUser extends MCSUser {


    private String mAvatarName;
    private String mAvatarExtension;
    private String mAvatarPath;


    /**
     * For "a/b/pic_normal.png" this gives path "a/b/", name "pic" and extension "png"; a null or
     * empty address leaves all three fields unset.
     */
    private void extractAvatar(String avatarUrl) {

        if( avatarUrl != null && avatarUrl.length() != 0 ){
            int index = avatarUrl.lastIndexOf('/');
            index++;
            mAvatarPath = avatarUrl.substring(0, index);

            String avatarFilename = avatarUrl.substring(index);
            index = avatarFilename.lastIndexOf('.');

            if( index < 0  ){
                mAvatarName = avatarFilename;
                mAvatarExtension = "";
            }else{
                mAvatarName = avatarFilename.substring(0, index);
                mAvatarExtension = avatarFilename.substring(index + 1);

            }
            mAvatarName = mAvatarName.replace("_normal", "");
            mAvatarName = mAvatarName.replace("_bigger", "");
            mAvatarName = mAvatarName.replace("_mini", "");
        }
    }




    private MCSTwitterUser() {
        super(2);
    }

    static MCSTwitterUser fromTwitterUser(User twUser) {
        MCSTwitterUser user = new MCSTwitterUser();
        user.setId( String.valueOf( twUser.getId() ) );
        user.setName(twUser.getScreenName(), twUser.getName(), "", "", "");
        user.setLocation(twUser.getLocation());
        user.extractAvatar(twUser.getOriginalProfileImageURL());
        return user;
    }


    @Override
    public String getAvatarUrl(int avatarWidth, int avatarHeight) {

        String postfix = "";
        // Width 40 picks "_normal"; any width over 73 adds no suffix, so the address is rebuilt
        // from the split parts alone.
        if( avatarWidth <= 24)
            postfix = "_mini";
        else
        if( avatarWidth <= 48 )
            postfix = "_normal";
        else
        if( avatarWidth <= 73 )
            postfix = "_bigger";
        return mAvatarPath + mAvatarName + postfix + "." + mAvatarExtension;
    }
}
