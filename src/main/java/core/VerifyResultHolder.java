package core;

import java.util.HashMap;

/** What a finished verification hands the caller with its code. */
public class VerifyResultHolder {
    private static VerifyResultHolder instance = new VerifyResultHolder();

    public byte[] faceImage;
    public byte[] frameImage;
    public byte[] bestFrame;
    public String videoPath;
    public String extraInfo;
    public String extraData;
    public HashMap extParams;
    public HashMap resultMap;

    public static VerifyResultHolder getInstance() {
        return instance;
    }

    /** Empties the holder for the next verification; a result already handed out keeps its values. */
    public static void reset() {
        instance = new VerifyResultHolder();
    }
}
