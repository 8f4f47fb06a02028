package com.lanviro.passengertopmusicfree;

/**
 * One track of a playlist: its title, description, the URL of its file and its MIME type.
 */
public class AudioItem {

  public String title;
  public String description;
  public String url;
  public String type;

  public AudioItem(String title, String description, String url, String type) {
    this.title = title;
    this.description = description;
    this.url = url;
    this.type = type;
  }
}
