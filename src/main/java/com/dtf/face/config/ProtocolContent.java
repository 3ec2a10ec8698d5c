/*
 * Groups the protocol's client, solution and two object-store configs as public fields.
 */
package com.dtf.face.config;

public class ProtocolContent {
    public AndroidClientConfig androidClientConfig;
    public SolutionConfig solutionConfig;
    public OSSConfig ossConfig;
    public OSSConfig dtOSSConfig;
}
