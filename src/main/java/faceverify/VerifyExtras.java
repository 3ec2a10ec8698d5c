package faceverify;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/** Extra images a scan collected beside the face, with their file names and config. */
public class VerifyExtras {
    public final List<byte[]> imageDataList = new ArrayList<>();
    public final List<String> fileNameList = new ArrayList<>();
    public String extrasConfig;

    /** The file names as a JSON array, for the verify request. */
    public String buildResult() {
        return JSON.toJSONString(fileNameList);
    }
}
