package com.dtf.face.network.model;

import android.graphics.Rect;

/** Where the face was found in the frame. */
public class FaceInfo {
    public Rect rect;
}
