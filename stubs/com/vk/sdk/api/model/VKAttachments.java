// Stand-in for the VK SDK's attachment list (the served VK SDK lacks the members this project
// calls): each entry is an attachment's id, such as "photo123_456".
package com.vk.sdk.api.model;

import android.text.TextUtils;

import java.util.ArrayList;

public class VKAttachments extends ArrayList<String> {
    public String toAttachmentsString() {
        return TextUtils.join(",", this);
    }
}
