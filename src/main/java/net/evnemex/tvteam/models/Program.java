/*
 * Describes one broadcast of a channel with start and stop times in Unix seconds. It classifies
 * itself as live, archive or future once, against the clock at construction, so the flags never
 * change as time passes. It formats its day and time span in the device's default time zone and
 * builds a stream address from a per-call token.
 */
package net.evnemex.tvteam.models;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Program {

    private final Channel channel;
    private final String name;
    private final String description;
    private final String streamUrl;
    private final String previewImage;

    private final long prStartSec;
    private final long prStopSec;

    private boolean isArchive = false;
    private boolean isLive = false;
    private boolean isFuture = false;

    private String date;

    public Program(Channel channel, String name, String descr, String streamUrl, String previewImg, long startSec, long stopSec) {

        this.channel = channel;
        this.name = name;
        this.description = descr;
        this.streamUrl = streamUrl;
        this.previewImage = previewImg;

        this.prStartSec = startSec;
        this.prStopSec = stopSec;

        // Seconds are multiplied by 1000 because Date takes milliseconds.
        Date dateStart = new Date(prStartSec * 1000);
        Date dateNow = new Date();

        long secNow = dateNow.getTime() / 1000;

        // A program without start and stop times counts as live
        isLive   = ( (prStartSec <= secNow && prStopSec >= secNow) || (prStartSec == 0 && prStopSec == 0) );
        // The three flags are exclusive: with start 1000 and stop 2000, now 1500 makes it live,
        // now 2500 archive, and now 500 future.
        isArchive = !isLive && prStopSec < secNow;
        isFuture = !isLive && prStartSec > secNow;

        SimpleDateFormat sdf_date = new SimpleDateFormat("dd.MM.yyyy");
        this.date = sdf_date.format(dateStart);

    }

    public boolean isArchive() { return isArchive; }
    public boolean isLive() { return isLive; }
    public boolean isFuture() { return isFuture; }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getStreamUrl(String token) {

        // The token is appended as a query parameter, e.g. token "abc" yields streamUrl +
        // "?token=abc".
        return streamUrl + "?token=" + token;
    }

    public long getPrStartSec() {
        return prStartSec;
    }

    public long getPrStopSec() {
        return prStopSec;
    }

    public String getPreviewUrl() {
        return previewImage;
    }

    public String getTime() {

        Date dateStart = new Date(prStartSec * 1000);
        Date dateEnd = new Date(prStopSec * 1000);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        // The end time is added only when stop is after start: start 3600 and stop 7200 in UTC
        // give "01:00-02:00", while a 0/0 program in UTC shows only "00:00".
        return sdf.format(dateStart) + (prStopSec > prStartSec ? "-"+sdf.format(dateEnd) : "");

    }

    public String getDate() {
        return date;
    }

    @Override
    public String toString() {

        return getDate() + " " + getTime() + ", " + getName();

    }
}
