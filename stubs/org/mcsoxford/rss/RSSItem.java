/* Stand-in for an outside RSS library's item type (not served by any registry); this app only uses it as a list element type. */
package org.mcsoxford.rss;

public class RSSItem {
}
