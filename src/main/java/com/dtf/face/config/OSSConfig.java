package com.dtf.face.config;

/** Where the scan's objects are stored: the object store's address, bucket and file-name prefix. */
public class OSSConfig {
    public String OssEndPoint;
    public String BucketName;
    public String FileNamePrefix;
    public boolean useOSSAsPossible;
}
