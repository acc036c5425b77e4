package com.zalmevel.publishkit.api.entry;

/**
 * A dynamic table: its comma-separated Ant patterns of URIs.
 */
public class EBDynamicTableBean {

    private String uri;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
