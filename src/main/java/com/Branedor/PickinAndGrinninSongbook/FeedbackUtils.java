/*
 * Builds email intents for two kinds of messages, a support request and a feature vote, and starts
 * each one through a chooser so the user picks the mail app. Both public senders fill the same
 * recipient array and chooser title, and differ only in the subject and body helpers they call.
 * Subjects join the application label with the package versionName, while the support body embeds
 * device details read from Build fields, the screen size class and the display density. The class
 * keeps no mutable state, and each call reads everything fresh from the given Context.
 */
package com.Branedor.PickinAndGrinninSongbook;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.format.Time;

public class FeedbackUtils {
    private static final String EMAIL_ADDRESS = "feedback@mail.example";
    private static final String FEEDBACK_CHOOSER_TITLE = "Please select an option to send feedback via email:";

    /**
     * Starts the chooser at once and returns nothing, so it must be given a Context that can start
     * activities.
     */
    public static void askForFeedback(Context context) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // Without FLAG_ACTIVITY_NEW_TASK on the chooser that is started, startActivity throws when
        // the context is not an Activity, for example an application context.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("plain/text");
        // EXTRA_EMAIL takes an array of addresses, so the single constant is wrapped by
        // getFeedbackEmailAddress.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, getFeedbackEmailAddress());
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getFeedbackEmailSubject(context));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getFeedbackDeviceInformation(context));
        context.startActivity(Intent.createChooser(emailIntent, FEEDBACK_CHOOSER_TITLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Same intent setup and chooser as askForFeedback, but with the vote subject and the ballot
     * text as body.
     */
    public static void submitAFeatureVote(Context context) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, getFeedbackEmailAddress());
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getVoteEmailSubject(context));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getSubmitVoteText(context));
        context.startActivity(Intent.createChooser(emailIntent, FEEDBACK_CHOOSER_TITLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static String getFeedbackEmailSubject(Context context) {
        // With label "Songbook" and versionName "2.1" this yields "Songbook v2.1- Support
        // Request", with no space before the dash.
        return getApplicationName(context) + " v" + getAppVersion(context) + "- Support Request";
    }

    private static String getVoteEmailSubject(Context context) {
        return getApplicationName(context) + " v" + getAppVersion(context) + "- Feature Vote";
    }

    private static String getApplicationName(Context context) {
        // labelRes is the resource id of the application label, and getString resolves it in the
        // current locale.
        int stringId = context.getApplicationInfo().labelRes;
        String name = context.getString(stringId);
        return name;
    }

    private static String getAppVersion(Context context) {
        // "X.XX" is the placeholder kept when the package lookup throws NameNotFoundException.
        String result = "X.XX";
        try {
            // Flags 0 asks for the basic PackageInfo only, which is enough to read versionName.
            result = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            result = "X.XX";
        }
        return result;
    }

    private static String getSubmitVoteText(Context context) {
        String dateTime;
        Time time;
        // Time is built in the device's current timezone, so the formatted vote date is local
        // time.
        time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        // The vote code is the current epoch milliseconds times two; if toMillis returned 1000 the
        // code line would read "Vote Code:2000".
        dateTime = "Vote Date:" + time.format("%Y %b %d %I:%M:%S %p") + "\nVote Code:" + time.toMillis(true) * 2;
        dateTime += "\n_________________\n";
        dateTime +=
                "\nOne of the benefits of purchasing the Advanced option is that you can vote for the features currently on the " +
                        "development road-map, to determine which of them get implemented first. Please indicate your top 3 " +
                        "choices from the list below.  Then simply send this email to register your vote. " +
                        "Feel free to submit a new vote whenever the road-map is updated as new features are released.\n\n" +
                        "Place the numbers 1,2 and 3 beside your top 3 picks:\n" +
                        "_________________\n" +
                        "_ Song Artist and Genre fields for sorting\n" +
                        "_ Metronome (Visual/Audible)\n" +
                        "_ Chromecast support\n" +
                        "_ Group Sync and share\n" +
                        "_ More ways to add and share songs\n" +
                        "_ Expanded Chordpro Support\n" +
                        "_________________\n" +
                        "\nWe also welcome your input on existing features and " +
                        "ideas for the future. While we can't commit to implementing every idea submitted, the feature " +
                        "requests will help direct the development plan. \n\n" +
                        "NOTE: Neither your email address nor any email content will be shared with any third party.\n\n";

        return dateTime;
    }

    private static String getFeedbackDeviceInformation(Context context) {
        String deviceInformation = "";
        // Body order is: privacy note, device info block, then a prompt for the user to describe
        // the problem.
        deviceInformation += "\n" +
                "The following information, specific to your device, along with the Pickin' & Grinnin' version can help " +
                "isolate issues, but feel free to remove anything you are not comfortable " +
                "sharing with us. " +
                "Our privacy policy is to ONLY use info submitted for the purposes of " +
                "resolving reported problems. Your data will never be shared with any third party." +
                "\n\n_________________\n\n";
        deviceInformation += "Device info:\n\n";
        deviceInformation += getHandsetInformation(context);
        deviceInformation += "_________________\n\n";
        deviceInformation += "Please also provide as much detail as possible about your issue or problem to help us help you faster.";
        deviceInformation += "\n_________________\n\n";
        return deviceInformation;
    }

    private static String getHandsetInformation(Context context) {
        // Each field becomes one "Label: value" line ending in a newline, so the caller can append
        // the separator right after.
        String handsetInformation =
                "Bootloader: " + Build.BOOTLOADER + "\n" +
                        "Brand: " + Build.BRAND + "\n" +
                        "Device: " + Build.DEVICE + "\n" +
                        "Manufacturer: " + Build.MANUFACTURER + "\n" +
                        "Model: " + Build.MODEL + "\n" +
                        "Screen Class: " + getScreenSizeClass(context) + "\n" +
                        "Screen Density: " + getDeviceDensity(context) + "\n" +
                        "Version SDK int: " + Build.VERSION.SDK_INT + "\n" +
                        "Version codename: " + Build.VERSION.CODENAME + "\n" +
                        "Version incremental: " + Build.VERSION.INCREMENTAL + "\n";
        return handsetInformation;
    }

    private static float getDeviceDensity(Context context) {
        // density is the display scale factor relative to a baseline of 1.0, so a value of 2.0
        // means two pixels per density unit.
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Public, unlike the other helpers, so it can be used outside the feedback messages.
     */
    public static String getScreenSizeClass(Context ctx) {
        // Masking keeps only the size bits of screenLayout, dropping the other layout flags packed
        // into the same int.
        switch (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "Small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "Normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "Large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "XLarge";
            default:
                // Any size not matched above, such as SCREENLAYOUT_SIZE_UNDEFINED which is 0, is
                // reported as its hex value, here "0".
                return Integer.toHexString(ctx.getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK);
        }
    }

    private static String[] getFeedbackEmailAddress() {
        return new String[]{EMAIL_ADDRESS};
    }
}
