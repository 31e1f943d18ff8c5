// Stand-in for sardine-android's DavResource (not served): one entry of a WebDAV listing.
package com.drakeet.purewriter;

import java.util.Date;

public class DavResource {
    private final String href;
    private final Date modified;

    public DavResource(String href, Date modified) {
        this.href = href;
        this.modified = modified;
    }

    /** The path the server lists, e.g. "/backups/room-1.db". */
    public String getHref() {
        return href;
    }

    public Date getModified() {
        return modified;
    }
}
