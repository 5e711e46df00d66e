package app.dsc;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Metadata container with standard fields and a map of extra attributes.
 */
public class ImageMetadata {
    // Standard metadata fields
    public String title;
    public String url;
    public String description;
    public Date createdAt;
    public String author;
    public Map tags;

    public ImageMetadata() {
        // Raw HashMap, so tags accepts any key and value types without compile-time checks.
        tags = new HashMap();
    }
}
