package com.my.mcsocial;

import android.graphics.Bitmap;

/**
 * This class provides access to internal information of social post. It presents
 * social post that is called "The Feed Post".
 */
public class MCSPost {
    /**
     * Stays 0 until setSocialId is called; set only from within the package.
     */
    private int mSocialId;
    private String mPostId;
    public String message;
    public String name;
    public String caption;
    public String description;
    public String link;
    public String imageURL;
    public Bitmap image;

    /**
     * Returns ID of post
     */
    public String postId() {
        return mPostId;
    }

    /**
     * Package-private setters: callers outside the package can read the ID and social ID but not
     * change them.
     */
    void setId(String postId) {
        mPostId = postId;
    }

    void setSocialId(int socialId) {
        mSocialId = socialId;
    }

    /**
     * Returns social ID (a constant of {@link MCSocial}) for which the post is intended
     */
    public int socialId() {
        return mSocialId;
    }

    @Override
    public String toString() {
        // The image is printed through Bitmap.toString, so no pixel data appears.
        return "MCSPost{" +
                "socialId=" + mSocialId +
                ", postId='" + mPostId + '\'' +
                ", message='" + message + '\'' +
                ", name='" + name + '\'' +
                ", caption='" + caption + '\'' +
                ", description='" + description + '\'' +
                ", link='" + link + '\'' +
                ", imageURL='" + imageURL + '\'' +
                ", image=" + image +
                '}';
    }
}
