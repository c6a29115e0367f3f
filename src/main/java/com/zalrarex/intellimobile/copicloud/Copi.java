/*
 * Holds a node's metadata, with every field, counts and flags included, stored as a String.
 */
package com.zalrarex.intellimobile.copicloud;

public class Copi {

    public String id, uuid, parent, name, type, mimetype, size, path, date, is_shared, num_pages, is_downloadable, has_pdf_version, has_preview, preview_url, is_readonly, is_printed, ready;

}
