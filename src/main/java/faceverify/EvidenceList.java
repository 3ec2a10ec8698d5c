/*
 * Keeps a scan's evidence in two lists, images and videos; the getter returns the live list.
 */
package faceverify;

import java.util.ArrayList;
import java.util.List;

public class EvidenceList {
    public final List<EvidenceItem> imageItems = new ArrayList<>();
    public final List<EvidenceItem> videoItems = new ArrayList<>();

    public List<EvidenceItem> getImageItems() {
        return imageItems;
    }
}
