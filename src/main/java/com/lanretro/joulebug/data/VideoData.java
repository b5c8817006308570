/*
 * Plain nested holders for a video list. Each item carries ids, a snippet with a title and a high
 * thumbnail URL, a duration and embed HTML. There is no logic, and every field starts null.
 */
package com.lanretro.joulebug.data;

import java.util.ArrayList;

public class VideoData {
    public String kind;
    public String etag;
    public ArrayList<VideoItem> items;

    public class VideoItem {
        public String kind;
        public String etag;
        public String id;
        public VideoSnippet snippet;
        public VideoDetails contentDetails;
        public VideoPlayer player;
    }

    public class VideoSnippet {
        public String title;
        public VideoThumb thumbnails;
    }

    public class VideoDetails {
        public String duration;
    }

    public class VideoPlayer {
        public String embedHtml;
    }

    public class VideoThumb {
        public VideoPreview high;
    }

    public class VideoPreview {
        public String url;
    }
}
