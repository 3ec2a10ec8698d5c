// Stand-in for the face algorithm's attribute type: what the stand-in face service measured.
package com.dtf.pelsafen.base.algorithm;

public class TGFaceAttr {
    public float confidence;
    public float quality;
}
