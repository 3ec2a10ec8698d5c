package com.dtf.face.config;

/** The verification protocol from the init answer; nextProtocol names a flow that follows this one. */
public class Protocol {
    public ProtocolContent protocolContent;
    public String nextProtocol;

    public boolean hasNextProtocol() {
        return nextProtocol != null && !nextProtocol.isEmpty();
    }
}
