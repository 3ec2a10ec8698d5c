package core;

import java.util.HashMap;

/** What a finished verification hands the caller with its code. */
public class VerifyResultHolder {
    private static final VerifyResultHolder INSTANCE = new VerifyResultHolder();

    public byte[] faceImage;
    public byte[] frameImage;
    public byte[] bestFrame;
    public String videoPath;
    public String extraInfo;
    public String extraData;
    public HashMap extParams;
    public HashMap resultMap;

    public static VerifyResultHolder getInstance() {
        return INSTANCE;
    }
}
