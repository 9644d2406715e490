/*
 * A User that also holds its profile image as a decoded Bitmap.
 */
package com.ixtabex.main.model;

import android.graphics.Bitmap;

public class LoginUser extends User {

    /**
     * Transient: a LoginUser restored from serialized form has a null image.
     */
    private transient Bitmap userImage;

    protected LoginUser(User user) {
        setUserId(user.getUserId());
        setUserName(user.getUserName());
        setName(user.getName());
        setSessionId(user.getSessionId());
        userImage = user.getImage();
    }

    public Bitmap getUserImage() {
        return userImage;
    }

    public void setUserImage(Bitmap userImage) {
        this.userImage = userImage;
    }

}
