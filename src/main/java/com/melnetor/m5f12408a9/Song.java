/*
 * Plain holder for one song-history row; the constructor takes the image URLs before the time,
 * unlike the field order.
 */
package com.melnetor.m5f12408a9;

public class Song {
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    Song(String Title, String Artist, String ImageUrl, String BigImageUrl, String Time) {
        title = Title;
        artist = Artist;
        time = Time;
        imageUrl = ImageUrl;
        bigImageUrl = BigImageUrl;
    }
}
