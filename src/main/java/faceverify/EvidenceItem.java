package faceverify;

/** One piece of evidence: an image in memory or a file on disk. */
public class EvidenceItem {
    public String name;
    public String ossName;
    public String path;
    public byte[] data;
    public boolean isEvidence;
    public boolean valid = true;
}
