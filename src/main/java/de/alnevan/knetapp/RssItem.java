/*
 * Holds one feed item's title, link, description and publication date in public mutable fields,
 * without any checks.
 */
package de.alnevan.knetapp;

import java.util.Date;

/**
 * One item of the RSS feed that FetchFeedWorker reads.
 */
public class RssItem {
    public String title;
    public String link;
    public String description;
    public Date date;

    public RssItem(String title, String link, String description, Date date) {
        this.title = title;
        this.link = link;
        this.description = description;
        this.date = date;
    }
}
